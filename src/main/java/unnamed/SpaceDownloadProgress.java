package unnamed;

import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.InputStream;

/**
 * Reports the transfer progress of a download item to the user interface.
 */
public class SpaceDownloadProgress extends ProgressInputStream {
    protected String itemName;

    /**
     * Creates an instance for tracking data transfer progress.
     */
    public SpaceDownloadProgress(InputStream in, long contentlength, long position, String itemname) {
        super(in, contentlength);
        // Seeds the byte count with the starting position, so progress includes bytes transferred
        // before this stream. For example, 400 of 1000 bytes shows 40% before any read.
        this.bytesRead = position;
        this.itemName = itemname;
    }

    /**
     * Callback method triggered when transfer is complete.
     */
    protected void onFinished() {
        // Waking the download queue and sending the completion message happen only on the first
        // call.
        if (!finished) {
            ResourceDownloadQueue.getInstance().wakeUp();
            UserInterfaceMessenger.sendUIMessage(1020, new StringBuffer().append(itemName).append("|").append(this.percentComplete).toString());
        }
        finished = true;
    }

    /**
     * Callback method triggered at progress intervals throughout transfer.
     */
    protected void onProgress() {
        // The progress payload is "name|percent|rate", where the rate is bytes per millisecond.
        UserInterfaceMessenger.sendUIMessage(1010, new StringBuffer().append(itemName).append("|").append(this.percentComplete).append("|").append(this.getBytesPerMillisecond()).toString());
    }

    /**
     * Callback method triggered at start of transfer.
     */
    protected void onStart() {
        started = true;
        UserInterfaceMessenger.sendUIMessage(1000, itemName);
    }
}
