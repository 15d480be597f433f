/*
 * Starts the application and later stops it. A static initializer picks the user data directory by
 * whether the mrj.version property is set, and builds the splash screen. main records the main
 * thread, creates the singleton and passes a daemon startup thread to DisplayUtils.init. run
 * performs the reflective login startup, initializes the core API and security, registers a JVM
 * shutdown hook, requires antivirus software and then loads services. shutdown releases proxy
 * detection, services, login, security, the database and the display in turn. The static flags and
 * the services and mainThread fields are shared between the startup thread, the caller of shutdown
 * and the hook thread.
 */
package com.calsavan.spin;

import com.calsavan.spin.api.common.Brand;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;
import com.calsavan.spin.api.coreapi.CoreAPI;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;
import com.calsavan.spin.security.antivirus.AntivirusScanner;
import com.calsavan.spin.transport.utilities.ProxyDetection;
import com.calsavan.util.swt.DisplayUtils;
import com.calsavan.util.swt.Splash;

import java.io.File;
import java.io.UnsupportedEncodingException;
import java.lang.reflect.InvocationTargetException;
import java.lang.reflect.Method;
import java.net.URL;
import java.net.URLDecoder;
import java.security.Security;

import org.bouncycastle.jce.provider.BouncyCastleProvider;

import unnamed.ConnectionManager;
import unnamed.UiNotifier;
import unnamed.ServiceManager;
import unnamed.SystemReport;
import unnamed.SecurityController;
import unnamed.SecuritySupport;

/**
 * Serves as the entry point for the Spin application.
 *
 */
public class Spin implements Runnable {
   
    
    
	/**
	 * Built by the static initializer; main and run update its status text and progress bar as
	 * startup advances.
	 */
	public static Splash splash;
    /**
     * Is running on a Mac?
     */
    public static boolean onMac;
    
    public static final String ANTIVIRUS_KEY = "antivirus";
    public static final String NORTON_REGISTRY_KEY =
                        "SOFTWARE\\Symantec\\Norton AntiVirus";
	
    /**
     * Assigned only when run reaches initServices, so shutdown skips stopping services after an
     * aborted or failed startup.
     */
    private static ServiceManager services;
    /**
     * Also serves as the monitor on which shutdown calls notifyAll to wake any waiting threads.
     */
    private static Spin         instance; 
    /**
     * Guards singleton creation and the check-and-set of the shutdown flags.
     */
    private static final Object lock = new Object();   
    /**
     * Set by the first shutdown call. Later calls return at once, the hook skips its work, and run
     * stops before the antivirus check if the flag is already set.
     */
    private static boolean      shuttingDown = false;

    private static boolean      shutdownInitiated = false;
    /**
     * Set by main; shutdown forces an exit only while this thread is still alive.
     */
    private static Thread       mainThread;


	static {
	    try {
	        // The mrj.version property is the Mac runtime check used here. When it is absent, user
	        // data lives in the working directory.
	        String home = System.getProperty("mrj.version");
	        if (home == null) {
	            Spin.onMac = false;
	            System.setProperty("user.data", System.getProperty("user.dir"));
	            System.out.println("PC Home: " + System.getProperty("user.dir"));
	        }
	        else {
	            Spin.onMac = true;

	            // For a brand name of Acme, this gives ~/Documents/AcmeData, with a datastore
	            // subdirectory created ahead of time.
	            home = System.getProperty("user.home") + File.separator + 
	                "Documents" + File.separator + Brand.getName() + "Data";
	            System.out.println("Mac Home: " + home);
	            
	            File dir = new File(home + File.separator + "datastore");
	            
	            if (!(dir.exists()) ) {                
	                // A failed mkdirs is only printed, and startup carries on without the
	                // directory.
	                if (!(dir.mkdirs()) ) {
	                    System.out.println("Problems creating data storage directory.");
	                }
	            }

	            System.setProperty("user.data", System.getProperty("user.home") +
	                                        File.separator + "Documents" + 
	                                        File.separator + Brand.getName() + 
	                                        "Data");
	        }
	        
	        // On both platforms the splash image is read from the working directory's images
	        // folder.
	        splash = new Splash(System.getProperty("user.dir") + 
	                File.separator + "images" + File.separator + "Splash.jpg", 14);
	    }
	    catch (Throwable t) {
	        // Catching Throwable keeps class initialization from failing. The error is only
	        // logged, and splash may stay null.
	        Log.err("Spin:Static init splash", t);
	    }	    
	}
	
