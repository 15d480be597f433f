package com.calsavan.spin.api.coreapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AccountManager;
import unnamed.ServiceManager;
import unnamed.SpinTestSupport;

/** Job 4: the logged-in account's changes through the directory (methods 5, 6, 7, 460). */
public class AccountTest {

	private static final String EMAIL = "ann@example.com";
	private static final String OTHER = "bob@example.com";
	private static String password = "secret1"; // the account's password now
	private final SecurityDialogHelper helper = new SecurityDialogHelper();

	@BeforeClass
	public static void logIn() throws Exception {
		SpinTestSupport.setUp();
		SecurityDialogHelper helper = new SecurityDialogHelper(); // an account whose email is taken
		helper.generateAccountKey(OTHER, "other1");
		helper.validateNewUser(OTHER, "other1", SpinTestSupport.activationKey(OTHER), true, "peer", 4);
		SpinTestSupport.login(EMAIL, password);
		ServiceManager.getInstance(); // as Spin.run does after the login
	}

	@Test
	public void changePasswordNeedsTheOldOne() {
		Account account = Account.getInstance();
		assertEquals(Account.WRONG_PASSWORD, account.changePassword("wrong", "changed1"));
		assertEquals(Account.OK, account.changePassword(password, "changed1"));
		password = "changed1";
		assertTrue(account.validatePassword(password));
		assertEquals(password, AccountManager.getInstance().getAccount().getPassword()); // saved for auto-login
		assertEquals(100, helper.loginHostedAccount(EMAIL, password, true).getCode());
	}

	@Test
	public void changeEmailNeedsThePassword() {
		assertEquals(Account.WRONG_PASSWORD, Account.getInstance().changeEmail("wrong", "ann.lee@example.com"));
		assertEquals(EMAIL, AccountManager.getInstance().getAccount().getEmail());
	}

	@Test
	public void changeEmailRefusesATakenOne() {
		Account account = Account.getInstance();
		assertEquals(Account.DUPLICATE_EMAIL, account.changeEmail(password, OTHER));
		assertEquals(Account.OK, account.changeEmail(password, "ann.lee@example.com"));
		assertEquals("ann.lee@example.com", AccountManager.getInstance().getAccount().getEmail());
		assertEquals(100, helper.loginHostedAccount("ann.lee@example.com", password, true).getCode());
		assertEquals(Account.OK, account.changeEmail(password, EMAIL));
	}

	@Test
	public void passwordResetMailsANewOne() throws Exception {
		assertTrue(helper.doesLocalAccountExist());
		assertTrue(helper.resetLocalAccountPassword());
		Matcher m = Pattern.compile("new password is: (\\S+)").matcher(SpinTestSupport.lastMail(EMAIL));
		assertTrue(m.find());
		assertEquals(100, helper.loginLocalAccount(EMAIL, m.group(1), true).getCode());
		assertEquals(-100, helper.loginLocalAccount(EMAIL, password, true).getCode());
		password = m.group(1);
	}

	@Test
	public void duplicateEmailIsAskedOfTheDirectory() {
		assertTrue(helper.isDuplicateEmail(OTHER));
		assertFalse(helper.isDuplicateEmail("carl@example.com"));
	}
}
