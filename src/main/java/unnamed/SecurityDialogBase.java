package unnamed;

import HTTPClient.HTTPResponse;
import HTTPClient.ModuleException;
import HTTPClient.NVPair;

import com.calsavan.spin.account.Account;
import com.calsavan.spin.api.common.Brand;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.common.TDProperties;
import com.calsavan.spin.api.coreapi.SecurityDialogResponse;
import com.calsavan.util.Mail;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Main controller class for the Security dialog.  Contains all the UI-agnostic
 * logic for authenticating existing users or creating new accounts.
 */
public abstract class SecurityDialogBase {

	/**
	 * Shared by all instances. currentAccount is the logged-in account handed to waitForAccount
	 * callers. candidateAccount is the one loaded from stored data, against which login and
	 * resetPassword work.
	 */
	private static Account currentAccount;
	private static Account candidateAccount;
	
	/**
	 * Monitor for waitForAccount. Every path that sets currentAccount must call notifyAll on it
	 * afterwards, or waiting threads stay blocked.
	 */
	private static final Object accountLock = new Object();
	private static final TDProperties properties = TDProperties.getInstance();
	
	/**
	 * Blocks until a current account has been established, or the start-up
	 * is stopped (SecurityController.shutdown).
	 * 
	 * @return The current account, null when stopped before a login.
	 */
	static Account waitForAccount() {

		synchronized(accountLock) {
			try {
				// The loop re-checks after spurious wakeups. It also exits once
				// SecurityController.stopped is set, but a waiter only sees that after
				// notifyWaiters wakes it.
				while(currentAccount == null && !SecurityController.stopped) {
					accountLock.wait();
				}
			} catch(InterruptedException ie) {
			    // no action required
			}
		}
		
		// An interrupt ends the wait early, so null can come back even when no stop was requested.
		return currentAccount;
	}
	
	/**
	 * Wakes up any threads that are waiting for a new account to be established.
	 */
	static void notifyWaiters() {
		synchronized(accountLock) {
			accountLock.notifyAll();
		}
	}
	
	/**
	 * Tests if any accounts exist preventing the creation of a new one.
	 * 
	 * @return true if at least one account already exists
	 */
	protected static boolean tryLoadAccount() {
	    // Returns true whenever an email is stored. If the stored password is empty, the account
	    // stays a candidate only and a login is still required.
	    if (AccountData.hasStoredEmail()) {
	        candidateAccount = new Account();
	        if (candidateAccount.getPassword().length() > 0) {
	            // The default key is set before currentAccount is published, so no woken waiter
	            // runs ahead of it.
	            SymmetricEncryptionEngine.setDefaultKey(candidateAccount.getPassword());
	            currentAccount = candidateAccount;
	            synchronized(accountLock) {
	                accountLock.notifyAll();
	            }
	        }
	        return true;
	    } else {
	        return false;
	    }
	}
	
	/**
	 * Tests if an account has been loaded yet.
	 * 
	 * @return true if no account has been loaded
	 */
	protected static boolean isAccountAbsent() {
	    if (currentAccount != null) {
	        return false;
	    }
	    return true;
	}
	
	/**
	 * Get the email string for the pending (home) account, if there is one.
	 * 
	 * @return String email of pending account; null if none
	 */
	protected String getPendingEmail() {
		String res = null;
		if (candidateAccount != null)
			res = candidateAccount.getEmail();
		return res;
	}
	
	/**
	 * Gets the client name (email address)
	 * 
	 * @return String client name/email
	 */
	protected String getClientName() {
		return AccountData.getStoredEmail( );
	}
	
	/**
	 * Gets the stored client directory authentication token
	 * 
	 * @return String authentication token
	 */
	protected String getClientToken() {
		return AccountData.getStoredPassword( );
	}
	
