/*
 * Gives each Person row its icon and its text, which is the E-mail followed by a status in
 * parentheses. Only the first column gets either.
 */
package com.calsavan.util.swt;

import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.coreapi.ConnectionStatus;
import com.calsavan.spin.api.coreapi.Person;

import org.eclipse.jface.viewers.ITableLabelProvider;
import org.eclipse.jface.viewers.LabelProvider;
import org.eclipse.swt.graphics.Image;

public class PersonTableLabelProvider
	extends LabelProvider
	implements ITableLabelProvider
{
	public Image getColumnImage(Object element, int columnIndex)
    {
		if (columnIndex == 0)
		{
			Person person = (Person) element;
			return IconCache.get(person);
		}
		else
		{
			return null;
		}
    }

	/**
	 * A person without an account is shown as unverified. Otherwise a connecting, direct or
	 * relayed connection takes priority, and any other connection status falls back to online or
	 * offline.
	 */
	protected String getStatus(Person person)
	{
		String status;
		if (!person.hasAccount())
		{
			status = "unverified";
		}
		else
		{
			ConnectionStatus connectionStatus = person.getConnectionStatus();
			if (connectionStatus == ConnectionStatus.CONNECTING)
			{
				status = "connecting...";
			}
			else if (connectionStatus == ConnectionStatus.DIRECT)
			{
				status = "connected";
			}
			else if (connectionStatus == ConnectionStatus.RELAYED)
			{
				status = "connected through relay";
			}
			else
			{
				status = person.isOnline() ? "online" : "offline";
			}
		}
		return status;
	}

	public String getColumnText(Object element, int columnIndex)
    {
		// Any failure, such as a non-Person element, is logged and yields an empty cell instead of
		// reaching the viewer.
		try
		{
			Person person = (Person) element;
			String text;
	        switch (columnIndex)
	        {
	            case 0 :
	            	String nameEmail = person.getEmail();
	                text = nameEmail + "  (" + getStatus(person) + ")";
	                break;
	            default :
	            	text = "";
	            	break;
	        }
			return text;
		}
		catch (Throwable x)
		{
			Log.err("PersonTableLableProvider", x);
			return "";	
		}
    }
}
