package com.calsavan.util.swt;

import com.calsavan.spin.api.common.Log;

import java.net.URLDecoder;

import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.graphics.ImageData;
import org.eclipse.swt.graphics.ImageLoader;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Shell;

/**
 * A utility class for thread access to Display objects. Provides generic
 * access to a particular display and prevents multiple access issues which
 * can occur when multiple threads and/or multiple async messages to SWT
 * create multiple instances of Display.
 *
 *
 */
public class DisplayUtils {

    /**
     * Incremented under lock on every checkout.
     */
    private static int useCount = 0;
    private static Display display;
    private static boolean stopRequested = false;
    /**
     * Guards useCount and the assignment of display in init().
     */
    private static Object lock = new Object();
    private static Shell applicationShell = null;
    private static Image[] applicationIcons;

    /**
     * Use this method to obtain a global display. And checkout the Display that is
     * available on the calling thread. Every checkout request should be paired with
     * a checkin request.
     * @return Display
     */
    public static Display checkoutGlobalDisplay() {
        synchronized (lock) {
            useCount++;
        }
        // Returns null until init() has assigned the display.
        return display;
    }

    /**
     * Returns the display for the purposes of a one shot use but does no increment of
     * the use count, so that you do not need to checkin the display.
     * @return Display or null
     */
    public static Display getOneShotUseOfDisplay() {
        return display;
    }

    /**
     * Checkin the global display that has been checked out.
     * @param display Display
     */
    public static void checkinGlobalDisplay(Display display) {

    }

    /**
     * Immediately disposes of the display. Attempts an orderly shutdown
     * of the display so that the run thread is terminated.
     * Use this method with care.
     */
    public static void shutdown() {

        Log.dev("DisplayUtils", "Attempting shutdown of display.");

        // Read by the loop in init(), which ends after its next wake-up once this is set.
        stopRequested = true;

        try {
            synchronized (display) {
                if (display != null && !display.isDisposed()) {
                    display.notifyAll();
                }
                if (display != null && !display.isDisposed()) {
                    // Makes a display.sleep() in init() return so the loop sees stopRequested.
                    display.wake();
                }
            }
        }
        catch (Throwable e) {
            Log.err("DisplayUtils:shutdown", e);
        } finally {
            // only the display's own thread may dispose it; elsewhere the woken loop in init() does
            if (display != null && Display.getCurrent() == display)
                synchronized(display) {
                    display.dispose();
                }
        }

        System.out.println("End of display utils shutdown.");
    }

    /**
     * Must be run on the main thread of the application. Binds the thread
     * that called the method to the global display.
     */
    public static void init(Thread startupThread) {
        // Runs the event loop on the calling thread and returns only after shutdown is requested
        // or the display is disposed.
        assert Display.getDefault().getThread() == Thread.currentThread(); // must be the the main startup thread
        synchronized (lock) {
            // Prefers a display already bound to this thread; otherwise Display.getDefault()
            // creates one on it.
            display = Display.getCurrent();
            if (display == null) {
                display = Display.getDefault();
            }
            // Any thread waiting on lock finds display already assigned.
            lock.notifyAll();
        }
        
        // The icons need display, so they load after it is set and before the startup thread runs.
        loadApplicationIcons();

        // The startup thread starts only after display is set, so its checkouts get a display
        // rather than null.
        startupThread.start();

        try {
            while (!stopRequested) {
                try {
                    // readAndDispatch returns false when no event is pending; sleep then blocks
                    // until an event arrives or wake() is called.
                    if (!display.readAndDispatch())
                        display.sleep();                                                                   
                } catch (Throwable e) {
                    Log.err("DisplayUtils", e);
                    // An exception from a handler does not end the loop unless the display has
                    // been disposed.
                    if (display.isDisposed()) break;
                }
            }
        } finally {
            // However the loop ends, the display is disposed here on its own thread.
            if (display != null && !display.isDisposed())
                display.dispose();
            Log.dev("DisplayUtils", "SWT main Display ended");
        }
    }
    
    /**
     * Register the application's top level window.
     * @param w Shell
     */
    public static void registerApplicationWindow(Shell w) {
        // Not synchronized; the last call wins.
        applicationShell = w;
    }
    
    /**
     * Return the application's top level shell.
     * @return Shell, or null if one has not been registered yet
     */
    public static Shell getApplicationWindow() {
        return applicationShell;
    }
    
    /**
     * Return application icons.
     * @return Image[] 
     */
    public static Image[] getApplicationIcons() {
        // Null until loadApplicationIcons succeeds; if any icon fails, this keeps its previous
        // value.
        return applicationIcons;
    }
    
    /**
     * Load icons to be used for the application.
     */
    public static void loadApplicationIcons() {
        try {
            final ImageLoader largeImageLoader = new ImageLoader();
            
            // getFile() of a resource URL is percent-encoded, so it is decoded into a path for
            // ImageLoader, which needs the image as a plain file on disk.
            ImageData[] largImages = largeImageLoader.load(URLDecoder.decode(DisplayUtils.class.getResource("/images/icon128.png").getFile(), "UTF-8"));
            // Only the first frame of each file is used.
            Image large = new Image(DisplayUtils.display, largImages[0]);
            
            final ImageLoader mediumImageLoader = new ImageLoader();
            
            ImageData[] mediumImages = mediumImageLoader.load(URLDecoder.decode(DisplayUtils.class.getResource("/images/icon48.png").getFile(), "UTF-8"));
            Image medium = new Image(DisplayUtils.display, mediumImages[0]);
            
            final ImageLoader smallImageLoader = new ImageLoader();
            
            ImageData[] smallImages = smallImageLoader.load(URLDecoder.decode(DisplayUtils.class.getResource("/images/icon16.png").getFile(), "UTF-8"));
            Image small = new Image(DisplayUtils.display, smallImages[0]);
            
            // Ordered from large to small: 128, 48, 16.
            applicationIcons = new Image[] {large, medium, small};
        }
        catch (Exception e) {
            Log.err("DisplayUtils:loadApplicationIcons", e);
        }
    }

}