	/** 
	 * MANDATORY
	 * Used for hosted accounts only, creates a user account and authenticates it with 
	 * the Directory server
	 * 
	 * @param userId the email to establish as the user name
	 * @param password the password associated with the user name
	 * @param useEncryption if true use encrypted password for this account
	 * @return SecurityDialogResponse the result with message
	 */
	protected SecurityDialogResponse validateHostedAccount(String userId, String password, boolean useEncryption) {
		try {
			String personId = AccountData.getStoredPersonId( );
			DirectoryConnection connection = new DirectoryConnection(properties.getLocationProperty("spin.directory"), true);
			// The "method" header selects the directory operation. This class sends 15 here, 0 for
			// key generation, 460 for the duplicate check, 5 for password reset and 10 for account
			// creation.
			NVPair[] headers = new NVPair[] { new NVPair("method", String.valueOf(15)), new NVPair("Connection", "close") };
			// The email is sent lowercased. The server's own casing is read back below.
			NVPair[] postData = new NVPair[] {new NVPair("email", userId.toLowerCase()), new NVPair("password", password), new NVPair("id", personId)};
			
			System.out.println("Checking login");
			HTTPResponse response = connection.Post("/servlet/DirectoryServiceServlet", postData, headers);
			int rc = response.getHeaderAsInt("SpinDirectoryResult");
			connection.disconnect();
			
			// rc is the SpinDirectoryResult header, not the HTTP status. 200 means success and 400
			// means a failure with an optional message.
			if(rc == 200)  {
			    Log.dev("SecurityDialog:validateHostedAccount", "Client authenticated: " + userId);
				// Read the partner code and save as user setting
				String partnerCode;
				try {
					partnerCode = response.getHeader("partnerid");
					System.out.println("GOT PARTNER ID: " + partnerCode);
					// A missing or empty partner id defaults to "1".
					if (partnerCode == null || partnerCode.length() <= 0) {
						// no partner code - give default
						partnerCode = "1";
					}
					// store the partner code
					TDProperties.getInstance().updateUserProperty("partnerid", partnerCode);
					
					// re-store the email name, in case it's upper/mixed case
					String serverEmail = response.getHeader("email");
					if (serverEmail != null && serverEmail.length() > 0) {
					    Log.dev("SecurityDialog:validateHostedAccount", "Updating Email to: " + serverEmail + "From: " + userId);
						// The server's casing replaces what the user typed for the stored Account.
						userId = serverEmail;
					}
					
					String realName = response.getHeader("realname");
					String userName = response.getHeader("username");
					String thumbnailType = response.getHeader("thumbnailType");
					String accountId = response.getHeader("accountid");
					// The response body is read as the thumbnail. If reading fails it is null, and
					// the account is still created.
					byte[] thumbnail = readThumbnail(response);
					currentAccount = new Account(accountId, userId, password, useEncryption, userName, realName, thumbnailType, thumbnail);
					synchronized(accountLock) {
						accountLock.notifyAll();
					}
					// Throughout this class, 100 marks success and -100 marks failure in
					// SecurityDialogResponse.
					return new SecurityDialogResponse(100, "Account successfully logged in.");
				} catch (Exception e) {
				    Log.err("SecurityDialog", e);
					return new SecurityDialogResponse(-100, "Error logging into account: " + (e.getLocalizedMessage()));
				}
			} else if(rc == 400) {
				String serverMessage = response.getHeader("message");
				System.out.println("Problems checking account: " + serverMessage);
				if (serverMessage != null && serverMessage.length() > 0) {
					return new SecurityDialogResponse(-100, "Error: " + serverMessage);
				} else {
					return new SecurityDialogResponse(-100, Brand.getName() + " authentication failure...please validate account information.");	
				}
			} else {
				// Any code other than 200 or 400 is reported with its number.
				return new SecurityDialogResponse(-100, "Unknown Response: " + rc);
			}
		} catch (IOException e1) {
		    Log.err("SecurityDialog", e1);
			return new SecurityDialogResponse(-100, "Could not connect to " + Brand.getName() + " server, check network connection or try again later.");
		} catch (ModuleException e2) {
		    Log.err("SecurityDialog", e2);
			return new SecurityDialogResponse(-100, "Unknown Error: " + e2.getMessage());
		}
	}
	
