/*
 * Exposes account setup and login operations from SecurityDialogBase under account-oriented names,
 * mostly by delegating directly. Results from the base class and AccountData are returned
 * unchanged. Static hooks drive progress on the shared Spin splash screen.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.spin.Spin;

import unnamed.AccountData;
import unnamed.SecurityDialogBase;

public class SecurityDialogHelper extends SecurityDialogBase {

	public SecurityDialogResponse generateAccountKey(String emailAddress, String password) {
		return generateKey( emailAddress,password);
	}

	public SecurityDialogResponse validateNewUser(String emailAddress, String password, String firstName,
			boolean autologin, String phoneNumber, int areaCode) {

		return createAccount(emailAddress, password, firstName, autologin, phoneNumber, areaCode);
	}

	public String getLocalAccountEmailAddress() {
		return getPendingEmail();
	}

	/**
	 * The hosted account address comes from the base class client name, not from a separate stored
	 * email.
	 */
	public String getHostedAccountEmailAddress() {
		return getClientName();
	}

	public SecurityDialogResponse loginLocalAccount(String emailAddress, String password, boolean autologin) {
		return login(emailAddress, password, autologin);
	}

	public SecurityDialogResponse loginHostedAccount(String emailAddress, String voip, boolean autologin) {
		return validateHostedAccount(emailAddress, voip, autologin);
	}

	public boolean resetLocalAccountPassword() {
		return resetPassword();
	}

	public boolean doesLocalAccountExist() {
		return SecurityDialogBase.tryLoadAccount();
	}

	/**
	 * Returns the base class client token as the saved password.
	 */
	public String getPasswordIfSaved() {
		return getClientToken();
	}

	/**
	 * Setup is judged only by whether AccountData has a stored person id, independent of login
	 * state.
	 */
	public boolean isAccountSetup() {
		return AccountData.hasStoredPersonId();
	}
	public boolean localLoginRequired() {
		return SecurityDialogBase.isAccountAbsent();
	}

	public boolean isDuplicateEmail(String email) {
		return super.isDuplicateEmail(email);
	}

	/**
	 * These act on the shared Spin.splash object, so they assume it was created before any call.
	 */
	public static void splashClose() {
		Spin.splash.close();
	}
	public static void splashComplete() {
		Spin.splash.progressComplete();
	}
	public static void splashProgress() {
		Spin.splash.progressUpdate();
	}
}
