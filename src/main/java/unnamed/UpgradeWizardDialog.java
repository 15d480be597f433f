/*
 * A wizard dialog that relabels the Finish button as "Update" and lets callers switch pages and
 * focus a button.
 */
package unnamed;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.jface.wizard.IWizardPage;
import org.eclipse.jface.wizard.Wizard;
import org.eclipse.jface.wizard.WizardDialog;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Shell;

public class UpgradeWizardDialog extends WizardDialog {
    public void showPage(IWizardPage p)
    {
        super.showPage(p);
    }

    public UpgradeWizardDialog(Shell shell, Wizard wizard) {
        super(shell, wizard);
        
    }
    protected Button createButton(Composite parent, int id, String label, boolean defaultButton)
    {
            // relabel the finish button
            if(id==IDialogConstants.FINISH_ID){
                // Only the label changes; the button keeps the Finish id and its behaviour.
                label="Update";
            }
        return super.createButton(parent, id, label, defaultButton);
        
    }
    public void focusButton(int id){
            // getButton returns null for an id with no button, so the id must belong to a button
            // already created.
            this.getButton(id).setFocus();
    }

}
