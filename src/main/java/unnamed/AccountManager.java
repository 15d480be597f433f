package unnamed;

import com.calsavan.spin.account.Account;
import com.calsavan.spin.api.common.Log;

/**
 * Holds the account of the user logged in to this session.  The account is
 * handed over by the SecurityController once the login has completed.
 */
public class AccountManager {

	private static AccountManager instance = null;
	private static final Object instanceLock = new Object();

	private Account account;
	private boolean passwordSaved;

	private AccountManager() {
	}

	public static AccountManager getInstance() {
		if (instance == null) {
			synchronized (instanceLock) {
				if (instance == null) {
					instance = new AccountManager();
				}
			}
		}
		return instance;
	}

	/**
	 * Makes the given account the logged-in account and stores it.
	 */
	synchronized void setAccount(Account account) {
		this.account = account;
		this.passwordSaved = account.getPassword().length() > 0;
		update();
	}

	/**
	 * @return the logged-in account, or null if nobody has logged in yet
	 */
	public synchronized Account getAccount() {
		return account;
	}

	/**
	 * Records a new password for the logged-in account: when the account keeps
	 * its password for automatic login, the new one is kept instead.
	 */
	public synchronized void setPassword(String password) {
		if (account == null || !passwordSaved) {
			return;
		}
		try {
			account.setPassword(password);
		} catch (Exception e) {
			Log.err("AccountManager", e);
		}
	}

	/**
	 * Writes the logged-in account back to the account store.
	 */
	public synchronized void update() {
		if (account != null) {
			account.saveUser();
		}
	}
}
