/*
 * Stacks every child of a composite in one vertical column at the left margin, each at its own
 * preferred size, and reports how big that stack is. Measuring and placing share one pass,
 * doLayout: computeSize runs it without moving anything, and layout runs it with the client area's
 * width and sets each child's bounds.
 */
package com.calsavan.util.swt;

import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Point;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.RowData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Layout;

public class PackedColumnLayout
	extends Layout
{
	public int spacing = 3;
	public int marginLeft = 3;
	public int marginTop = 3;
	public int marginRight = 3;
	public int marginBottom = 3;
	
	protected Point computeSize(Composite composite, int wHint, int hHint, boolean flushCache)
	{
		// A given hint replaces the measured value outright, even when the children need more
		// room.
		Point size = doLayout(composite, false, wHint, flushCache);
		if (wHint != SWT.DEFAULT) size.x = wHint;
		if (hHint != SWT.DEFAULT) size.y = hHint;
		return size;
	}
	
	/**
	 * A width from the caller wins over RowData.width, while RowData.height is always used when
	 * present. A known width is reduced by both margins, so a 200-pixel width asks the child for
	 * 194. Layout data must be RowData or null, or the cast throws.
	 */
	Point getSize(Control control, boolean flushCache, int widthHint)
	{
		int heightHint = SWT.DEFAULT;
		RowData rowData = (RowData) control.getLayoutData();
		if (rowData != null)
		{
			if (widthHint == SWT.DEFAULT) widthHint = rowData.width;
			heightHint = rowData.height;
		}
		if (widthHint != SWT.DEFAULT) widthHint -= (marginLeft + marginRight);
		return control.computeSize(widthHint, heightHint, flushCache);
	}
	
	protected void layout(Composite composite, boolean flushCache)
	{
		int width = composite.getClientArea().width;
		doLayout(composite, true, width, flushCache);
	}
	
	protected Point doLayout(Composite composite, boolean move, int width, boolean flushCache)
	{
		int xOffset = 0, yOffset = 0;
		if (move)
		{
			Rectangle trim = composite.getClientArea();
			xOffset = trim.x;
			yOffset = trim.y;
		}
		Control[] children = composite.getChildren();
		int count = children.length;
		int xSpace = marginLeft + marginRight;
		int y = marginTop;
		int widest = 0;
		for (int i = 0; i < count; i++)
		{
			Control child = children[i];
			Point size = getSize(child, flushCache, width);
			if (move)
			{
				int x = marginLeft + xOffset;
				child.setBounds(x, y + yOffset, size.x, size.y);
			}
			// Each child advances y by its height plus spacing, so the total also counts one
			// spacing after the last child. With the defaults, heights 20 and 30 give 3 + 23 + 33
			// + 3 = 62.
			y += spacing + size.y;
			widest = Math.max(widest, size.x);
		}
		
		int w = width == SWT.DEFAULT ? widest + xSpace : width + xSpace;
		return new Point(w, y + marginBottom);
	}
}