    public static void shutdown() {
        // Run at max priority; this is also called from the shutdown hook.
        synchronized (lock) {
            // Because the flag is checked and set under the lock, only the first caller, either a
            // direct call or the hook, runs the rest.
            if (shuttingDown) return;
            shuttingDown = true;
            shutdownInitiated = true;
        }
        Thread.currentThread().setPriority(Thread.MAX_PRIORITY);

        try {
            // Any failure is swallowed so that the later shutdown steps still run.
            ProxyDetection.getInstance().release();
        }
        catch (Throwable t) {
            // ignored
        }

        try {
            Log.dev("Spin", "Shutting down Services.");
            if (services != null) {
                ServiceManager.getInstance().shutdownServices();
            }                
        }
        catch (Exception e) {
            Log.err("Spin", "Problem shutting down services");
            Log.err("Spin", e);
        }

        // Call SpinLogin.shutdown reflectively
        try {
            // Class.forName throws instead of returning null, so a missing class is handled by the
            // catch below. The null argument to getMethod selects the no-argument method, and
            // invoke with a null target calls it statically.
            Class c = Class.forName("login.SpinLogin");
            if (c == null) {
                Log.err("Spin", "Can't find class login.SpinLogin");
            }
            Method m = c.getMethod("shutdown", null);
            if (m == null) {
                Log.err("Spin", "Can't find method login.SpinLogin.shutdown");
            }
            m.invoke(null, null);
        }
        catch (ClassNotFoundException e) {
            Log.err("Spin", e);
        }
        catch (NoSuchMethodException e) {
            Log.err("Spin", e);
        }
        catch (IllegalAccessException e) {
            Log.err("Spin", e);
        }
        catch (InvocationTargetException e) {
            Log.err("Spin", e);
        }

        Log.dev("Spin", "Shutting down security manager");

        // Shut down security
        SecurityController.shutdown();
        SecuritySupport.shutdown();
        try {
            Log.dev("Spin", "Beginning Shutdown of Database.");
            ConnectionManager.getInstance().shutdown();        
        }
        catch (Throwable t) {
            Log.err("Spin", "Danger problems shutting down database!");
            Log.err("Spin", t);
        }
        try {                    
            Log.dev("Spin", "notifying ALL threads of shutdown.");
            // getInstance builds the singleton if none exists yet. notifyAll must be called while
            // holding the Spin monitor, or it throws IllegalMonitorStateException.
            Spin spin = Spin.getInstance();
            synchronized (spin) {
                spin.notifyAll();
            }
        }
        catch (Throwable t) {
            Log.err("Spin", "Danger, problems shutting down spin!");
            Log.err("Spin", t);
        }
        
        // Must shutdown display.
        DisplayUtils.shutdown();
        Log.dev("Spin", "Spin.shutdown complete");

        // Recomputed with the same test the static initializer uses, so the forced-exit branch
        // below is skipped on a Mac.
        onMac = (System.getProperty("mrj.version") != null);

        // not from the shutdown hook: there the JVM is already exiting, and System.exit would block forever
        if ((mainThread.isAlive()) && (!onMac) && !Thread.currentThread().getName().equals("SystemHookShutdown")) {
            // This runs only off the Mac, only while the main thread is alive and only when the
            // caller is not the hook thread.
            System.out.println("This should only run on a PC....");
            try {
                synchronized (Thread.currentThread()) {                        
                    // Waits up to 3000 ms on the current thread's own monitor before forcing the
                    // exit.
                    Thread.currentThread().wait(3000);
                }

            }
            catch (InterruptedException e) {
                Log.err("Main Thread Still Alive", e);
            }
            System.out.println("Forced Shutdown....");
            // System.exit runs the shutdown hook. The hook sees that shuttingDown is already set
            // and does nothing more.
            System.exit(0);
        }
        // Go ahead and close down.
        System.out.println("Really shutdown here...");
    }

    public static boolean isShutdownInitiated() {
        return shutdownInitiated;
    }
        
    /**
     * Rechecking inside the lock means two callers racing on the first call still create only one
     * instance.
     */
    public static Spin getInstance() {
        if (instance == null) {
            synchronized (lock) {
                if (instance == null) {
                    instance = new Spin();
                }
            }
        }
        return instance;
    }   
    
    public static void main(String[] args) {     
        mainThread = Thread.currentThread();
        Spin spin = Spin.getInstance();
        
        // The thread executes run(). Marking it as a daemon means it does not keep the JVM alive
        // on its own.
        Thread servicesThread = new Thread(spin);
        servicesThread.setName(Brand.getName() + " Startup");
        servicesThread.setDaemon(true);
        splash.setStatus("Initializing display");
        splash.progressUpdate();
        // The startup thread is not started here; it is passed to DisplayUtils.init.
        DisplayUtils.init(servicesThread);
    }

    private Spin() {
        // A TTL of zero turns off the JVM's caching of successful DNS lookups. The BouncyCastle
        // provider is registered once, because this constructor runs only through getInstance.
        System.setProperty("sun.net.inetaddr.ttl", "0");

        Security.addProvider(new BouncyCastleProvider());
        Log.writeParameters();
    }
   
