package com.calsavan.util;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.GregorianCalendar;

import org.junit.Test;

public class MailTest {

	@Test
	public void acceptsPlainAddressAndRefusesMalformedOnes() {
		assertTrue(Mail.isValidEmail("ann.lee@mail.example.com"));
		assertFalse(Mail.isValidEmail("ann.lee.example.com"));
		assertFalse(Mail.isValidEmail("ann@lee@example.com"));
		assertFalse(Mail.isValidEmail("ann@localhost"));
		assertFalse(Mail.isValidEmail("ann lee@example.com"));
		assertTrue(Mail.isValidEmail("ann@example.museum"));
	}

	@Test
	public void monthDifferenceCountsCalendarMonths() {
		DateComparator c = new DateComparator(new GregorianCalendar(2024, 0, 1).getTime(), new GregorianCalendar(2024, 1, 15, 9, 0).getTime());
		assertEquals(-1, c.getMonthDiff());
		assertFalse(c.areOnSameMonth());
	}
}
