/*
 * Checked exception for bad metadata input, carrying only a message.
 */
package com.calsavan.spin.api.common;

public class InvalidMetaDataException extends Exception {
	
	public InvalidMetaDataException(String msg) {
		super(msg);
	}
}