	private byte[] readThumbnail(HTTPResponse response) {
        byte[] bytes = null;
        try {
            InputStream input = response.getInputStream();
            ByteArrayOutputStream output = new ByteArrayOutputStream();
            // The body is copied in chunks of at most 1024 bytes, so a 2500-byte body needs at
            // least three reads, for example 1024, 1024 and 452.
            byte[] buffer = new byte[1024];
            int bytesRead;
            while((bytesRead=input.read(buffer))!=-1) {
                output.write(buffer,0,bytesRead);
            }
            bytes = output.toByteArray();
        } catch(Exception e) {
            Log.err("SecurityDialog:getThumbnail", "Problems getting thumbnail: " + e.getMessage() );
        }
        return bytes;
    }

    /** 
	 * MANDATORY
	 * login a regular user
	 * 
	 * @param username the user name
	 * @param password the password associated with the user name
	 * @param useEncryption true if password should be encrypted when used in strem ops
	 * @return login response
	 */
	protected SecurityDialogResponse login(String username, String password, boolean useEncryption) {
		
		// This check is local only, with no directory call. The username must equal
		// candidateAccount's email ignoring case, and the password's hash must match the stored
		// hash ignoring case.
		if(candidateAccount != null) {
		    String userHash = Account.hashString(password);
		    if(candidateAccount.getEmail().equalsIgnoreCase(username)) {
		        if(userHash.equalsIgnoreCase(candidateAccount.getPasswordHash())) {
		            try {
		                // The Account constructor can still reject with WrongPasswordException or
		                // AccountNotFoundException after the hash matched.
		                currentAccount = new Account(username, password, useEncryption);
		    	        synchronized(accountLock) {
		    	            accountLock.notifyAll();
		    	        }
		    	        return new SecurityDialogResponse(100, "Successful Login");
		            } catch(WrongPasswordException wpe) {
		                Log.err("SecurityDialog", wpe);
		                return new SecurityDialogResponse(-100, "Wrong Password");
		            } catch(AccountNotFoundException anfe) {
		                Log.err("SecurityDialog", anfe);
		                return new SecurityDialogResponse(-100, "Account Not Found");
		            }
		        } else {
		            return new SecurityDialogResponse(-100, "Incorrect Password.");
		        }
		    } else {
		        return new SecurityDialogResponse(-100, "Incorrect Username.");
		    }
		} else {
		    return new SecurityDialogResponse(-100, "No account found.");
		}
	}
	
	/** 
	 * MANDATORY
	 * generate an activation key to be sent via email - will be later used to create an account
	 * 
	 * @param userId the user name or id
	 * @param userInfo the associated user info data
	 * @return SecurityDialogResponse the result with message
	 */
	protected SecurityDialogResponse generateKey(String userId, String userInfo) {
		// Malformed emails are rejected before any network call.
		if(Mail.isValidEmail(userId)) {
			try {
				int rc;
				Location directoryServer = properties.getLocationProperty("spin.directory");
				DirectoryConnection connection = new DirectoryConnection(directoryServer, true);
				NVPair[] headers = new NVPair[] { new NVPair("method", String.valueOf(0)), new NVPair("Connection", "close") };
				// userInfo travels in the "password" field.
				NVPair[] postData = new NVPair[] {new NVPair("email", userId.toLowerCase()), new NVPair("password", userInfo)};
				HTTPResponse response = connection.Post("/servlet/DirectoryServiceServlet", postData, headers);
				rc = response.getHeaderAsInt("SpinDirectoryResult");
				connection.disconnect();
				if(rc == 200) {
					return new SecurityDialogResponse(100, Brand.getName() + " key generation successfull, check your email.");
				} else if(rc == 400) {
					String serverMessage = response.getHeader("message");
					if (serverMessage != null && serverMessage.length() > 0) {
						return new SecurityDialogResponse(-100, "Error: " + serverMessage);
					} else {
						return new SecurityDialogResponse(-100, Brand.getName() + " key generation failure, please contact Examplesoft support.");
					}				
				} else {
					return new SecurityDialogResponse(-100, "Unknown Response: " + rc);
				}
			} catch (Throwable t) {
			    Log.err("SecurityDialog:generateKey",t);
				return new SecurityDialogResponse(-100, "Could not complete connection to Directory " + t.getMessage());
			}
		} else {
		    Log.err("SecurityDialog:generateKey", "Malformed email address");
			return new SecurityDialogResponse(-100, "Malformed email address");
		}
	}

