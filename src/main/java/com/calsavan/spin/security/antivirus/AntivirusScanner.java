/*
 * Wraps a native virus-scanning library behind a lazily created singleton. The first getInstance
 * call runs the private constructor, which reads the enable flag and application name from
 * TDProperties and loads the library from a classpath resource. scanPath then passes the
 * configured application name and a path to the native scan method and returns the code it gives
 * back. isEnabled only reports the flag that was read at construction.
 */
package com.calsavan.spin.security.antivirus;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;

import java.net.URL;
import java.net.URLDecoder;

public class AntivirusScanner  {
	/**
	 * These are the result codes for scan. scanPath returns SCAN_UNKNOWN itself when the native
	 * call throws.
	 */
	public static final int SCAN_CLEAN = 0;
	public static final int SCAN_INFECTED = 1;
	public static final int SCAN_SUSPICIOUS = 2;
	public static final int SCAN_ERROR = 3;
	public static final int SCAN_SKIPPED = 4;
	public static final int SCAN_UNKNOWN = 5;
	public static final String ANTIVIRUS_PRODUCT_NAME = "NortonAntiVirus.OfficeAntiVirus";
	public static final String SCANNER_EXECUTABLE = "scan32.exe";
	
	private static final Object INSTANCE_LOCK = new Object();
	private static AntivirusScanner instance = null;
	/**
	 * Both statics are set only by the constructor, so they keep their defaults (false and null)
	 * until getInstance first runs.
	 */
	private static boolean enabled = false;
	private static String applicationName =  null;
	

	public static AntivirusScanner getInstance(){
	    // The unlocked test skips the lock once the instance exists, and the locked test stops two
	    // racing first callers from both constructing it.
	    if ( instance == null ) {
            synchronized (INSTANCE_LOCK) {
                if (instance == null) {
                    instance = new AntivirusScanner();
                }
            }
	    }
	    
	    return instance;
	}
	
	public native int scan(String applicationName, String path, String product);
	
	private AntivirusScanner(){
		enabled = TDProperties.getInstance().getBooleanProperty("antivirus");
		applicationName = TDProperties.getInstance().getProperty("antivirus.application");
		
		try {
			// If the library is not found or fails to load, this is logged rather than thrown, so
			// the singleton still exists and a later scan call throws UnsatisfiedLinkError.
			URL url = this.getClass().getResource("/lib\\native\\antivirus.dll");
			if (url != null) {
			    // getFile returns a URL-encoded path (a space appears as %20), so it is decoded
			    // before System.load, which needs a plain absolute file path.
			    System.load(URLDecoder.decode(url.getFile(), "UTF-8"));
			    Log.dev("Antivirus", "Antivirus library loaded succefully");
			}
			else {
				Log.err("Antivirus", "Could not load antivirus library");
			}
		}
		catch( Throwable all ) {
			Log.err( "Antivirus", all);
		}
	}
	
	/**
	 * Scans the given path with the native scanner.
	 * @param path path to scan
	 * @return the scan result, SCAN_UNKNOWN if the scan failed
	 */
	public int scanPath( String path ) {
	    // The result stays SCAN_UNKNOWN whenever scan throws, including when the library never
	    // loaded.
	    int ret = SCAN_UNKNOWN;
		
		try {
			Log.dev("Antivirus", "Antivirus Scanning: " + path);
			
			ret = scan(applicationName, path, "ThinkDesk");
			Log.dev("Antivirus", "Completed antivirus scanning: " + ret);
		}
		catch( Throwable all ) {
			Log.err( "Antivirus", all);
		}
		
		return ret;
	}

	/**
	 * @return Returns the enabled.
	 */
	public boolean isEnabled() {
		return enabled;
	}
}
