package com.calsavan.util;

import java.text.DateFormat;
import java.text.FieldPosition;
import java.text.ParsePosition;
import java.util.Date;

/**
 * A Relative Date format.
 *
 */
public class RelativeDateFormat extends DateFormat {

	/**
	 * Default Date.
	 */
	private static final DateFormat defaultDateFormat = DateFormat
			.getDateTimeInstance();

	/**
	 * Default time.
	 */
	private static final DateFormat defaultTimeFormat = DateFormat
			.getTimeInstance();

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.text.DateFormat#format(java.util.Date, java.lang.StringBuffer,
	 *      java.text.FieldPosition)
	 */
	/**
	 * Formats a relative date.
	 * 
	 * @param date
	 *            to format.
	 * @param toAppendTo
	 *            String Buffer
	 * @param fieldPosition
	 *            field Position
	 * @return Formatted String Buffer.
	 */
	public StringBuffer format(Date date, StringBuffer toAppendTo,
			FieldPosition fieldPosition) {
		// A dayDiff of 1 is labeled Tomorrow and -1 Yesterday, and 0 shows the time only. Any
		// other value gets the full date and time.
		int dayDiff = new DateComparator(date, new Date()).getDayDiff();
		switch (dayDiff) {
		case 1:
			// The returned buffer is a new one. toAppendTo also receives the time, but without the
			// prefix.
			return new StringBuffer("Tomorrow, "
					+ defaultTimeFormat.format(date, toAppendTo, fieldPosition));
		case 0:
			return defaultTimeFormat.format(date, toAppendTo, fieldPosition);
		case -1:
			return new StringBuffer("Yesterday, "
					+ defaultTimeFormat.format(date, toAppendTo, fieldPosition));
		default:
			return defaultDateFormat.format(date, toAppendTo, fieldPosition);
		}
	}

	/*
	 * (non-Javadoc)
	 * 
	 * @see java.text.DateFormat#parse(java.lang.String,
	 *      java.text.ParsePosition)
	 */
	public Date parse(String source, ParsePosition pos) {
		// Parses only the full date-time form, so "Tomorrow, ..." or "Yesterday, ..." text is not
		// accepted.
		return defaultDateFormat.parse(source, pos);
	}
}