	/** 
	 * Asks the Directory server whether the email is already taken.
	 * 
	 * @return true if provided email is taken.
	 */
	protected boolean isDuplicateEmail(String email) {
		try {
			Location directoryServer = properties.getLocationProperty("spin.directory");
			DirectoryConnection connection = new DirectoryConnection(directoryServer, true);
			NVPair[] headers = new NVPair[] { new NVPair("method", String.valueOf(460)), new NVPair("Connection", "close") };
			NVPair[] postData = new NVPair[] {new NVPair("email", email.toLowerCase())};
			HTTPResponse response = connection.Post("/servlet/DirectoryServiceServlet", postData, headers);
			int rc = response.getHeaderAsInt("SpinDirectoryResult");
			connection.disconnect();
			
			// any result other than 200 counts as a duplicate
			if (rc != 200) {
				return true;
			}
		} catch (Throwable t) {
		    Log.err("SecurityDialog:isDuplicateEmail",t);
		}
		return false;
	}
	
	/** 
	 * MANDATORY
	 * resets the current user's password with a new temp one and sends email
	 * sets a local variable to new password hash 
	 * @return boolean success flag
	 */
	protected boolean resetPassword() {
		if (candidateAccount != null) {
			try {
				int rc;
				Location directoryServer = properties.getLocationProperty("spin.directory");
				DirectoryConnection connection = new DirectoryConnection(directoryServer, true);
				NVPair[] headers = new NVPair[] { new NVPair("method", 
						String.valueOf(5)), new NVPair("Connection", "close") };
				// The reset targets candidateAccount's id. With no candidate, this method returns
				// false without contacting the server.
				NVPair[] postData = new NVPair[] {new NVPair("accountid", candidateAccount.getAccountId())};
				HTTPResponse response = connection.Post("/servlet/DirectoryServiceServlet", postData, headers);
				rc = response.getHeaderAsInt("SpinDirectoryResult");
				connection.disconnect();
				if(rc == 200) {
					// Storing the returned hash makes login compare against the new password from
					// now on.
					candidateAccount.setPasswordHash(response.getHeader("hash"));
					return true;
				} else {
					Log.err("SecurityDialog:resetPassword()","ERROR: " + response.getHeader("message"));
				}
			} catch (Throwable t) {
			    Log.err("SecurityDialog:generateKey",t);
			}
		}

		return false;
	}

