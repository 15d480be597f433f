/*
 * Adds a mouse-up handler to a viewer's table that clears the selection when the user clicks on no
 * row without holding Ctrl or Shift.
 */
package com.calsavan.util.swt;

import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.MouseAdapter;
import org.eclipse.swt.events.MouseEvent;
import org.eclipse.swt.graphics.Point;

public class TableUtils {
	public static void enableDeselectAll(final TableViewer tableViewer) {
		tableViewer.getTable().addMouseListener(new MouseAdapter() {
			public void mouseUp(MouseEvent e) {
				if ((e.stateMask & (SWT.CTRL | SWT.SHIFT)) == 0 && tableViewer.getTable().getItem(new Point(e.x, e.y)) == null) {
					tableViewer.setSelection(new StructuredSelection(new Object[0]));
				}
			}
		});
	}
}
