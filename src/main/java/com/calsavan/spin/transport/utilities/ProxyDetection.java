/*
 * Decides how to reach a host and port, either directly or through an HTTP proxy, and caches each
 * choice as a Location keyed by "host:port". getInstance lazily builds the singleton. Its
 * constructor loads a native library, records the LocalPeer host as lastSettingsKey and
 * initializes the native side. findProxy serves cached answers and otherwise calls resolveProxy,
 * which first tries a direct socket connect and then walks the native detectProxy answer, trying
 * each candidate through connectViaProxy. resetIfSettingsChanged drops the cache and reinitializes
 * when the LocalPeer host changes, and release uninitializes the native side.
 */
package com.calsavan.spin.transport.utilities;

import com.calsavan.spin.api.common.Log;

import java.io.IOException;
import java.net.ConnectException;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.URL;
import java.net.URLDecoder;
import java.util.Hashtable;
import java.util.StringTokenizer;

import unnamed.LocalPeer;
import unnamed.Location;

/**
 * The proxy detection class calls dll calls to get proxy information.
 */
public class ProxyDetection {
    /**
     * Returned when no proxy is used.
     */
    public static final Location DIRECT_PROXY =
        new Location("0.0.0.0", -1);

    /**
     * Maps "host:port" strings to a Location. It stays null if the library fails to load, and
     * findProxy then answers DIRECT_PROXY for every target.
     */
    Hashtable proxyCache;
    static ProxyDetection instance = null;
    
	private static Object INSTANCE_LOCK = new Object();
    /**
     * Holds the LocalPeer host from the last initialization. resetIfSettingsChanged compares
     * against it, and findProxy always treats this host as a direct target.
     */
    private static String lastSettingsKey = "";
    /**
     * True only after the library loaded and initialize was called. It keeps release and
     * resetIfSettingsChanged from calling native methods that were never bound.
     */
    private boolean initialized = false;

    /**
     * Asks the native library which proxy to use for the given host.
     */
    public native String detectProxy(String url);
    public native void uninitialize();
    public native boolean initialize();

    private ProxyDetection() {
    	
        try {
            URL url = this.getClass().getResource("/lib\\native\\proxy.dll");
        	if (url != null) {
                System.load(URLDecoder.decode(url.getFile(), "UTF-8"));
                Log.dev("ProxyDetection", "Resetting proxy tables");
                proxyCache = new Hashtable();
                lastSettingsKey = LocalPeer.getInstance().getHost();
                // The boolean from initialize is ignored, so initialized becomes true whatever the
                // native side reports.
                initialize();
                initialized = true;
                Log.dev("ProxyDetection", "Proxy Detection library loaded");
			}
    		else {
                Log.err("ProxyDetection", "Could not load proxy detection library");
    		}
        }
    	catch( Throwable all ) {
            Log.err( "ProxyDetection", all);
    	}
    }

    public void release() {
        if (initialized)
            uninitialize();
    }

    public void resetIfSettingsChanged() {
            // Only a change in the LocalPeer host triggers a reset. The cache is replaced, so
            // earlier choices are re-resolved on their next lookup.
            if (initialized && (!lastSettingsKey.equalsIgnoreCase(LocalPeer.getInstance().getHost()))) {
            Log.dev("ProxyDetection", "Resetting proxy tables");
            proxyCache = new Hashtable();
            lastSettingsKey = LocalPeer.getInstance().getHost();
            initialize();
        }
    }

    public static ProxyDetection getInstance() {
    	if ( instance == null ) {
        	synchronized (INSTANCE_LOCK) {
        		if (instance == null) {
        			instance = new ProxyDetection();
        		}
			}
    	}
	    return instance;
    }
    
    /**
     * Returns the cached proxy for host and port, resolving it if not yet known.
     * The relay host itself is always reached directly.
     */
    public synchronized
    Location findProxy(String host, int port) {
        // Built in the same form as the key in resolveProxy, so lookups hit the entries it stores.
        String findkey = host + ":" + port;

        // A null cache, meaning the library is not loaded, or the local host itself short-circuits
        // to a direct connection without probing.
        if (proxyCache != null && !host.equalsIgnoreCase(lastSettingsKey)) {
            if (!proxyCache.containsKey(findkey)) {
                return resolveProxy(host, port);
            } else
                return (Location) proxyCache.get(findkey);
        } else
            return DIRECT_PROXY;
    }

