/*
 * Runs on a background thread started by the download page and unzips the page's download stream,
 * one entry at a time, into a new setup folder under the working directory. It shares state with
 * the page: it reads the page's stream and running flag and writes the current entry, the progress
 * bar and the complete flag. Every UI change goes through a synchronous call on the display
 * thread. The page's cancel clears running, and this loop checks that flag between reads and
 * between entries. On success it marks the page complete and focuses Finish, on an exception it
 * shows the message as a page error, and in every case it closes the stream and checks the display
 * back in.
 */
package unnamed;

import com.calsavan.spin.Spin;
import com.calsavan.spin.api.common.Log;
import com.calsavan.util.swt.DisplayUtils;

import java.io.File;
import java.io.FileOutputStream;
import java.util.zip.ZipInputStream;

import org.eclipse.jface.dialogs.IDialogConstants;
import org.eclipse.swt.widgets.Display;

class DownloadThread extends Thread {

    private final UpgradeDownloadPage page;

    /**
     * Constructor for DownloadThread.
     * @param downloadPage page whose stream is downloaded
     */
    DownloadThread(UpgradeDownloadPage downloadPage) {
        super();
        this.page = downloadPage;
    }

    /**
     * @see Thread#run()
     */
    public void run() {
        // The display is checked out before the try, so the finally block checks it back in even
        // after the early return below.
        Display display = DisplayUtils.checkoutGlobalDisplay();
        try {
            ZipInputStream downloadZipStream = new ZipInputStream(this.page.downloadStream);
            // A null first entry means the stream holds no zip entries, so the thread reports an
            // error and returns, and the finally block still closes the stream.
            this.page.currentEntry = downloadZipStream.getNextEntry();
            if (this.page.currentEntry == null) {
                Log.err("UpgradeProcessorWizardDownloadPage", "Updates available, but could not download, on version change!");
                this.page.pageComposite.getDisplay().syncExec(new Runnable() {

                    public void run() {
                        page.setErrorMessage("Wrong version - Problems downloading updater.");
                    }
                });
                return;
            }
            // An existing setup folder is deleted with its contents and then recreated, so files
            // from an earlier download are cleared first.
            File dir = new File(System.getProperty("user.dir") + File.separator + "setup");
            if (!(dir.exists())) {
                dir.mkdir();
            } else {
                this.page.deleteDirectory(dir);
                dir.mkdir();
            }

            int count = -1;
            int segments = 0;
            byte data[] = new byte[8192];
            // Each pass handles one entry, and the next entry is fetched at the end of the pass,
            // so the entry read above is the first one handled.
            while (true) {
                FileOutputStream out = null;
                try {
                    this.page.currentEntry.getName();
                    // syncExec blocks until the UI thread has shown the name, so currentEntry does
                    // not change before the runnable reads it.
                    display.syncExec(new Runnable() {

                        public void run() {
                            try {
                                page.setMessage("Downloading: " + page.currentEntry.getName());
                            } catch (Exception e) {
                                Log.err("message", e);
                            }
                        }
                    });
                    File file = new File(dir.getAbsolutePath() + File.separator + this.page.currentEntry.getName());
                    if (this.page.currentEntry.isDirectory()) {
                        if (!(file.exists())) file.mkdir();
                    } else {
                        out = new FileOutputStream(file);
                        segments = 0;
                        long bytesDownloaded = 0;
                        // Reading stops at the end of the entry, when read returns -1, or as soon
                        // as cancel clears running, which leaves the current file partly written.
                        while ((count = downloadZipStream.read(data)) >= 0 && this.page.running) {
                            out.write(data, 0, count);
                            bytesDownloaded += count;
                            // Each full 8 KB counted within the current file adds one progress
                            // tick, and the counter restarts at zero. If every read fills the
                            // buffer, a 20,000-byte file reads 8192, 8192 and 3616 bytes and adds
                            // 2 ticks.
                            if (bytesDownloaded >= 8192L) {
                                this.page.pageComposite.getDisplay().syncExec(new Runnable() {

                                    public void run() {
                                        page.progressBar.setSelection(page.progressBar.getSelection() + 1);
                                    }
                                });
                                bytesDownloaded = 0;
                            }
                        }
                        // Only on Mac is the extracted file passed to the page's installer-script
                        // check, which may make it executable.
                        if (Spin.onMac) {
                            {
                                UpgradeDownloadPage.markScriptExecutable(page, file);
                            }
                        }
                    }
                    // Skips any unread rest of the entry, for example after a cancel, before the
                    // next entry is fetched.
                    downloadZipStream.closeEntry();
                } finally {
                    // The output file is closed even when a write throws, before the exception
                    // reaches the outer catch.
                    if (out != null) {
                        out.close();
                    }
                }
                // The next entry is fetched first and running is tested second, so a cancel
                // between entries ends the loop without creating another file.
                if ((this.page.currentEntry = downloadZipStream.getNextEntry()) == null || this.page.running == false) {
                    break;
                }
            }
            // A cancel returns before complete is set, so the page does not report itself
            // complete.
            if (this.page.running == false) {
                Log.dev("UpgradeProcessorWizardDownloadPage", "Downloading update cancelled");
                return;
            }
            // Set before the UI runnable so that updateButtons sees isPageComplete return true.
            this.page.complete = true;
            this.page.pageComposite.getDisplay().syncExec(new Runnable() {

                public void run() {
                    page.setMessage("Download complete");
                    page.progressBar.setSelection(page.progressBar.getMaximum());
                    UpgradeDownloadPage.containerOf(page).updateButtons();
                    ((UpgradeWizardDialog) UpgradeDownloadPage.containerOfPage(page)).focusButton(IDialogConstants.FINISH_ID);
                }
            });
        } catch (final Exception x) {
            // Any failure, including I/O on the zip or output files, reaches the user as a page
            // error that shows the exception message.
            x.printStackTrace();
            this.page.pageComposite.getDisplay().syncExec(new Runnable() {

                public void run() {
                    page.setErrorMessage(x.getMessage() + "\r\n Please contact support@vendor.example");
                }
            });
        } finally {
            try {
                // Closing the stream is tried whatever the outcome, and a failure here is ignored
                // so the display is still checked in.
                this.page.downloadStream.close();
            } catch (Exception ignoreMe) {
            }
            DisplayUtils.checkinGlobalDisplay(display);
        }
    }
}
