package com.calsavan.spin.api.coreapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import java.sql.Connection;
import java.sql.ResultSet;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.AccountManager;
import unnamed.ConnectionManager;
import unnamed.SpinTestSupport;

/** Jobs 2 and 3: the account is created, stored and logged in to, as the login window does. */
public class SecurityDialogHelperTest {

	private static final String EMAIL = "ann@example.com";
	private static final String PASSWORD = "secret1";
	private final SecurityDialogHelper helper = new SecurityDialogHelper();

	@BeforeClass
	public static void createAccount() throws Exception {
		SpinTestSupport.login(EMAIL, PASSWORD);
	}

	@Test
	public void createdAccountIsLoggedInAndStoredInTableSpin() throws Exception {
		assertEquals(EMAIL, AccountManager.getInstance().getAccount().getEmail());
		assertEquals(SpinTestSupport.activationKey(EMAIL), stored("personID"));
		assertEquals(EMAIL, stored("email"));
		assertEquals(PASSWORD, stored("password")); // saved: the next start logs in by itself
		assertTrue(com.calsavan.spin.account.Account.hashString(PASSWORD).equalsIgnoreCase(stored("passwordHash")));
	}

	@Test
	public void directoryLoginRefusesWrongPasswordWithItsMessage() {
		SecurityDialogResponse wrong = helper.loginHostedAccount(EMAIL, "wrong", true);
		assertEquals(-100, wrong.getCode());
		assertEquals("Error: Wrong email or password", wrong.getMessage());
		assertEquals(100, helper.loginHostedAccount(EMAIL, PASSWORD, true).getCode());
	}

	@Test
	public void offlineLoginChecksTheStoredHash() {
		assertTrue(helper.doesLocalAccountExist());
		SecurityDialogResponse wrong = helper.loginLocalAccount(EMAIL, "wrong", true);
		assertEquals(-100, wrong.getCode());
		assertEquals("Incorrect Password.", wrong.getMessage());
		assertEquals("Incorrect Username.", helper.loginLocalAccount("bob@example.com", PASSWORD, true).getMessage());
		assertEquals(100, helper.loginLocalAccount(EMAIL, PASSWORD, true).getCode());
	}

	@Test
	public void newAccountNeedsAValidEmailAndTheMailedKey() {
		assertEquals("Malformed email address", helper.generateAccountKey("carl.example.com", PASSWORD).getMessage());
		assertEquals(100, helper.generateAccountKey("carl@example.com", PASSWORD).getCode());
		assertEquals(-100, helper.validateNewUser("carl@example.com", PASSWORD, "NOKEY", true, "peer", 4).getCode());
	}

	private static String stored(String key) throws Exception {
		Connection connection = ConnectionManager.getInstance().getConnection();
		try {
			ResultSet rs = connection.createStatement().executeQuery("SELECT DATA FROM SPIN WHERE KEY='" + key + "'");
			return rs.next() ? rs.getString(1) : null;
		} finally {
			ConnectionManager.getInstance().releaseConnection(connection);
		}
	}
}
