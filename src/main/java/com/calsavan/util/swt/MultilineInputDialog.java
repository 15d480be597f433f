package com.calsavan.util.swt;

import org.eclipse.jface.dialogs.Dialog;
import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.swt.SWT;
import org.eclipse.swt.events.ModifyEvent;
import org.eclipse.swt.events.ModifyListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * A multiline input dialog that prompts the user for text.
 * 
 */
public class MultilineInputDialog extends Dialog {
	private String title;
	private String message;
	/**
	 * Null after any button but OK; otherwise the confirmed text or the initial value.
	 */
	private String value = "";
	private IInputValidator validator;
	private Button okButton;

	private Text text;
	private Label errorMessageLabel;
	private boolean readonly;

	/**
	 * Create an input dialog with an OK button, and a Cancel button unless it
	 * is read only. Note that the
	 * dialog will have no visual representation (no widgets) until it is told to
	 * open.
	 * <p>
	 * Note that the <code>open</code> method blocks for input dialogs.
	 * </p>
	 *
	 * @param parentShell
	 *            the parent shell
	 * @param dialogTitle
	 *            the dialog title
	 * @param dialogMessage
	 *            the dialog message
	 * @param initialValue
	 *            the initial input value (default <code>null</code>, meaning no
	 *            initial value
	 * @param validator
	 *            an input validator, or <code>null</code> if none
	 * @param readonly
	 *            whether the text can not be edited
	 */
	public MultilineInputDialog(
		Shell parentShell,
		String dialogTitle,
		String dialogMessage,
		String initialValue,
		IInputValidator validator,
		boolean readonly) {

		super(parentShell);
		this.title = dialogTitle;
		this.message = dialogMessage;
		// A null initial value becomes "", so the text widget always receives a string.
		if (initialValue == null) {
			this.value = "";
		}
		else {
			this.value = initialValue;
		}
		this.validator = validator;
		this.readonly = readonly;
	}

	/**
	 * Notifies that a button has been pressed. This method is called by the
	 * framework if a button press occurs. Sets the return code to value of the
	 * pressed button id and closes the dialog. This method can be overridden by
	 * subclasses.
	 *
	 * @param buttonId
	 *            the id of the button that was pressed (see
	 *            <code>IDialogConstants.*_ID</code> constants)
	 */
	protected void buttonPressed(int buttonId) {
		// The text is read before the superclass closes the dialog and disposes its widgets.
		if (buttonId == IDialogConstants.OK_ID) {
			this.value = this.text.getText();
		}
		else {
			// Cancel or any other non-OK button makes getValue() return null.
			this.value = null;
		}
		super.buttonPressed(buttonId);
	}

	/**
	 * The <code>InputDialog</code> implementation of this
	 * <code>Window</code> methods sets its title.
	 *
	 * @param shell
	 *            the shell
	 */
	protected void configureShell(Shell shell) {
		super.configureShell(shell);
		if (this.title != null) {
			shell.setText(this.title);
		}
	}

	/**
	 * The <code>InputDialog</code> implementation of this
	 * <code>Dialog</code> method creates the buttons and initializes the text widget.
	 */
	protected void createButtonsForButtonBar(Composite parent) {
		// create OK and Cancel buttons by default
		this.okButton = createButton(parent, IDialogConstants.OK_ID, IDialogConstants.OK_LABEL,
				true);
		// A read-only dialog offers only OK, which returns the text unchanged.
		if (! this.readonly) {
			createButton(parent, IDialogConstants.CANCEL_ID, IDialogConstants.CANCEL_LABEL, false);
		}
		//do this here because setting the text will set enablement on the ok
		// button
		this.text.setFocus();
		// setText fires the modify listener, so validateInput runs here and needs okButton,
		// assigned above, and the error label from createDialogArea.
		if (this.value != null) {
			this.text.setText(this.value);
			this.text.selectAll();
		}
	}

	/**
	 * The <code>InputDialog</code> implementation of this <code>Dialog</code>
	 * method builds the dialog area.
	 *
	 * @param parent
	 *            the parent composite
	 * @return the dialog area control
	 */
	protected Control createDialogArea(Composite parent) {
		// create composite
		Composite composite = (Composite) super.createDialogArea(parent);

		// create message
		if (this.message != null) {
			Label label = new Label(composite, SWT.WRAP);
			label.setText(this.message);
			GridData data = new GridData(GridData.GRAB_HORIZONTAL | GridData.GRAB_VERTICAL
					| GridData.HORIZONTAL_ALIGN_FILL | GridData.VERTICAL_ALIGN_CENTER);
			// The message is about 300 dialog units wide, scaled to the font, while the text box
			// below is 300 pixels wide.
			data.widthHint = convertHorizontalDLUsToPixels(300);
			label.setLayoutData(data);
			label.setFont(parent.getFont());
		}

		this.text = new Text(composite, SWT.MULTI | SWT.WRAP | SWT.V_SCROLL | SWT.BORDER | (this.readonly ? SWT.READ_ONLY : 0));
		GridData gd = new GridData(GridData.FILL_HORIZONTAL);
		// Hints are in pixels and give the text box a starting size of 300 by 100.
		gd.heightHint = 100;
		gd.widthHint = 300;
		this.text.setLayoutData(gd);
		// Validation runs on every edit, including the initial setText in
		// createButtonsForButtonBar.
		this.text.addModifyListener(new ModifyListener()
		{
			public void modifyText(ModifyEvent e) {

				MultilineInputDialog.this.validateInput();
			}
		});

		this.errorMessageLabel = new Label(composite, SWT.NONE);
		this.errorMessageLabel.setLayoutData(new GridData(GridData.FILL_HORIZONTAL));
		this.errorMessageLabel.setFont(parent.getFont());

		return composite;
	}

	/**
	 * Returns the error message label.
	 *
	 * @return the error message label
	 */
	protected Label getErrorMessageLabel() {
		return this.errorMessageLabel;
	}

	/**
	 * Returns the ok button.
	 *
	 * @return the ok button
	 */
	protected Button getOkButton() {
		return this.okButton;
	}

	/**
	 * Returns the text area.
	 *
	 * @return the text area
	 */
	protected Text getText() {
		return this.text;
	}

	/**
	 * Returns the validator.
	 *
	 * @return the validator
	 */
	protected IInputValidator getValidator() {
		return this.validator;
	}

	/**
	 * Returns the string typed into this input dialog.
	 *
	 * @return the input string
	 */
	public String getValue() {
		return this.value;
	}

	/**
	 * Validates the input.
	 * <p>
	 * The default implementation of this framework method delegates the request
	 * to the supplied input validator object; if it finds the input invalid,
	 * the error message is displayed in the dialog's message line. This hook
	 * method is called whenever the text changes in the input field.
	 * </p>
	 */
	protected void validateInput() {
		String errorMessage = null;
		if (this.validator != null) {
			// The validator returns null for valid input and a message otherwise.
			errorMessage = this.validator.isValid(this.text.getText());
		}
		// important not to treat "" (blank error) the same as null
		// (no error)

		// set the error message, this might be the empty string
		this.errorMessageLabel.setText(errorMessage == null ? "" : errorMessage);
		// OK is only enabled while there is no error
		this.okButton.setEnabled(errorMessage == null);
		// revalidate the message area
		this.errorMessageLabel.getParent().update();
	}
}
