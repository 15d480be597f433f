/*
 * Shows a resizable dialog in which the user picks people by ticking rows or typing E-mail
 * addresses, and hands back the ticked people. createDialogArea fills the lookup table and ticks
 * any people passed to the first constructor. OK first adds whatever addresses are still in the
 * text box, then records the checked people as the result. Cancel leaves the result null.
 */
package com.calsavan.util.swt;

import com.calsavan.spin.api.coreapi.Person;

import java.util.HashSet;
import java.util.Iterator;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.viewers.StructuredSelection;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Shell;

public class PersonsPickerDialog extends Dialog {
	
	private PersonLookupTableView personTableView;
	boolean okPressed = false;
	private String caption;
	Person[] result = null;
	HashSet preselectedPersons = null;
	
	public PersonsPickerDialog(Person[] persons, Shell parent, String title, Image image) {
		super(parent);
		caption = title;
		int style = getShellStyle()|0x1000000;
		style = style|SWT.RESIZE;
		setShellStyle(style);
		this.preselectedPersons = new HashSet();
		// A null array gives an empty set, while the second constructor leaves the set null.
		// createDialogArea checks for null, so both cases mean nothing is preselected.
		if (persons != null)
			for (int i = 0; i < persons.length; i++) {
				Person p = persons[i];
				this.preselectedPersons.add(p);
			}
	}
	
	public PersonsPickerDialog(Shell parent, String title, Image image) {
		super(parent);
		caption = title;
		int style = getShellStyle()|0x1000000;
		style = style|SWT.RESIZE;
		setShellStyle(style);
	}

	protected Control createDialogArea(Composite parent) {
		getShell().setText(caption);
		
		personTableView = new PersonLookupTableView(parent, 6);
		GridData gd = new GridData();
		gd.widthHint = 300;
		gd.heightHint = 300;
		personTableView.setLayoutData(gd);
		
		// clear the viewer selection whenever the table selection changes
		personTableView.table.addSelectionListener(new SelectionListener() {
			public void widgetDefaultSelected(SelectionEvent e) {
			}
			public void widgetSelected(SelectionEvent e) {
				personTableView.tableViewer.setSelection(new StructuredSelection());
			}
		});
		// Each time the dialog shell is activated, it is forced to the front with focus.
		getShell().addShellListener(new ShellAdapter() {
			public void shellActivated(ShellEvent e) {
				getShell().forceActive();
			}
		});		
		
		// the persons given are in the list, ticked
		if (preselectedPersons != null)
			for (Iterator i = preselectedPersons.iterator(); i.hasNext();) {
				Person p = (Person) i.next();
				personTableView.addPerson(p);
				personTableView.tableViewer.setChecked(p, true);
			}
		return personTableView;
	}

	protected void cancelPressed() {
		close();
	}

	protected void okPressed() {
		// If a typed address is invalid, the error has already been shown and the dialog stays
		// open with the text intact, so the user can correct it.
		if (!personTableView.lookupEmails(true)) return;
		result = personTableView.getCheckedPeople();
		close();
	}
	
	public Person[] getResult() {
		return result;
	}
}
