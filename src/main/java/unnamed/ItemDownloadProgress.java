package unnamed;

import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.InputStream;

/**
 * Reports the transfer progress of a download item to the user interface.
 */
public class ItemDownloadProgress extends ProgressInputStream {
    protected String itemName;

    /**
     * Creates an instance for tracking data transfer progress.
     */
    public ItemDownloadProgress(InputStream in, long contentlength, String itemname) {
        super(in, contentlength);
        this.itemName = itemname;
    }

    /**
     * Callback method triggered when transfer is complete.
     */
    protected void onFinished() {
        // The finished flag makes the completion message go out at most once, however often
        // onFinished is called.
        if (!finished) {
            // The completion payload is the item name and the percentage joined by "|", e.g.
            // "report.doc|100".
            UserInterfaceMessenger.sendUIMessage(1070, new StringBuffer().append(itemName).append("|").append(this.percentComplete).toString());
        }
        finished = true;
    }

    /**
     * Callback method triggered at progress intervals throughout transfer.
     */
    protected void onProgress() {
        // The progress payload has the same "name|percent" layout as the completion message, with
        // a different message code.
        UserInterfaceMessenger.sendUIMessage(1060, new StringBuffer().append(itemName).append("|").append(this.percentComplete).toString());
    }

    /**
     * Callback method triggered at start of transfer.
     */
    protected void onStart() {
        // Marks the transfer as started before the start message carries only the item name.
        started = true;
        UserInterfaceMessenger.sendUIMessage(1050, itemName);
    }
}
