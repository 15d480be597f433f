/*
 * Wraps one DirectoryConnection, built from a host, a port and an SSL flag, and hands every Get,
 * Post and Put overload to it unchanged, returning its HTTPResponse. All requests share that
 * single connection. finish disconnects it, so it belongs after the last request.
 */
package com.calsavan.spin.api.common;

import HTTPClient.HTTPResponse;
import HTTPClient.HttpOutputStream;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import java.io.IOException;
import java.net.NoRouteToHostException;

import unnamed.DirectoryConnection;
import unnamed.Location;

public class SHttpConnection {
	/**
	 * Assigned once in the constructor and never replaced. Every request method and finish use
	 * this same object.
	 */
	DirectoryConnection connection;
		
    public SHttpConnection(String hostname, int port, boolean isSSL) throws IOException, NoRouteToHostException {
    	super();    	
    	// Host and port are combined into a Location, which is then passed with the SSL flag to
    	// the DirectoryConnection constructor.
    	Location location = new Location(hostname, port);
		connection = new DirectoryConnection(location, isSSL);
    }
      
    
    /**
     * Only disconnects the wrapped connection. The field keeps its reference, so any later call
     * still reaches that same disconnected object.
     */
    public void finish() {
    	connection.disconnect();    	 
    }
    
    /**
     * The Get overloads differ only in how the query is supplied: none, form-data NVPairs, or a
     * raw query string, each optionally with extra header pairs.
     */
    public HTTPResponse Get(String file) throws ModuleException, IOException {
    	return connection.Get(file);
    }
    
    public HTTPResponse Get(String file, NVPair[] formData) throws ModuleException, IOException {
    	return connection.Get(file,formData);
    }

    public HTTPResponse Get(String file, NVPair[] formData, NVPair[] headers) throws ModuleException, IOException {
    	return connection.Get(file,formData,headers);
    }
    public HTTPResponse Get(String file, String query) throws ModuleException, IOException {
    	return connection.Get(file,query);
    }   
    public HTTPResponse Get(String file, String query, NVPair[] headers) throws ModuleException, IOException {
    	return connection.Get(file,query,headers);
    }
    /**
     * The Post overloads take the body as form data, a String, a byte array or an
     * HttpOutputStream, each with an optional header array.
     */
    public HTTPResponse Post(String file) throws ModuleException, IOException {
    	return connection.Post(file);
    }
    public HTTPResponse Post(String file, NVPair[] formData) throws ModuleException, IOException {
    	return connection.Post(file,formData);
    }
    public HTTPResponse Post(String file, NVPair[] formData, NVPair[] headers) throws ModuleException, IOException {
    	return connection.Post(file,formData,headers);
    }
    public HTTPResponse Post(String file, String data) throws ModuleException, IOException {
    	return connection.Post(file,data);
    }
    public HTTPResponse Post(String file, String data, NVPair[] headers) throws ModuleException, IOException {
    	return connection.Post(file,data,headers);
    }
    public HTTPResponse Post(String file, byte[] data) throws ModuleException, IOException {
    	return connection.Post(file,data);
    }
    public HTTPResponse Post(String file, byte[] data, NVPair[] headers) throws ModuleException, IOException {
    	return connection.Post(file,data,headers);
    }
    /**
     * In the stream variants the caller writes the body into the stream after this call.
     * SmtpMail.run fills the stream and closes it only after Post has returned.
     */
    public HTTPResponse Post(String file, HttpOutputStream stream) throws ModuleException, IOException {
    	return connection.Post(file,stream);
    }
    public HTTPResponse Post(String file, HttpOutputStream stream, NVPair[] headers) throws ModuleException, IOException {
    	return connection.Post(file,stream,headers);
    }
    /**
     * Put offers the String, byte-array and stream body forms of Post, but has no form-data
     * overloads.
     */
    public HTTPResponse Put(String file, String data) throws ModuleException, IOException {
    	return connection.Put(file,data);
    }
    public HTTPResponse Put(String file, String data, NVPair[] headers) throws ModuleException, IOException {
    	return connection.Put(file,data,headers);
    }
    public HTTPResponse Put(String file, byte[] data) throws ModuleException, IOException {
    	return connection.Put(file,data);
    }    
    public HTTPResponse Put(String file, byte[] data, NVPair[] headers) throws ModuleException, IOException {
    	return connection.Put(file, data, headers);
    }
    public HTTPResponse Put(String file, HttpOutputStream stream) throws ModuleException, IOException {
    	return connection.Put(file,stream);
    }     
    public HTTPResponse Put(String file, HttpOutputStream stream, NVPair[] headers) throws ModuleException, IOException {
    	return connection.Put(file,stream,headers);
    }    
}