    public void run() {
        Log.dev(Brand.getName(), "Started");

        try {            
            // A SystemReport is created only when the REPORT system property is set, for example
            // with -DREPORT=1.
            if (System.getProperty("REPORT") != null) {
                new SystemReport();
            }
            
            Class loginc = Class.forName("login.SpinLogin");
            if (loginc == null) {
                Log.err("Spin", "Can't find class login.SpinLogin");
            }
            Method startup = loginc.getMethod("startup", null);
            if (startup == null) {
                Log.err("Spin", "Can't find method login.SpinLogin.startup");
            }
            startup.invoke(null, null);

            // Login startup runs before the core API and security are initialized. Any exception
            // here skips every later step, including the hook registration.
            CoreAPI.init();
            splash.setStatus("Initializing Security");
            SecurityController.startup();
            splash.progressUpdate();
            // The hook is registered only after security has started, so a failure earlier in
            // startup never reaches shutdown through the hook. shutdown checks the hook thread's
            // name to avoid calling System.exit from inside JVM exit.
            Runtime.getRuntime().addShutdownHook(new Thread("SystemHookShutdown") {
                public void run() {
                try {                                       
                    System.out.println("Attempting to shutdown SPIN through HOOK");
                    // The screen is cleared before shutdown begins, and only if no shutdown is
                    // already under way.
                    if (!Spin.isShuttingDown()) {
                        // Ensure Screen Cleared first
                        UiNotifier.getInstance().clearScreen(); 
                        Spin.shutdown();
                    }
                }            
                catch(Exception e) {
                    Log.err("Spin", "FATAL ERROR: shutting down Spin.");
                    Log.err("Spin", e);
                }
            }});
            
            Log.dev(Brand.getName(), "Starting Services");
            // If shutdown began while startup was running, the antivirus check and service loading
            // are skipped.
            if (shuttingDown) {
                Log.err("Spin", "Startup aborted");
                return;
            }

            // Throws when no acceptable antivirus is found. The catch below then logs the error,
            // so services are never loaded.
            requireAntivirus();
            splash.setStatus("Loading Services");
            splash.progressUpdate();
            initServices();
            Log.dev("Spin", "SPIN Startup Successful");
        }
        catch (Throwable t) {
            // The thread simply ends after logging, and the application is not shut down from
            // here.
            Log.err("Spin", t);
            System.out.println("Problem executing run");

        }
    }

    private void initServices() {
        services = ServiceManager.getInstance();        
    }
    
    /*
     *  See if any antivirus installed.  Throws exception if not.
     *  Uses AntivirusScanner class.
     */
    private void requireAntivirus() throws Exception {
        // When a configured antivirus.application name exists, it is included in the message shown
        // through the UI under code -9000.
        if (!checkAntivirus()) {
            String msg;
            String avName;
            avName = TDProperties.getInstance().getProperty("antivirus.application");
            
            if (avName != null) {
                msg = "Required antivirus software " + avName + " is not installed.";
            }
            else {
                msg = "Required antivirus software is not installed.";
            }

            UserInterfaceMessenger.sendUIMessage(-9000, msg);
            Log.err("Spin", msg);
            throw new Exception("Required antivirus software is not installed");
        }
    }
    
    /*
     *  Checks for antivirus software by scanning the spin path.
     */
    public boolean checkAntivirus() {
        int results;
        AntivirusScanner av;
        av = AntivirusScanner.getInstance();

        // When the scanner is disabled, the method returns true without scanning.
        if (av.isEnabled()) {
            Log.dev("Spin", "Checking for required antivirus software");
            
            // Scan the path of spin.properties.
            URL url = this.getClass().getResource("/spin.properties");

            if  (url != null) {		
                String path;
                try {
                    
                    // The URL file may contain %20 rather than actual spaces, decode those out
                    path = URLDecoder.decode(url.getFile(), "UTF-8");

                    // On Windows the URL path begins with a slash, so the first character is
                    // dropped. For example, /C:/Program%20Files/spin.properties decodes and trims
                    // to C:/Program Files/spin.properties.
                    results = av.scanPath(path.substring(File.separatorChar == '\\' ? 1 : 0,path.length()));


                    // Scanner results 3 and 5 mean failure
                    if ( (results != AntivirusScanner.SCAN_ERROR) && (results != AntivirusScanner.SCAN_UNKNOWN)) {
                        // Every result code other than the two failure codes counts as success.
                        Log.dev("Spin", "Acceptable antivirus software found");
                    }
                    else {
                        Log.err("Spin", "Problems with antivirus software: " + results);
                        return false;
                    }
                }
                catch (UnsupportedEncodingException ex) {
                    // The UTF-8 encoding is always supported, but if decoding does fail, the check
                    // reports no acceptable antivirus.
                    Log.err("Spin", ex);
                    return false;
                }
            }
            else {
                // This branch runs when spin.properties is not on the classpath, and it is treated
                // as a failed check.
                Log.err("Spin", "Problems getting file path for antivirus check");
                return false;                
            }
        }
        return true;
    }
    

    /**
     * Is the Spin application shutting down?
     * @return true if Spin is shutting down.
     */
    public static boolean isShuttingDown() {
        return shuttingDown;
    }

}