	/**
	 * Creates an account on the directory server.
	 * 
	 * @param email The email the created account uses.
	 * @param password The password the created account uses.
	 * @param activationKey The activation key for the account.
	 * @param useEncryption Determines if encryption is required.
	 * @param computerName The human readable name of this machine
	 * @param bandwidth The approximate upstream bandwidth of this machine
	 * @return A SecurityDialogResponse
	 */
	protected SecurityDialogResponse createAccount(String email, String password, String activationKey, boolean useEncryption, String computerName, int bandwidth) {
		try {
			Location directoryServer = properties.getLocationProperty("spin.directory");
			DirectoryConnection connection = new DirectoryConnection(directoryServer, true);
			NVPair[] headers = new NVPair[] { new NVPair("method", String.valueOf(10)), new NVPair("Connection", "close") };
			NVPair[] postData = new NVPair[] {new NVPair("email", email.toLowerCase()), new NVPair("password", password), new NVPair("key", activationKey)};
			HTTPResponse response = connection.Post("/servlet/DirectoryServiceServlet", postData, headers);
			int rc = response.getHeaderAsInt("SpinDirectoryResult");
			connection.disconnect();
			if(rc == 200) {
				try {
					// Label, bandwidth and the limits derived from it are written before the
					// Account is built. If the constructor then throws, these settings stay
					// written.
					properties.updateUserProperty("spin.peer.label", computerName);
					properties.updateUserProperty("spin.peer.bandwidth", Integer.toString(bandwidth));
					applyBandwidthLimits(bandwidth);
					currentAccount = new Account(email, password, activationKey, useEncryption, computerName, bandwidth);
					synchronized(accountLock) {
						accountLock.notifyAll();
					}
					return new SecurityDialogResponse(100, "Account successfully created.");
				} catch (Exception e) {
				    Log.err("SecurityDialog", e);
					return new SecurityDialogResponse(-100, "Error creating account: " + e.getLocalizedMessage());
				}
			} else if(rc == 400) {
				String serverMessage = response.getHeader("message");
				if (serverMessage != null && serverMessage.length() > 0) {
					return new SecurityDialogResponse(-100, "Error: " + serverMessage);
				} else {
					return new SecurityDialogResponse(-100, Brand.getName() + " authentication failure...please validate account information.");
				}
			} else {
				return new SecurityDialogResponse(-100, "Unknown Response: " + rc);
			}
		} catch (IOException e1) {
		    Log.err("SecurityDialog", e1);
			return new SecurityDialogResponse(-100, "Could not connect to " + Brand.getName() + " server, check network connection or try again later.");
		} catch (ModuleException e2) {
		    Log.err("SecurityDialog", e2);
			return new SecurityDialogResponse(-100, "Unknown Error: " + e2.getMessage());
		}
	}
	
	/**
	 * Maps bandwidthRange 0 to 4 onto stored limits, written as decimal strings. For example,
	 * range 2 gives download limit 96, upload limit 16, 2 download slots and 1 upload slot. Any
	 * other value writes nothing and leaves earlier limits in place.
	 */
	private void applyBandwidthLimits(int bandwidthRange) {
		// bandwidth range:
		// 0: 7 down, 7 up, 1 down slot, 1 up slot
		// 1: 187 down, 16 up, 3 down slots, 1 up slot
		// 2: 96 down, 16 up, 2 down slots, 1 up slot
		// 3: 187 down, 96 up, 3 down slots, 1 up slot
		// 4: 187 down, 187 up, 5 down slots, 2 up slots
		if (bandwidthRange == 0) {
			properties.updateUserProperty("spin.download.limit", "7");
			properties.updateUserProperty("spin.upload.limit", "7");
			properties.updateUserProperty("spin.upload.slots", "1");
			properties.updateUserProperty("spin.download.slots", "1");
		} else if (bandwidthRange == 1) {
			properties.updateUserProperty("spin.download.limit", "187");
			properties.updateUserProperty("spin.upload.limit", "16");
			
			properties.updateUserProperty("spin.upload.slots", "1");
			properties.updateUserProperty("spin.download.slots", "3");
		} else if (bandwidthRange == 2) {
			properties.updateUserProperty("spin.download.limit", "96");
			properties.updateUserProperty("spin.upload.limit", "16");
			
			properties.updateUserProperty("spin.upload.slots", "1");
			properties.updateUserProperty("spin.download.slots", "2");
		} else if (bandwidthRange == 3) {
			properties.updateUserProperty("spin.download.limit", "187");
			properties.updateUserProperty("spin.upload.limit", "96");
			
			properties.updateUserProperty("spin.upload.slots", "1");
			properties.updateUserProperty("spin.download.slots", "3");
		} else if (bandwidthRange == 4) {
			properties.updateUserProperty("spin.download.limit", "187");
			properties.updateUserProperty("spin.upload.limit", "187");
			
			properties.updateUserProperty("spin.upload.slots", "2");
			properties.updateUserProperty("spin.download.slots", "5");
		}
	}
}