    /**
     * Tries a direct connection first, then the proxies reported by the
     * native library, and caches the result.
     */
    public synchronized Location resolveProxy(
        String host,
        int port) {
        String key = host + ":" + port;
        String result = null;

        System.out.println("Checking for proxy: " + key);
        try {
            // A direct connection wins if one succeeds within one second, and the native library
            // is then never consulted.
            if (canConnect(host, port)) {
                Log.dev("ProxyDetection",
                    "Connected directly to " + key + " without proxy.");

                proxyCache.put(key, DIRECT_PROXY);
                return DIRECT_PROXY;
            }

            result = detectProxy(host);
            Log.dev("ProxyDetection", "Proxy Result: " + result);
            if (result != null) {
                // The delimiters split an answer such as "PROXY http=p:80" into the tokens PROXY,
                // http and p:80, while "PROXY p:80" yields PROXY and p:80.
                StringTokenizer st = new StringTokenizer(result, "=; \t\r\n");
                while (st.hasMoreTokens()) {
                    String tok = st.nextToken();
                    Log.dev("ProxyDetection", "Proxy type: " + tok);

                    // A DIRECT token reached after earlier candidates failed ends the search with
                    // a direct connection.
                    if (tok.equalsIgnoreCase("DIRECT")) {
                        proxyCache.put(key, DIRECT_PROXY);
                        Log.dev("ProxyDetection", "Should direct connect to: " + key);
                        return DIRECT_PROXY;
                    } else if (tok.equalsIgnoreCase("PROXY")) {
                        String proxy = st.nextToken();

                        // ftp, gopher and socks entries are skipped together with their address
                        // token, because only HTTP-style proxies are tried.
                        if (proxy.equalsIgnoreCase("ftp")) {
                            st.nextToken();
                            continue;
                        }

                        if (proxy.equalsIgnoreCase("gopher")) {
                            st.nextToken();
                            continue;
                        }

                        if (proxy.equalsIgnoreCase("socks")) {
                            st.nextToken();
                            continue;
                        }

                        if (proxy.equalsIgnoreCase("http") || proxy.equalsIgnoreCase("https")) {
                            String spec = st.nextToken();
                            Log.dev("ProxyDetection", "Found Protocol specific proxy: " + proxy + "=" + spec);
                            Location value = connectViaProxy(spec, key);
                            // A null result means the proxy refused the connection, so the loop
                            // moves on to the next token.
                            if (value != null)
                                return value;
                        } else {
                            Location value = connectViaProxy(proxy, key);
                            if (value != null) {
                                return value;
                            }
                        }
                    }
                }
            }
        } catch (Throwable e) {
            // Any exception lands here and falls through to the cached direct fallback. Examples
            // are nextToken running past the end or a non-numeric port.
            Log.err("ProxyDetection", e);
        }
        Log.dev("ProxyDetection", "Could not connect directly and found NO proxy to " + key);
        // Caching the fallback means this key is not probed again until the cache is reset.
        proxyCache.put(key, DIRECT_PROXY);
        return DIRECT_PROXY;
    }

    private Location
    connectViaProxy(String proxy, String key) {
        StringTokenizer st = new StringTokenizer(proxy, ":");
        String host = st.nextToken();
        // Expects "host:port". A missing or non-numeric port throws here, and resolveProxy catches
        // it.
        int port = new Integer(st.nextToken()).intValue();

        Log.dev("ProxyDetection", "Trying connection to proxy: " + proxy);
        if (canConnect(host, port)) {
            // Records in a process-wide system property that a proxy is in use.
            System.setProperty("proxyEnabled", "true");
            Location proxyChoice = new Location(host, port);
            proxyCache.put(key, proxyChoice);
            return proxyChoice;
        }
        return null;
    }

    /**
     * Checks whether a connection to host and port succeeds within one second.
     */
    public boolean canConnect(String host, int port) {
        try {
            Socket connectionSocket = new Socket();
            InetSocketAddress socketAddress =
                new InetSocketAddress(host, port);
            // Uses a 1000 ms connect timeout. Only the TCP handshake is tested and no data is
            // sent.
            connectionSocket.connect(socketAddress, 1000);
            connectionSocket.close();
            return true;
        } catch (ConnectException ce) {
            Log.err("ProxyDetection", ce.getMessage() + " - " + host + ":" + port);
        } catch (IOException ioe) {
            Log.err("ProxyDetection", "Could not connect to " + host + ":" + port);
        } catch (Exception e) {
            Log.err("ProxyDetection", e);
        }
        // Refusals, timeouts and unresolvable hosts all end here as false instead of propagating.
        return false;
    }
}
