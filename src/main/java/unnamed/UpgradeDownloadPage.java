/*
 * A wizard page that shows a progress bar and starts a daemon DownloadThread to unpack the update
 * stream the first time it becomes the current page, unless the given size is zero or less. Its
 * package-visible fields are the state it shares with that thread: the thread reads the stream and
 * the running flag and writes the current entry, the progress bar selection and complete. cancel
 * clears running, which the thread checks, and isPageComplete reports complete, which only the
 * thread sets. The page also holds helpers the thread calls: a recursive directory delete and a
 * chmod +x for a fixed set of installer script names.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.File;
import java.io.InputStream;
import java.util.zip.ZipEntry;

import org.eclipse.jface.wizard.IWizardContainer;
import org.eclipse.jface.wizard.WizardPage;
import org.eclipse.swt.SWT;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Listener;
import org.eclipse.swt.widgets.ProgressBar;

public class UpgradeDownloadPage extends WizardPage {

    Composite pageComposite;

    /**
     * The expected number of bytes, which sets the progress bar maximum and decides whether the
     * download starts at all.
     */
    long downloadSize;

    InputStream downloadStream;

    /**
     * Makes setVisible start the download at most once, even if the page is shown again.
     */
    boolean started = false;

    boolean complete = false;

    /**
     * Checked by the download thread, and cancel sets it false; nothing here sets it back to true.
     */
    protected boolean running = true;

    ProgressBar progressBar;

    /**
     * Written by the download thread and read inside its UI runnables to show the entry name.
     */
    ZipEntry currentEntry;

    /**
     * Constructor for UpgradeDownloadPage.
     * 
     * @param pageName page name and title
     * @param downloadSize size of the download in bytes
     * @param downloadStream stream the zipped update is read from
     */
    public UpgradeDownloadPage(String pageName, long downloadSize, InputStream downloadStream) {
        super(pageName, pageName, null);
        this.downloadSize = downloadSize;
        this.downloadStream = downloadStream;
    }

    /**
     * @see org.eclipse.jface.dialogs.IDialogPage#createControl(Composite)
     */
    public void createControl(Composite parent) {
        pageComposite = new Composite(parent, SWT.NONE);

        FormLayout layout = new FormLayout();
        layout.marginWidth = 3;
        layout.marginHeight = 3;

        pageComposite.setLayout(layout);

        Label downloadLabel = new Label(pageComposite, SWT.NONE);
        downloadLabel.setText("Download Progress");
        progressBar = new ProgressBar(pageComposite, SWT.NONE);

        Log.dev("UpgradeProcessorWizard", "Download Size: " + downloadSize);
        // One tick per 8192 bytes, which matches the thread's one increment per full 8 KB. Long
        // division truncates, so a 20,000-byte download gives a maximum of 2 and anything under
        // 8192 bytes gives 0.
        int ticks = (new Float(downloadSize / 8192L)).intValue();
        Log.dev("UpgradeProcessorWizard", "Progess Segments" + ticks);
        progressBar.setMaximum(ticks); //  one segment per 8 KB buffer
        progressBar.setSelection(0);

        FormData labelData = new FormData();
        // The label's top sits at half the page height, and the bar is placed 10 pixels below it
        // and stretched between 5-pixel side insets.
        labelData.top = new FormAttachment(50, 0);
        labelData.left = new FormAttachment(0, 5);
        downloadLabel.setLayoutData(labelData);

        FormData progressData = new FormData();
        progressData.top = new FormAttachment(downloadLabel, 10);
        progressData.left = new FormAttachment(0, 5);
        progressData.right = new FormAttachment(100, -5);
        progressBar.setLayoutData(progressData);

        setControl(pageComposite);

        pageComposite.addListener(SWT.Show, new Listener() {

            /**
             * This method implements the corresponding method from the Listener class. 
             * @param event An event object that describes the event that has occured.
             **/
            public void handleEvent(Event event) {
                switch (event.type) {
                // If the event is a show event, give the page focus.
                case SWT.Show:
                    Log.dev("UpgradeWizardProcessor:ShowDownloadoPage", "Displaying Download Page");
                    pageComposite.setFocus();
                    break;
                default:
                    break;
                }
            }
        });

    }

    private void startDownload() {
        // With a size of zero or less no thread starts, so complete is never set and the page
        // never becomes complete.
        if (downloadSize <= 0) {
            Log.err("UpgradeProcessorWizardDownloadPage", "NO updates available on version change!");
            setErrorMessage("Wrong version - No updates available - Please contact support@vendor.example");
        } else {
            DownloadThread downloadThread = new DownloadThread(this);
            // As a daemon, the thread does not keep the JVM running if the application exits
            // during a download.
            downloadThread.setDaemon(true);
            downloadThread.setName("Download Update");
            downloadThread.start();
        }
    }

    public void setVisible(boolean visible) {
        super.setVisible(visible);
        // The download waits until the page is actually current, and started is set before the
        // call so later show events skip it.
        if (isCurrentPage() && started == false) {
            started = true;
            startDownload();
        }
    }

    public boolean isPageComplete() {
        return complete;
    }

    /**
     * Delete a directory and its contents.
     * 
     * @param dir directory to delete.
     */
    public final void deleteDirectory(File dir) {
        Log.dev("SecurityManager", "Deleting directory " + dir.getAbsolutePath());
        // Returns without deleting anything when the path is a file or does not exist.
        if (dir == null || (!(dir.isDirectory()))) { return; }

        // Subdirectories are emptied recursively before the directory itself is removed, because
        // delete removes only empty directories.
        File[] files = dir.listFiles();
        for (int i = 0; i < files.length; i++) {
            if (files[i].isDirectory()) {
                deleteDirectory(files[i]);
            } else {
                Log.dev("SecurityManager", "Deleting file " + files[i].getAbsolutePath());
                files[i].delete();
            }
        }
        dir.delete();
        return;
    }

    public void cancel() {
        // Only clears the flag, and the thread sees it at its next read or entry check and stops
        // without setting complete.
        running = false;
    }

    private void handleMacScript(File file) {
        String filename = file.getName();
        Log.dev("CheckIfMacInstallScript", "FileName: " + filename);
        // Only these six names, compared without regard to case, are made executable, and any
        // other file stays as it was extracted.
        if (filename.equalsIgnoreCase("postflight")) {
            makeFileExecutable(file);
        } else if (filename.equalsIgnoreCase("postinstall")) {
            makeFileExecutable(file);
        } else if (filename.equalsIgnoreCase("postupgrade")) {
            makeFileExecutable(file);
        } else if (filename.equalsIgnoreCase("preflight")) {
            makeFileExecutable(file);
        } else if (filename.equalsIgnoreCase("preinstall")) {
            makeFileExecutable(file);
        } else if (filename.equalsIgnoreCase("preupgrade")) {
            makeFileExecutable(file);
        }
    }

    private void makeFileExecutable(File file) {
        try {
            Log.dev("MakeingFileExecutable", "FileName: " + file.getAbsolutePath());
            // The command is passed as an array, so chmod runs as its own process and gets the
            // path as one argument, with no quoting needed for spaces.
            String[] command = { "chmod", "+x", file.getAbsolutePath() };
            Runtime.getRuntime().exec(command);
        } catch (Throwable t) {
            Log.err("UpgradeDownloadWizard:makeFileExecutable", t);
        }
    }

    // Give the download thread access to the install script check and the wizard container.
    static void markScriptExecutable(UpgradeDownloadPage page, File file) {
        page.handleMacScript(file);
    }

    /**
     * Both accessors return the same container, and being static they let the download thread
     * reach the protected getContainer.
     */
    static IWizardContainer containerOf(UpgradeDownloadPage page) {
        return page.getContainer();
    }

    static IWizardContainer containerOfPage(UpgradeDownloadPage page) {
        return page.getContainer();
    }
}
