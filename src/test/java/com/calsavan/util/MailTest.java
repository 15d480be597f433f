package com.calsavan.util;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

public class MailTest {

	@Test
	public void acceptsPlainAddressAndRefusesMalformedOnes() {
		assertTrue(Mail.isValidEmail("ann.lee@mail.example.com"));
		assertFalse(Mail.isValidEmail("ann.lee.example.com"));
		assertFalse(Mail.isValidEmail("ann@lee@example.com"));
		assertFalse(Mail.isValidEmail("ann@localhost"));
		assertFalse(Mail.isValidEmail("ann lee@example.com"));
		assertFalse(Mail.isValidEmail("ann@example.museum"));
	}
}
