/*
 * Shows a centered splash window with an image, a progress bar and a line of status text while
 * other startup work runs, and lets callers advance, complete, hide, show and close it. The
 * constructor only queues the window's creation on the SWT UI thread with asyncExec, so the shell,
 * bar, label, image and font fields stay null until that runnable runs. The methods that change
 * the window also queue their work through asyncExec and guard on null or disposed widgets, so
 * calls made before creation, after disposal or with the NoSplash system property set leave the
 * window untouched. The status text lives in a shared field that the label's paint listener reads
 * on each repaint.
 */
package com.calsavan.util.swt;

import com.calsavan.spin.api.common.Log;

import java.util.Random;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.PaintEvent;
import org.eclipse.swt.events.PaintListener;
import org.eclipse.swt.graphics.Font;
import org.eclipse.swt.graphics.GC;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.Rectangle;
import org.eclipse.swt.layout.FormAttachment;
import org.eclipse.swt.layout.FormData;
import org.eclipse.swt.layout.FormLayout;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.ProgressBar;
import org.eclipse.swt.widgets.Shell;

public class Splash
{
    /**
     * This is the bar's maximum, and progressComplete sets the bar to this value. The constructor
     * argument overwrites it only when the splash is enabled.
     */
    protected int progressLevels = 10; // number of progress bar steps
    protected Image image;

    Shell splash;
    ProgressBar bar;
    Label label;
    final Display display;
    Font font;
    /**
     * This is the text drawn by the label's paint listener. setStatus writes it on the caller's
     * thread, and the UI thread reads it at repaint.
     */
    String status = "";
    
    boolean hasDisplayedVersion = false;
    
    public static final String[] STATUS_VERBS = {
        "aggregating", "beta-testing", "integrating", "capturing", "creating",
        "designing", "disintermediating", "enabling", "integrating", "posting",
        "remixing", "reinventing", "shareing", "syndicating", "taging",
        "incentivizing", "engaging", "reinventing", "harnessing", "integrating" 
    };

    public static final String[] STATUS_ADJECTIVES = {
        "AJAX-enabled", "A-list", "authentic", "citizen-media", "Cluetrain", 
        "data-driven", "dynamic", "embedded", "long-tail", "peer-to-peer",
        "videblogging", "rss-capable", "semantic", "social", "standards-compliant",
        "user-centered", "user-contributed", "viral", "blogging", "rich-client"
    };

    public static final String[] STATUS_NOUNS = {
        "APIs", "blogospheres", "communities", "ecologies", "feeds",
        "folksonomies", "life-hacks", "mashups", "network effects", "goatse",
        "networking", "platforms", "videoblogs", "value", "web services",
        "weblogs", "widgets", "wikis", "synergies", "ad delivery",
        "tagclouds",
    };

    /**
     * Seeded with the current time so the status phrases differ from run to run.
     */
    Random rand = new Random(System.currentTimeMillis());
    
    /**
    *    Display a splash screen with a progress bar
    *    while additional work is performed.
    **/
    public Splash(final String imagePath, final int progressLevels)
    {
        System.out.println("Splash...");
        
        // Reuses the thread's default display, and builds a new Display only when getDefault
        // yields null.
        Display display = Display.getDefault();
        if (display == null)
            this.display = new Display();
        else
            this.display = display;

        // Setting the NoSplash system property to any value skips building the window. The display
        // is still kept so that later calls can queue their work and find no widgets.
        if (System.getProperty("NoSplash") == null)
        {
            try
            {
                this.progressLevels = progressLevels;

                // Widgets must be created on the UI thread, so construction is queued and runs
                // only when that thread next processes events. The constructor returns before the
                // window exists.
                this.display.asyncExec(new Runnable()
                {

                    public void run()
                    {
                        try
                        {
                            splash = new Shell(SWT.PRIMARY_MODAL);
                            bar = new ProgressBar (splash, SWT.NONE);
                            font = new Font(Splash.this.display, "Arial", 8, SWT.NORMAL);

                            image = new Image (Splash.this.display, imagePath);
                            GC gc = new GC (image);
                            // Uses the constructor argument, so the bar runs from 0 to
                            // progressLevels and each progressUpdate call moves it one step.
                            bar.setMaximum (progressLevels);
                            label = new Label (splash, SWT.NONE);
                            label.setImage (image);
                            label.addPaintListener(new PaintListener()
                            {
                            
                                public void paintControl(PaintEvent event)
                                {
                                    try
                                    {
                                        if (image != null && !image.isDisposed())
                                        {
                                            // Draws the status transparently, 5 px from the left
                                            // and just above the progress bar. For example, with
                                            // an image 300 high, a 20 px bar and 13 px text, y =
                                            // 300 - (20 + 13 + 10) = 257.
                                            event.gc.drawText(status, 5, image.getImageData().height - (bar.getBounds().height + event.gc.stringExtent(status).y + 10), true);
                                        }
                                    }
                                    catch (Throwable t)
                                    {
                                        // Paint failures are only logged, so no exception is
                                        // thrown out of the paint event.
                                        Log.err("Splash:paintControl", "Problems painting splash: " + t.getMessage());
                                    }
                                }
                            });
                            
                            FormLayout formLayout = new FormLayout ();
                            splash.setLayout (formLayout);

                            FormData formData;

                            // The label is pinned to the shell's bottom-right corner. It has no
                            // left or top attachment, so it keeps the image's natural size.
                            formData = new FormData ();
                            formData.right = new FormAttachment (100, 0);
                            formData.bottom = new FormAttachment (100, 0);
                            label.setLayoutData (formData);

                            // The bar spans the width with 5 px margins and sits 5 px above the
                            // bottom edge, so it covers the lower strip of the image.
                            formData = new FormData ();
                            formData.left = new FormAttachment (0, 5);
                            formData.right = new FormAttachment (100, -5);
                            formData.bottom = new FormAttachment (100, -5);
                            bar.setLayoutData (formData);

                            // Sizes the shell to its children's preferred sizes before centering,
                            // so the bounds read below are final.
                            splash.pack ();

                            // Center the splash on the display.
                            Rectangle splashRect = splash.getBounds ();
                            Rectangle displayRect = Splash.this.display.getBounds ();
                            // For example, a 400x300 splash on a 1920x1080 display lands at (760,
                            // 390).
                            int x = (displayRect.width - splashRect.width) / 2;
                            int y = (displayRect.height - splashRect.height) / 2;
                            splash.setLocation (x, y);

                            splash.open ();
                            bar.setSelection (0);
                        }
                        catch (Throwable t)
                        {
                            // A failure to build the window is only logged. It leaves the widget
                            // fields null or undisposed-checked, so the other methods skip their
                            // window work.
                            Log.err("Splash", t);
                        }
                    }
                });
            }
            catch (Throwable t)
            {
                Log.err("Splash", t);
            }
        }
        else
        {
            Log.dev("Splash", "Splash Screen Disabled.");
        }
    }
 
