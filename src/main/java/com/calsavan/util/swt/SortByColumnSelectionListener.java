/*
 * Sorts a table viewer by the clicked column, reversing the direction when the same column is
 * clicked again. Subclasses supply the viewer, the per-column comparison and the arrow images. The
 * sorted column and the direction are static, so every instance of every subclass shares them.
 */
package com.calsavan.util.swt;

import com.calsavan.spin.api.common.Log;

import java.text.Collator;

import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.widgets.TableColumn;

public abstract class SortByColumnSelectionListener
	implements SelectionListener
{
	static TableColumn tableColumn = null;
	static boolean isAscending = true;
	
	protected abstract TableViewer getTableViewer();
	protected abstract int compare(TableColumn column, Collator collator, Object e1, Object e2);
	protected abstract Image getAscendingImage();
	protected abstract Image getDescendingImage();

	/**
	 * Installs a fresh sorter whose comparison swaps the elements for descending order; a
	 * comparison that throws is logged and counts as equal. Before that, the arrow image is
	 * cleared from the previously sorted column.
	 */
	public void sortBy(final TableColumn column, final boolean isAscending)
	{
		try
		{
			// remove the image from the other column
			if (tableColumn != null && tableColumn != column) tableColumn.setImage(null);
			tableColumn = column;
			// The parameter shadows the static field, so the class name is needed to update the
			// shared state.
			SortByColumnSelectionListener.isAscending = isAscending;
			getTableViewer().setSorter(new ViewerSorter()
			{
				public int compare(Viewer viewer, Object e1, Object e2)
				{
					try
					{
						return isAscending ?
							SortByColumnSelectionListener.this.compare(column, collator, e1, e2) :
							SortByColumnSelectionListener.this.compare(column, collator, e2, e1);
					}
					catch (Throwable x)
					{
						Log.err("SortBy", x);
						return 0;
					}
				}
			});
			
			if (isAscending)
				column.setImage(getAscendingImage());
			else
				column.setImage(getDescendingImage());
			
			// reset the text to refresh the column header
			column.setText(column.getText());
		}
		catch (Throwable x)
		{
			Log.err("SortByColumnSelectionListener", x);
		}
	}

	public void widgetDefaultSelected(SelectionEvent e)
	{}
	
	public void widgetSelected(SelectionEvent e)
	{
		try
		{
			TableColumn column = (TableColumn) e.widget;
			// For example, clicking column A sorts it ascending, clicking A again sorts it
			// descending, and clicking B then sorts B ascending.
			if (column == tableColumn)
			{
				// reverse previous sort
				if (isAscending) sortBy(tableColumn, false);
				else sortBy(tableColumn, true);
			}
			else
				sortBy(column, true);
		}
		catch (Throwable x)
		{
			Log.err("SortByColumnSelectionListener:widgetSelected", x);
		}
	}
}
