/*
 * Command-line tool that dumps an existing HSQLDB database to a SQL script file. main takes the
 * database directory as its only argument. start prints every system property, loads the JDBC
 * driver through a separate class loader, connects to the datastore under that directory, writes
 * the script beside it with SCRIPT and shuts the database down. Any exception is printed and ends
 * the run without being rethrown.
 */
package com.calsavan.util;

import java.io.File;
import java.net.URL;
import java.net.URLClassLoader;
import java.sql.Connection;
import java.sql.Driver;
import java.sql.DriverManager;
import java.sql.Statement;
import java.util.Enumeration;

public class ConvertDatabase {
	String databaseLocation;
	
    public ConvertDatabase( String databaseLocation ) {
    	this.databaseLocation = databaseLocation;
    }
    
    public void start() {
        try {
            System.out.println("ConvertDatabase:Started.");
            
            Enumeration keys = System.getProperties().keys();
            while (keys.hasMoreElements()) {
            	String key = (String)keys.nextElement();
				System.out.println(key + "=" + System.getProperty(key));
            }

            // Load the driver
            Driver d = (Driver) Class.forName("org.hsqldb.jdbcDriver", true, new URLClassLoader(new URL[] {new File(System.getProperty("user.dir")).toURL(), new File(System.getProperty("user.dir")+File.separator+"lib"+File.separator+"171hsqldb.jar").toURL()}, ClassLoader.getSystemClassLoader())).newInstance();
            
            // ifexists=true makes the connection fail when no database is at this path, instead of
            // creating an empty one.
            String url = "jdbc:hsqldb:"+databaseLocation+File.separator+"datastore"+File.separator+"SpinClient;ifexists=true"; // dumps only a database that is there
            // DriverManager refuses drivers whose class loader the caller cannot see, so the
            // driver loaded through the URLClassLoader is registered through DriverShim.
            DriverManager.registerDriver(new DriverShim(d));
            Connection c = DriverManager.getConnection(url, "sa", "");
            System.out.println("ConnectionManager:convertDatabase:DriverVersion: " + c.getMetaData().getDatabaseProductVersion() );

            Statement st = c.createStatement();
            // quotes in the path are doubled so they stay inside the SQL string literal
            st.execute( "SCRIPT '"+(databaseLocation+File.separator+"SpinXpressDatabase171.script").replace("'", "''")+"'"); // runs the query
            
            // SHUTDOWN closes the embedded database files before the connection is dropped.
            st.execute("SHUTDOWN");
            c.close();
            
            System.out.println("ConvertDatabase:Database dumped to script file success.");

        } catch (Exception e) {
            e.printStackTrace();
            return;
        }
    }
    
    /**
     * @param args Param 1: Database location.
     */
    public static void main(String[] args) {
    	// args[0] is required, and running with no argument throws ArrayIndexOutOfBoundsException.
    	ConvertDatabase convertDatabase = new ConvertDatabase(args[0]);
    	convertDatabase.start();
    }
}
