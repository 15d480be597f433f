package com.calsavan.spin.api.common;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URLDecoder;
import java.util.Properties;

import unnamed.Location;

/** provides access to system wide property files
 * 
 *
 */
public class TDProperties {
	
	/**
	 * volatile is needed for the double-checked locking, so no thread sees the reference before
	 * the loaded properties are visible.
	 */
	private static volatile TDProperties instance = null;
	private static final Object instanceLock = new Object();
	
	private Properties spinProperties = new Properties(); // spin config file
	private Properties userProperties = new Properties(); // actual user property values
	private Properties allProperties  = new Properties(); // complete list all property values
	
	/**
	 * If user.data is unset, the path starts with the text "null".
	 */
	private String spinPath = System.getProperty("user.data");
	
	private TDProperties() {		
		loadProperties();   
	}	
	public static TDProperties getInstance() {
		if (instance == null) {
			synchronized(instanceLock) {
				if (instance == null) {
					instance = new TDProperties();
				}
			}
		}
		return instance;
	}
	
	private void loadProperties() {
		FileInputStream fInput = null;
		try {
 			// spin.properties on the classpath is mandatory: if it is missing or unreadable the
 			// JVM exits with -1. user.properties is optional.
 			InputStream spinInput = this.getClass().getResourceAsStream("/spin.properties");
			if (spinInput == null)
				throw new IOException("spin.properties not found");
			spinProperties.load(spinInput);
			spinInput.close();
			
			allProperties.putAll(spinProperties);						
					
			File userpropfile = new File(spinPath+ System.getProperty("file.separator") +"user.properties");
			if (userpropfile.exists()) {
				fInput = new FileInputStream(userpropfile);				
				userProperties.load(fInput);
				fInput.close();		
				
				// Added after the spin values so user values override them here, matching the
				// lookup order of getProperty.
				allProperties.putAll(userProperties);				
			}			
			
		}
		catch (IOException ie) {	
			ie.printStackTrace();			
			System.err.println("Problem retrieving Configuration file - FATAL ERROR");
			System.exit(-1);
		}	
	}
	/** returns the property
	 * 
	 * @param property
	 * @return the property value, or null if not found
	 */		
	public String getProperty(String property) {
		
		// first check user properties
		String value = null;
		value = userProperties.getProperty(property);		
		if (value == null) {
			value = spinProperties.getProperty(property);
		}
		if (value != null) {
			// Only the string getters trim. The int, long, boolean and location getters use the
			// raw value, so "5 " fails to parse there.
			value = value.trim();
		}
		return value;		
	}
	public String getProperty(String property,String defaultVal) { 				
		String value = null;
		value = userProperties.getProperty(property);		
		if (value == null) {
		    // The default applies only when neither file has the key, and it is trimmed like a
		    // found value.
		    value = spinProperties.getProperty(property, defaultVal);
		}	
		if (value != null) {
			value = value.trim();
		}	
		return value; 
	}
	/** returns the integer value for the property requested
	 *  returns 0 if missing or not a parsable integer
	 * 
	 * @param property
	 * @return property value
	 */
	public int getIntProperty(String property) {
		String value = null;
		int val      = 0;
		
		value = userProperties.getProperty(property);		
		if (value == null) {
			value = spinProperties.getProperty(property);
		}
		
		try {
			if (value != null) {
				val = Integer.parseInt(value);
			}
		}
		catch (Exception e) {
			Log.err("TDProperties","Problems reading integer property \"" + property + "\" from configuration file");
		}
		return val;
	}
	public long getLongProperty(String property) {
		String value = null;
		long val      = 0;
		
		value = userProperties.getProperty(property);		
		if (value == null) {
			value = spinProperties.getProperty(property);
		}
		
		try {
			if (value != null) {
				val = Long.parseLong(value);
			}
		}
		catch (Exception e) {
			Log.err("TDProperties","Problems reading long property \"" + property + "\" from configuration file");
		}
		return val;
	}
	
	/** returns the Boolean value for the property requested
	 *  boolean parameter returns false if missing or not a parsable Boolean
	 * 
	 * @param property
	 * @return property value
	 */
	public boolean getBooleanProperty(String property) {
		String value = null;
		boolean val   = false;
		
		value = userProperties.getProperty(property);		
		if (value == null) {
			value = spinProperties.getProperty(property);
		}
		
		try {
			if (value != null) {
				// Only "true" in any letter case gives true. Every other value gives false without
				// reaching the catch.
				val = new Boolean(value).booleanValue();
			}
		}
		catch (Exception e) {
			Log.err("TDProperties","Problems reading boolean property \"" + property + "\" from configuration file");
		}
		return val;
	}
	/*
	 * gets a basic property parses out host and port info and returns location object 
	 */
	public Location getLocationProperty(String property) {
		Location location = null;
		String value;
		
		value = userProperties.getProperty(property);		
		if (value == null) {
			value = spinProperties.getProperty(property);
		}
		
		if (value != null) {
			// Exactly one colon is accepted, e.g. "somehost:8080"; anything else yields null. A
			// non-numeric port throws NumberFormatException to the caller.
			String [] locParts = value.split(":");
			
			if (locParts.length == 2) {
				location = new Location(locParts[0],Integer.parseInt(locParts[1]));
			}
		}

		return location;
	}
	
	/** returns a structure containing all the properties
	 * 
	 * @return all property values
	 */
    public Properties getProperties() {    	
    	// This is the live internal object, so changes by the caller affect propertyExists.
    	return allProperties;
    }
    /** checks if property name exists
     * 
     * @param property
     * @return true if property exists, otherwise false
     */
    public boolean propertyExists(String property) {
    	return allProperties.containsKey(property);    	
    }
    /** checks if property name exists in user preferences
     * 
     * @param property
     * @return true if property exists, otherwise false
     */
    public boolean userPropertyExists(String property) {
    	return userProperties.containsKey(property);
    }
    /** update a users property and save it
     * 
     * @param property
     * @param value
     */
    public void updateUserProperty(String property, String value) {
    	// Memory is updated before the save, so a failed write leaves the new value in effect but
    	// unsaved. Only user properties are written, replacing the whole file, and errors are
    	// printed, not thrown.
    	userProperties.put(property,value);
    	allProperties.put(property, value);
    	
    	FileOutputStream fos = null;
    	try {

			File userpropfile = new File(spinPath+System.getProperty("file.separator")+"user.properties");
			userpropfile.createNewFile();

			fos = new FileOutputStream(userpropfile);
			userProperties.store(fos, "");   		    		
    	}
    	catch (Exception e) {
			System.err.println("Problems saving config file: "+spinPath+System.getProperty("file.separator")+"user.properties");
			e.printStackTrace();
		}
		finally{
			try {
				if (fos != null) {
					fos.close();
				}
			} catch (IOException e) {
			}
		}
    }
}
