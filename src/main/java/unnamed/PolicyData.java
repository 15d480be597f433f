/*
 * Reads and writes the PERMISSIONS rows of one object, keyed by the inherited objectId, which must
 * be set before any call. load selects every row for that object and hands each row's person, date
 * and permissions to the subclass's restorePermission. addPermission, modifyPermission and
 * deletePermissions issue INSERT, UPDATE and DELETE through the ConnectionManager pool. Each value
 * is spliced into the SQL text after quote doubles its single quotes. SQL errors are logged and
 * swallowed, so callers get no signal of failure.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public abstract class PolicyData extends PermissionHandler
{
	/**
     * Load the permissions.
     */
	protected void load()
	{
		ConnectionManager pool = ConnectionManager.getInstance();
		Connection cnx = null;
		Statement s = null;
		ResultSet rs = null;
		StringBuffer sb = new StringBuffer();

		try
		{
			cnx = pool.getConnection();

			sb.append("SELECT * FROM PERMISSIONS WHERE OBJECT_ID = '");
			sb.append(quote(objectId));
			sb.append("'");

			s = cnx.createStatement();
			rs = s.executeQuery(sb.toString());
			while (rs.next())
			{
				// Rows arrive in whatever order the database returns, and restorePermission
				// decides how to store each one.
				this.restorePermission(rs.getString("PERSON_ID"), rs.getString("CREATION_DATE"), rs.getString("PERMISSIONS"));
			}
		}
		catch (SQLException se)
		{
			Log.err("PolicyData", "Problem loading permission from database");
			Log.err("PolicyData", "SELECT * FROM PERMISSIONS WHERE OBJECT_ID = '" + objectId + "'");
			Log.err("PolicyData", se);
		}
		finally
		{
			// Close failures are ignored so that the connection is still returned below.
			try
			{
				if (rs != null)
					rs.close();
				if (s != null)
					s.close();
			}
			catch (Exception e)
			{

			}

			// Runs after every outcome, including when getConnection threw and cnx is still null.
			pool.releaseConnection(cnx);
		}
	}

	public void deletePermissions()
	{
		ConnectionManager pool = ConnectionManager.getInstance();

		try
		{
			StringBuffer sb = new StringBuffer();

			sb.append("DELETE FROM PERMISSIONS WHERE OBJECT_ID = '");
			sb.append(quote(objectId));
			sb.append("'");

			pool.executeUpdate(sb.toString());
		}
		catch (SQLException se)
		{
			Log.err("PolicyData", "Problem removing permissions from database");
			Log.err("PolicyData", "DELETE FROM PERMISSIONS WHERE OBJECT_ID = '" + objectId + "'");
			Log.err("PolicyData", se);
		}
	}

	protected void addPermission(String personId, String date, String permissions)
	{
		Log.dev("PolicyData", "Adding Permission: " + personId + ";" + date + ";" + permissions);

		ConnectionManager pool = ConnectionManager.getInstance();
		StringBuffer sb = new StringBuffer();

		try
		{
			sb.append("INSERT INTO PERMISSIONS (OBJECT_ID, PERSON_ID, CREATION_DATE, PERMISSIONS) VALUES('");
			sb.append(quote(objectId));
			sb.append("','");
			sb.append(quote(personId));
			sb.append("','");
			sb.append(quote(date));
			sb.append("','");
			sb.append(quote(permissions));
			sb.append("')");

			pool.executeUpdate(sb.toString());
		}
		catch (SQLException se)
		{
			Log.err("PolicyData", "Problem adding permission into database");
			Log.err("PolicyData", sb.toString());
			Log.err("PolicyData", se);
		}
	}

	protected void modifyPermission(String personId, String date, String permissions)
	{
		Log.dev("PolicyData", "Modifying Permission: " + personId + ";" + date + ";" + permissions);

		ConnectionManager pool = ConnectionManager.getInstance();
		StringBuffer sb = new StringBuffer();

		sb.append("UPDATE PERMISSIONS SET ");
		sb.append("CREATION_DATE = '");
		sb.append(quote(date));
		sb.append("', PERMISSIONS = '");
		sb.append(quote(permissions));
		// Matches on object and person together. If no such row exists, the UPDATE changes zero
		// rows and nothing is reported.
		sb.append("' WHERE OBJECT_ID = '");
		sb.append(quote(objectId));
		sb.append("' AND PERSON_ID ='");
		sb.append(quote(personId));
		sb.append("'");

		try
		{
			pool.executeUpdate(sb.toString());
		}
		catch (SQLException se)
		{
			Log.err("PolicyData", "Problem permission in database");
			Log.err("PolicyData", sb.toString());
			Log.err("PolicyData", se);
		}
	}

	/**
	 * Double single quotes so a value can be placed inside a SQL string literal.
	 */
	private static String quote(String value)
	{
		// A null value returns null, which StringBuffer.append writes as the text null, so a null
		// id becomes the literal 'null' in the SQL. For example, O'Brien becomes O''Brien.
		if (value == null)
			return null;
		return value.replace("'", "''");
	}
}