    public void progressUpdate()
    {
        // Skipped once the display is disposed, because asyncExec cannot be used on a disposed
        // display.
        if (!display.isDisposed())
        {
            display.asyncExec(new Runnable()
            {
                public void run()
                {
                    if (splash != null && !splash.isDisposed())
                    {
                        // Advances one step, so after progressLevels calls the bar reaches its
                        // maximum.
                        bar.setSelection(bar.getSelection() + 1);
                    }
                }
            });
        }
    }
    
    public void progressComplete()
    {
        if (!display.isDisposed())
        {
            display.asyncExec(new Runnable()
            {
                public void run()
                {
                    if (splash != null && !splash.isDisposed())
                    {
                        // Jumps straight to the maximum, however many updates came before.
                        bar.setSelection(progressLevels);
                    }
                }
            });
        }
    }

    public void close()
    {
        if (!display.isDisposed())
        {
            display.asyncExec(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        // The image and font are disposed here because closing the shell does not
                        // free SWT graphics resources.
                        if (image != null && !image.isDisposed())
                        {
                            image.dispose();
                        }
                        if (splash != null && !splash.isDisposed())
                        {
                            splash.close();
                        }
                        font.dispose();
                    }
                    catch (Exception e)
                    {
                        Log.err("Splash:close", e);
                    }
                }
            });
        }
    }

    public void hide()
    {
        if (!display.isDisposed())
        {
            display.asyncExec(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if (splash != null && !splash.isDisposed())
                        {
                            // Only hides the window. The shell and its resources stay alive for a
                            // later show or close.
                            splash.setVisible(false);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.err("Splash:close", e);
                    }
                }
            });
        }
    }

    public void show()
    {
        if (!display.isDisposed())
        {
            display.asyncExec(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if (splash != null && !splash.isDisposed())
                        {
                            splash.setVisible(true);
                        }
                    }
                    catch (Exception e)
                    {
                        Log.err("Splash:close", e);
                    }
                }
            });
        }
    }

    public void setStatus(final String text)
    {
        // Builds a three-word phrase from one random verb, one adjective and one noun, with each
        // index drawn from 0 to 19. The phrase is stored before the repaint is queued.
        status = STATUS_VERBS[rand.nextInt(20)] + " " + STATUS_ADJECTIVES[rand.nextInt(20)] + " " + STATUS_NOUNS[rand.nextInt(20)];

        if (!display.isDisposed())
        {
            display.asyncExec(new Runnable()
            {
                public void run()
                {
                    try
                    {
                        if (label != null && !label.isDisposed())
                        {
                            // update flushes pending paints, and redraw then marks the label
                            // dirty, so the paint listener runs again and draws the new status.
                            label.update();
                            label.redraw();
                        }
                    }
                    catch (Exception e)
                    {
                        Log.err("Splash:setStatus", e);
                    }
                }
            });
        }
    }
    
    public Shell getShell()
    {
        // Returns null until the queued construction has run. It stays null when NoSplash is set
        // or creation failed.
        return splash;
    }
}
