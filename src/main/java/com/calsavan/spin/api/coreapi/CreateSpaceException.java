/*
 * Signals failed space creation, keeping the cause under a fixed message.
 */
package com.calsavan.spin.api.coreapi;

public class CreateSpaceException
	extends java.lang.Exception
{
	public CreateSpaceException(Throwable ex)
	{
		super("Failed to create a space", ex);
	}
}
