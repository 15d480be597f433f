/*
 * Feeds a JFace table viewer with Person rows kept in a set, and keeps each row current by
 * listening to the person it shows. Rows enter through addPerson, leave through the removed
 * listener and are refreshed through the changed listener. Each of these runs its viewer work
 * synchronously on the table's display thread and skips it once the table is disposed. Errors
 * inside that work are logged rather than thrown back to the caller.
 */
package com.calsavan.util.swt;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.coreapi.Person;
import com.calsavan.spin.api.coreapi.PersonChangedListener;
import com.calsavan.spin.api.coreapi.PersonRemovedListener;

import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.viewers.IStructuredContentProvider;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.viewers.Viewer;
import org.eclipse.swt.widgets.Table;

public class PersonContentProvider
	implements IStructuredContentProvider
{
	protected final boolean includeSelf;
	protected final TableViewer tableViewer;
	protected final Table table;
	protected final HashSet people = new HashSet();
	
	public PersonContentProvider(boolean includeSelf, TableViewer tableViewer)
	{
		this.tableViewer = tableViewer;
		this.includeSelf = includeSelf;
		this.table = tableViewer.getTable();
	}
	
	/**
	 * Ignores the input object and returns a snapshot of the current set, so rows come only from
	 * addPerson.
	 */
	public Object[] getElements(Object element)
	{
		return people.toArray();
	}
	
	public void dispose()
	{
		for (Iterator iter = people.iterator(); iter.hasNext();)
		{
			Person p = (Person) iter.next();
			p.removePersonChangedListener(personChangedListener);
			p.removePersonRemovedListener(personRemovedListener);
		}
	}
	
	/**
	 * Any new input, null included, detaches the listeners and empties the set, so setting the
	 * viewer's input is how all people are dropped.
	 */
	public void inputChanged(Viewer viewer, Object oldInput, Object newInput)
	{
		for (Iterator iter = people.iterator(); iter.hasNext();)
		{
			Person p = (Person) iter.next();
			p.removePersonChangedListener(personChangedListener);
			p.removePersonRemovedListener(personRemovedListener);
		}
		people.clear();
	}
	
	protected PersonChangedListener personChangedListener =
		new PersonChangedListener()
		{
			public void personChanged(Person p)
			{
				updatePerson(p);
			}
		};

	protected PersonRemovedListener personRemovedListener =
		new PersonRemovedListener()
		{
			public void personRemoved(final Person p)
			{
				// syncExec blocks the notifying thread until the row is removed on the display
				// thread.
				table.getDisplay().syncExec(new Runnable()
				{
					public void run()
					{
						try
						{
							if (!table.isDisposed()) removePerson(p);
						}
						catch (Exception x)
						{
							Log.err("PersonContentProvider:personRemovedListener", x);
						}
					}
				});
			}
		};
		
	/**
	 * Must run on the display thread, because it touches the viewer directly.
	 */
	protected void removePerson(Person p)
	{
		people.remove(p);
		tableViewer.remove(p);
		p.removePersonChangedListener(personChangedListener);
		p.removePersonRemovedListener(personRemovedListener);
	}
	
	protected void addPerson(final Person person)
	{
		// The person is compared by identity with the current person, so when self is excluded
		// that person never gets a row.
		if (!includeSelf && (person == Person.getCurrentPerson())) return;

		table.getDisplay().syncExec(new Runnable()
		{
			public void run()
			{
				try
				{
					if (table.isDisposed()) return;
					// A person already in the set only has its row refreshed, so adding the same
					// person twice attaches no second pair of listeners.
					if (!people.add(person))
						tableViewer.update(person, null);
					else
					{
						person.addPersonChangedListener(personChangedListener);
						person.addPersonRemovedListener(personRemovedListener);
						tableViewer.add(person);
					}
				}
				catch (Exception x)
				{
					Log.err("PersonContentProvider:addPerson", x);
				}
			}
		});
	}
	
	protected void updatePerson(final Person person)
	{
		table.getDisplay().syncExec(new Runnable()
		{
			public void run() {
				try
				{
					if (!table.isDisposed())
						tableViewer.update(person, null);
				}
				catch (Exception x)
				{
					Log.err("PersonContentProvider:PersonChangedListener", x);
				}
			}
		});
	}
}
