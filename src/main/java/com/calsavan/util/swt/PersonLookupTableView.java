/*
 * Adds an entry box to the people table where the user types E-mail addresses separated by
 * semicolons and turns them into rows. The Add button and the Enter key both call lookupEmails. It
 * validates every entry before any is looked up, then resolves each address to a Person, adds it
 * through the content provider, and checks or selects it. The button is enabled only while the box
 * holds text.
 */
package com.calsavan.util.swt;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.coreapi.InvalidEmailException;
import com.calsavan.spin.api.coreapi.Person;
import com.calsavan.util.Mail;

import org.eclipse.jface.dialogs.MessageDialog;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.KeyEvent;
import org.eclipse.swt.events.KeyListener;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.Text;

public class PersonLookupTableView
	extends AllPeopleTableView
{
	private Text emailText;
	
	public PersonLookupTableView(Composite parent, int border)
	{
		super(parent, true, border);
		
		// create email text box area
		Composite textBoxComp = createEmailEntryArea(this);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL | GridData.VERTICAL_ALIGN_FILL);
		textBoxComp.setLayoutData(layoutData);	
	}

	/**
	 * Builds a three-column row of label, stretching text box and button. The box is kept in
	 * emailText, which lookupEmails reads and clears.
	 */
	private Composite createEmailEntryArea(Composite parent) {
		Composite result = new Composite(parent, SWT.NONE);
		GridData layoutData = new GridData(GridData.FILL_HORIZONTAL);
		result.setLayoutData(layoutData);
		result.setToolTipText("Add new people to your address book by entering their E-mail addresses here");
		GridLayout layout = new GridLayout();
		layout.numColumns = 3;
		layout.marginHeight = 4;
		layout.marginWidth = 0;
		result.setLayout(layout);
		
		Label aL = new Label(result, SWT.RIGHT);
		aL.setText("E-mails:");
		layoutData = new GridData();
		aL.setLayoutData(layoutData);
		
		emailText = new Text(result, SWT.SINGLE | SWT.BORDER);
		layoutData = new GridData(GridData.FILL_HORIZONTAL);
		emailText.setLayoutData(layoutData);
		
		final Button b = new Button(result, SWT.PUSH);
		b.setLayoutData(new GridData());
		b.setText("Add");
		b.setEnabled(false);
		b.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				lookupEmails(true);
			}
		});
		emailText.addModifyListener(new ModifyListener() {
			public void modifyText(ModifyEvent e) {
				b.setEnabled(emailText.getText().length() > 0);
			}
		});
		emailText.addKeyListener(new KeyListener() {
			public void keyPressed(KeyEvent e) {
				// Enter runs the lookup even when the box is empty; the split then yields one
				// empty entry, which both passes skip.
				if (e.keyCode == SWT.CR) lookupEmails(true);
			}
			public void keyReleased(KeyEvent e) {}
		});
		return result;
	}
	
	public boolean lookupEmails(boolean addAsChecked)
	{
		// For example, "mailto:a; ;b" splits into three parts, which become "a", "" and "b" after
		// stripping and trimming. The empty part is neither validated nor looked up.
		String[] emails = emailText.getText().split("\\;");
		for (int i = 0; i < emails.length; i++)
		{
			emails[i] = emails[i].replaceAll("mailto:", "");
			emails[i] = emails[i].trim();
			String email = emails[i];
			
			// The first invalid entry stops the whole call before any person is added and leaves
			// the text in the box. addAsChecked only decides whether the error dialog is shown.
			if (email.length() > 0 && !Mail.isValidEmail(email))
			{
				// Show the message
				if (addAsChecked)
				{
					MessageDialog.openError(getShell(),
							getShell().getText(),
							email + " is not a valid E-mail address");
				}
				return false;
			}
		}
		for (int i = 0; i < emails.length; i++)
		{
			if (emails[i].length() > 0)
			{
				try
				{
					Person person =
						Person.getPersonByEmail(emails[i]);
					// An address that resolves to no person is skipped without a message.
					if (person != null)
					{
						// as they specifically looked up & added this person,
						// we should cache
						person.setToLocal(true);
						
						// Person is resolved. Add him to the table.
						addPerson(person);
						// In checkbox mode the new row is ticked; otherwise it is added to the
						// table selection.
						if (checkboxes)
							tableViewer.setChecked(person, true);
						else
							setPersonSelected(person, true);
					}
				}
				catch (InvalidEmailException e)
				{
					// we should never get this exception as we
					// pre-validate the format.
					Log.err("PersonLookupTableView", e);
				}
			}
		}
		
		// Clear text
		emailText.setText("");
		return true;
	}
	
	public Table getTable()
	{
		return this.table;
	}
}
