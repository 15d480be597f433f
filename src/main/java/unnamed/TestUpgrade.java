/*
 * Closes the splash screen and shows the upgrade wizard on the shared display's UI thread, and the
 * synchronous call holds the caller until the dialog returns. The wizard gets the new version, the
 * download size and the stream. updated records whether the dialog ended with OK. Errors while
 * building or running the dialog are logged and leave updated false.
 */
package unnamed;

import com.calsavan.spin.Spin;
import com.calsavan.spin.api.common.Log;
import com.calsavan.util.swt.DisplayUtils;

import java.io.InputStream;

import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * The class that runs a test upgrade.
 */
public class TestUpgrade {

    /** whether the wizard ran the update (Update pressed), not cancelled */
    boolean updated;

    /**
     * Constructor for TestUpgrade.
     */
    public TestUpgrade(final String newVersion, final long size, final InputStream in) {
        Spin.splash.close();
        final Display display = DisplayUtils.checkoutGlobalDisplay();
        display.syncExec(new Runnable() {

            public void run() {
                try {
                    UpgradeProcessorWizard updateProcessor = new UpgradeProcessorWizard(newVersion, size, in);
                    UpgradeWizardDialog wizardDialog = new UpgradeWizardDialog(new Shell(display, SWT.ON_TOP), updateProcessor);
                    wizardDialog.create();
                    updated = wizardDialog.open() == Window.OK;
                } catch (Throwable t) {
                    Log.err("testupgrade", t);
                }
            }
        });
        DisplayUtils.checkinGlobalDisplay(display);
    }
}
