/*
 * Holds one table of people in a single-column grid, wrapped by a checkbox viewer and sorted by
 * E-mail. Subclasses must install a PersonContentProvider, since addPerson hands people to it by
 * cast. The lookup and selection helpers work on the SWT table items directly. They find a person
 * by identity with each item's data, which the viewer sets to the element shown in that row.
 */
package com.calsavan.util.swt;

import com.calsavan.spin.api.coreapi.Person;

import org.eclipse.jface.viewers.CheckboxTableViewer;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.jface.viewers.ViewerSorter;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableItem;

public abstract class PersonTableView extends Composite
{
	protected final Table table;
	protected final boolean checkboxes;
	public final CheckboxTableViewer tableViewer;
	
	static final int INDEX_NAME = 0;
	
	public PersonTableView(Composite parent, boolean checkboxes, int border)
	{
		super(parent, SWT.NONE);
		this.checkboxes = checkboxes;

		GridLayout gridLayout = new GridLayout();
		gridLayout.numColumns = 1;
		gridLayout.marginWidth = border;
		gridLayout.marginHeight = border;
		gridLayout.horizontalSpacing = 0;
		gridLayout.verticalSpacing = 2;
		setLayout(gridLayout);

		// The CHECK style is added only with checkboxes, but the viewer is a CheckboxTableViewer
		// either way.
		int style = SWT.BORDER | SWT.H_SCROLL | SWT.V_SCROLL | SWT.MULTI;
		
		// add check-box style if we are configured so
		if (checkboxes) style |= SWT.CHECK;

		table = new Table(this, style);

		GridData gridData = new GridData(GridData.FILL_BOTH);
		table.setLayoutData(gridData);

		tableViewer = new CheckboxTableViewer(table);
		// Rows are ordered by the sorter's collator over E-mail strings, so the order follows
		// locale rules rather than raw character codes.
		tableViewer.setSorter(new ViewerSorter()
		{
			public int compare(Viewer viewer, Object e1, Object e2)
			{
				Person p1 = (Person) e1;
				Person p2 = (Person) e2;
				return collator.compare(p1.getEmail(), p2.getEmail());
			}
		});
		table.setHeaderVisible(false);
		
		TableUtils.enableDeselectAll(tableViewer);
	}
	
	public void deselectAll()
	{
		table.deselectAll();
	}
	
	public Person[] getCheckedPeople()
	{
		Object[] oArray = tableViewer.getCheckedElements();
		Person[] result = new Person[oArray.length];
		for (int i=0; i< oArray.length; i++) result[i] = (Person) oArray[i];
		return result;
	}
	
	public Person[] getSelection()
	{
		// Get the list of selected people
		TableItem[] items = table.getSelection();
		Person[] result = new Person[items.length];
		for (int i=0; i< items.length; i++)
		{
			Person per = (Person) items[i].getData();
			result[i] = per;
		}
		
		return result;
	}
	
	// Returns the TableItem for the given person. The TableItem holds the 
	// person as Data.
	public TableItem getTableItem(Person p)
	{
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			TableItem item = items[i];
			if (item.getData() == p) {
				return item;
			}
		}
		return null;
	}

	/**
	 * Only asks each selected person to remove itself; the table is not changed here directly.
	 */
	public void removeSelectedPeople()
	{
		Person[] people = getSelection();
		for (int i=0; i < people.length; i++) people[i].remove();
	}
	
	public void removePeople()
	{
		// With PersonContentProvider, a null input detaches its listeners and empties its set,
		// which clears the rows.
		tableViewer.setInput(null);
	}
	
	// returns the first person which is selected, or null if none are.
	public Person getSelectedPerson()
	{
		TableItem[] items = table.getSelection();
		if ( items.length > 0 )
			return (Person) items[0].getData();
		return null;
	}

	/**
	 * Changes only the given person's row and keeps the rest of the selection. setSelectedPerson,
	 * by contrast, replaces the whole selection through the viewer.
	 */
	public void setPersonSelected(Person person, boolean selected) {
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++) {
			if (person != items[i].getData()) continue;
			if (selected) table.select(i); else table.deselect(i);
			break;
		}
	}

	public void setSelectedPerson(Person p)
	{
		tableViewer.setSelection(new StructuredSelection(p));
	}

	/**
	 * Adds to the current selection rather than replacing it, so selectPersons builds up a
	 * selection of every given person that has a row.
	 */
	public void selectPerson(Person p)
	{
		TableItem[] items = table.getItems();
		for (int i = 0; i < items.length; i++)
		{
			if (items[i].getData() == p)
			{
				table.select(i);
				break;
			}
		}
	}

	public void selectPersons(Person[] persons)
	{
		for (int i = 0; i < persons.length; i++)
		{
			selectPerson(persons[i]);
		}
	}
	
	protected void addPerson(Person p)
	{
		((PersonContentProvider)tableViewer.getContentProvider()).addPerson(p);
	}
}
