package com.calsavan.util;

import javax.servlet.ServletException;

/**
 * Exception used for relay errors.
 *
 */
public class RelayServletException extends ServletException {
	/**
	 * Construct exception.
	 * 
	 * @param msg
	 *            exception string.
	 */
	public RelayServletException(String msg) {
		// Carries only a message, with no root cause attached.
		super(msg);
	}

	/**
	 * Construct exception.
	 */
	public RelayServletException() {
		super();
	}
}
