/*
 * Compares two dates by calendar day or by calendar month, counting boundaries crossed rather than
 * elapsed time. getDiff clones both calendars and truncates them with clearAfter, to midnight or
 * also to the first of the month. It then steps the second date one unit at a time until it meets
 * the first. The result is positive when dateTime2 is earlier.
 */
package com.calsavan.util;

import java.util.Calendar;
import java.util.Date;
import java.util.GregorianCalendar;

public class DateComparator {

    protected GregorianCalendar dt1 = new GregorianCalendar();
    protected GregorianCalendar dt2 = new GregorianCalendar();

    public DateComparator(Date dateTime1, Date dateTime2) {
        dt1.setTime(dateTime1);
        dt2.setTime(dateTime2);
    }

    public int getDayDiff() {
    	return getDiff(Calendar.DAY_OF_YEAR);
    }

    public boolean areOnSameDay() {
    	return getDiff(Calendar.DAY_OF_YEAR) == 0;
    }

    public int getMonthDiff() {
    	return getDiff(Calendar.MONTH);
    }

    public boolean areOnSameMonth() {
    	return getDiff(Calendar.MONTH) == 0;
    }

    private void clearAfter(Calendar calendar, int clearStartField) {
    	switch (clearStartField) {
    	// For example, 31 Jan 23:00 and 1 Feb 01:00 become midnight on 1 Jan and 1 Feb. That gives
    	// a month difference of -1 when the February date is dateTime2.
    	case Calendar.MONTH: calendar.set(Calendar.DAY_OF_MONTH, 1);
    		// falls through to clear the time of day as well
    	case Calendar.DAY_OF_YEAR:
    		calendar.clear(Calendar.AM_PM);
    		calendar.clear(Calendar.HOUR);
    		calendar.clear(Calendar.MINUTE);
    		calendar.clear(Calendar.HOUR_OF_DAY);
    		calendar.clear(Calendar.SECOND);
    		calendar.clear(Calendar.MILLISECOND);
    		break;
    	default:
    		// Only MONTH and DAY_OF_YEAR are handled. With assertions off, any other field leaves
    		// the calendar untouched.
    		assert false : "unsupported Calendar field";
    		break;
    	}
    }

    private int getDiff(int field) {
		Calendar date1 = (Calendar)dt1.clone();
		Calendar date2 = (Calendar)dt2.clone();
		clearAfter(date1, field);
		clearAfter(date2, field);
		
		
		if (date2.before(date1)) {
			int difference = 0;
			// Takes one iteration per day or month apart, and stops once date2 is no longer before
			// date1.
			while (date2.before(date1)) {
				date2.add(field, 1);
				difference++;
			}
			return difference;
		} else if (date2.after(date1)) {
			int difference = 0;
			while (date2.after(date1)) {
				date2.add(field, -1);
				difference--;
			}
			return difference;
		} else {
		    return 0;
		}
    }
}
