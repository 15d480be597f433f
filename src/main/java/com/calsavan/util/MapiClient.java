package com.calsavan.util;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;

import java.net.URL;
import java.net.URLDecoder;

/**
 * Mapi Client
 *
 */
public class MapiClient {
	/**
	 * Mapi Client Singleton.
	 */
	private static MapiClient instance = new MapiClient();

	/**
	 * Load library status.
	 */
	private boolean libLoaded = false;

	/**
	 * Load library.
	 */
	private MapiClient() {
		// Load library
		try {
			// When the property is set, the library is never loaded, so send always returns false
			// for this process.
			if (!TDProperties.getInstance().getBooleanProperty(
					"spin.smtp.mapi.disabled")) {
				// Load from native directory
				URL libFileURL = this.getClass().getResource(
						"/lib\\native\\MapiClient.dll");

				if (libFileURL != null) {
					// URL.getFile is percent-encoded, for example %20 for a space. It must be
					// decoded into a plain path before System.load can use it.
					String libLocation = URLDecoder.decode(libFileURL
					        .getFile(), "UTF-8");
					System.load(libLocation);
					libLoaded = true;
					Log.dev("MAPIClient", "MapiClient library loaded");
				}
				else {
					Log.err("MAPIClient", "Could not load MapiClient library");
				}
			}
		} catch (Throwable t) {
			Log.err("MAPIClient", t.getMessage());
		}
	}

	/**
	 * Get Mapi Client.
	 * 
	 * @return Mapi client
	 */
	public static MapiClient getInstance() {
		return instance;
	}

	/**
	 * Send Mail
	 * 
	 * @param recipients
	 *            Recipient E-mail separated by ;
	 * @param ReportBody
	 *            Report As Attachment
	 * @param link
	 *            The String representation of the report.
	 * @return True/Success, False/Failure
	 */
	public boolean send(String recipients, String ReportBody, String link) {
		boolean success = false;

		// The property is checked again on every call, so disabling it at runtime stops sending
		// even after the library has loaded.
		if (libLoaded
				&& !TDProperties.getInstance().getBooleanProperty(
						"spin.smtp.mapi.disabled")) {
			// A value such as ";;" splits into an empty array and is not sent.
			if (recipients != null && recipients.length() > 0
					&& recipients.split(";").length > 0) {
				success = sendMail(recipients.split(";"), ReportBody, link);
			}
		}
		return success;
	}

	/**
	 * Send a Mapi Email.
	 * 
	 * @param To
	 *            E-mails to
	 * @param ReportBody
	 *            Body.
	 * @param Link
	 *            To Page.
	 * @return true for success
	 */
	public native boolean sendMail(String[] To, String ReportBody, String Link);
	
	/**
	 * To see if Spin is the default MAPI message system
	 * 
	 * @return true if Spin is the default MAPI message system, false otherwise
	 */
	public native boolean isSpinMAPIDefault();
	
	/**
	 * To get a list of the MAPI message services available on the system
	 * 
	 * @return a list of the MAPI message services available on the system,
	 * or null if there is none.
	 */
	public native String [] getMAPIChoices();
	
	/**
	 * To change the MAPI message service
	 * 
	 * @param serviceName the name of the MAPI message service
	 * @return true if successful, false otherwise
	 */
	public native boolean useMAPIService(String serviceName);
	/**
	 * Get Addresses.
	 * 
	 * @return list of addresses
	 */
    public native String [] WABgetAddresses();

}
