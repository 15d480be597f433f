package com.calsavan.spin.api.coreapi.jni;

import com.calsavan.spin.api.common.Log;

/**
 * Provides the dynamically loaded library which contains the native
 * dispatch functions.  These native functions forward the callback
 * to the correct listener.
 */

public class Callback {
    /**
     * Waits up to 500 ms from construction. While this thread is alive, delayExecute holds tasks
     * back.
     */
    private final Thread delayThread = new Thread(
	new Runnable() {
	    public void run() {
		synchronized(delayThread) {
		    try {
			delayThread.wait(500);
		    } catch(InterruptedException e) {
		    }
		}
	    }
	}
	,
	"Daemon: Callback.delayThread"
    );

    static {
	// Load errors are only logged, so the class still initializes. Native methods then fail when
	// they are called.
	try {
	    System.loadLibrary("CoreAPICallbacks");
	    Log.dev("Callback", "Loaded CoreAPICallbacks");
	} catch(Throwable e) {
	    Log.err("Callback", "Failed to load CoreAPICallbacks");
	    Log.err("Callback", e);
	}
    }
    
    /**
     * Each instance starts its own delay thread and its own delay window.
     */
    protected Callback() {
	delayThread.setDaemon(true);
	delayThread.start();
    }

    protected void delayExecute(final Runnable task) {
	// Run at once when the startup delay has passed, else wait for it on a daemon thread
	if(!delayThread.isAlive()) {
	    task.run();
	} else {
	    Thread delayExecuteThread = new Thread(
		new Runnable() {
		    public void run() {
			try {
			    delayThread.join();
			} catch(InterruptedException e) {
			}
			task.run();
		    }
		}
		,
		"Daemon: Callback.delayExecute"
	    );

	    delayExecuteThread.setDaemon(true);
	    delayExecuteThread.start();			
	}
    }
}
