/*
 * Signals failed resource creation, wrapping a cause or naming the container that failed.
 */
package com.calsavan.spin.api.coreapi;

public class CreateResourceException
	extends java.lang.Exception
{
	CreateResourceException(Throwable ex)
	{
		super(ex);
	}
	CreateResourceException(ResourceContainer resContainer)
	{
		super(resContainer.toString()+" failed to create a child resource");
	}
}
