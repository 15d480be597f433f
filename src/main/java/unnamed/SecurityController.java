package unnamed;

import com.calsavan.spin.account.Account;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

/**
 * Brings up the session's security: tells the user interface what login is
 * needed (UI message 1100 with the stored account's email and saved password,
 * -1100 when there is no account), then waits until an account has been
 * logged in or created and hands it to the AccountManager.
 */
public class SecurityController {

	private static boolean stopped = false;

	public static void startup() {
		SecureRandomProvider.seedRandomAsync();

		// loads the stored account; logs it in when its password is saved
		boolean accountStored = SecurityDialogBase.tryLoadAccount();
		if (SecurityDialogBase.isAccountAbsent()) {
			if (accountStored) {
				// login|email|password|end: the last field keeps an empty password in place
				UserInterfaceMessenger.sendUIMessage(UiNotifier.MSG_CODE_1100,
						"login|" + AccountData.getStoredEmail() + "|" + AccountData.getStoredPassword() + "|end");
			} else {
				UserInterfaceMessenger.sendUIMessage(UiNotifier.MSG_CODE_NEG_1100, "login");
			}
		}

		Account account = SecurityDialogBase.waitForAccount();
		if (account == null || stopped) {
			Log.dev("SecurityController", "No account logged in");
			return;
		}
		Log.dev("SecurityController", "Logged in: " + account.getEmail());
		AccountManager.getInstance().setAccount(account);
	}

	/**
	 * Releases a start-up still waiting for a login.
	 */
	public static void shutdown() {
		stopped = true;
		SecurityDialogBase.notifyWaiters();
	}
}
