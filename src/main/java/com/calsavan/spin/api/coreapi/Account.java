package com.calsavan.spin.api.coreapi;

import HTTPClient.HTTPResponse;
import HTTPClient.NVPair;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;

import unnamed.AccountManager;
import unnamed.DirectoryConnection;
import unnamed.PersonManager;
import unnamed.Location;

/**
 * Holds the account of the user logged in when the first instance is built; localUser is static
 * and only the constructor sets it, so later logins do not change it.
 */
public class Account { // access data for currently logged in user
	private static Account instance = null;
	private static Object instanceLock = new Object();
	private static final TDProperties properties = TDProperties.getInstance(); 
	public static final int OK = 0;
	public static final int ERROR = -1;
	public static final int WRONG_PASSWORD = -2;
	public static final int DUPLICATE_EMAIL = -3;

	private static com.calsavan.spin.account.Account localUser;

	private Account() {
		localUser = AccountManager.getInstance().getAccount();
		// The constructor throws when nobody is logged in, so getInstance throws and leaves
		// instance null, and a later call tries again.
		if (localUser == null) throw new RuntimeException("Nobody logged in");
	}
	
	public static Account getInstance() {
		// The null check is repeated inside the lock so that threads racing here build only one
		// Account.
		if (instance == null) {
			synchronized(instanceLock) {
				if (instance == null) instance = new Account();
			}
		}
		return instance;
	}

	/**
	 * Used to change the password on the local user account
	 * @param oldPassword supplys the current password for the account 
	 * @param newPassword supplys the new password for the account 
	 * @return one of the int constants defined in Account, or the directory's
	 * result code for other errors
	 */
	public int changePassword(String oldPassword, String newPassword) { 
		try {
			Location dirUrl = properties.getLocationProperty("spin.directory");
			DirectoryConnection dirCon = new DirectoryConnection(dirUrl, true);
			
			NVPair headers[] = {new NVPair("method", String.valueOf(6)),new NVPair("Connection", "close")}; 
			NVPair data[] = {new NVPair("accountid", localUser.getPersonId()),new NVPair("oldPassword", oldPassword),new NVPair("newPassword", newPassword)};
			HTTPResponse resp = dirCon.Post("/servlet/DirectoryServiceServlet", data, headers);
			// The directory reports its outcome in this header, not in the HTTP status line.
			int directoryResponse = resp.getHeaderAsInt("SpinDirectoryResult");
			dirCon.disconnect();
			if (directoryResponse == 200) {
				String hashString = resp.getHeader("hash");
				// On success the locally stored hash is replaced with the one the directory sends
				// back, and AccountManager gets the new plain password.
				localUser.setPasswordHash(hashString);
				AccountManager.getInstance().setPassword(newPassword);
				return OK;
			} else if (directoryResponse == 450) {
				Log.err("Account:changePassword", "ERROR: " + resp.getHeader("message"));
				return WRONG_PASSWORD;
			} else {
				Log.err("Account:changePassword", "ERROR: " + resp.getHeader("message"));
				// Any other directory code is returned unchanged, so callers can see values
				// besides the constants above.
				return directoryResponse;
			}
	
		} catch (Throwable ex) {
			Log.err("Account:changePassword", ex);
			return ERROR;
		}
	}


	/**
	 * Used to change the email address on the local user account
	 * @param password supplies the current password for the account 
	 * @param email supplys the new email address for the account 
	 * @return one of the int constants defined in Account.
	 */
	public int changeEmail(String password, String email) { 
		// A null or empty password means nothing changes: it returns OK without contacting the
		// directory, even if email is set.
		if (password == null || password.length() <= 0) return OK; //nothing to update
		
		String oldPass = localUser.getPasswordHash();
		// The password is checked against the stored hash before any request, so a wrong password
		// never reaches the directory.
		if ( ! oldPass.equalsIgnoreCase(com.calsavan.spin.account.Account.hashString(password)) ) return WRONG_PASSWORD;

		try {

			Location dirUrl = properties.getLocationProperty("spin.directory");
			DirectoryConnection dirCon = new DirectoryConnection(dirUrl, true);
			
			NVPair headers[] = {new NVPair("method", String.valueOf(7)),new NVPair("Connection", "close")}; 
			NVPair data[] = {new NVPair("accountid", localUser.getPersonId()),new NVPair("password", password),new NVPair("email", email)};
			HTTPResponse resp = dirCon.Post("/servlet/DirectoryServiceServlet", data, headers);
			int directoryResponse = resp.getHeaderAsInt("SpinDirectoryResult");
			dirCon.disconnect();
			if (directoryResponse == 200) {
				Log.dev("Account:changeEmail", "Email updated to " + email);
				localUser.setEmail(email);
				// Both the account record and the matching Person entry are updated, so the two
				// hold the same address.
				PersonManager.getInstance().getPerson(localUser.getAccountId()).setEmail(email);
				return OK;
			} else if (directoryResponse == 450) {
				Log.err("Account:changeEmail", "ERROR: " + resp.getHeader("message"));
				return WRONG_PASSWORD;
			} else if (directoryResponse == 460) {
				Log.err("Account:changeEmail", "ERROR: " + resp.getHeader("message"));
				return DUPLICATE_EMAIL;
			} else {
				Log.err("Account:changeEmail", "ERROR: " + resp.getHeader("message"));
				return ERROR;
			}
				
			

		} catch (Throwable ex) {
			Log.err("Account:changeEmail", ex);
			return ERROR;
		}
	}

	/**
	 * Used to turn off auto-login for the currently logged in user account, so the
	 * user will have to log in each time the Spin application is opened.
	 */
	public boolean turnOffAutoLogin () {
		try {
			// An empty stored password is what passwordSaved() reports as no saved password.
			localUser.setPassword("");
			return true;
		} catch (Exception ex) {
			return false;		
		}
		
	}

	/**
	 * Can be used to check if a string matches the password for the user account
	 */
	public boolean validatePassword(String password) {
		return localUser.getPasswordHash().equalsIgnoreCase(com.calsavan.spin.account.Account.hashString(password));
	}
	
	public boolean passwordSaved() {
		return localUser.getPassword().length() > 0;
	}
	
	public String getPassword() {
		return localUser.getLoginPassword();
	}


	
}
