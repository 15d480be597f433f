/*
 * Fills the People table from the PERSON table, adding one Person per stored ID through the
 * id-only constructor, so each person loads its own fields.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

public class PersonManagerData extends PersonManagerBase
{
	/*------------------------------------------------------------*/
	public void loadPeople()
	{
		ConnectionManager pool = ConnectionManager.getInstance();

		Connection connection = null;
		Statement statement = null;
		ResultSet results = null;

		try
		{
			connection = pool.getConnection();
			statement = connection.createStatement();
			results = statement.executeQuery("SELECT ID FROM PERSON");

			// Any failure is logged and stops the loop, keeping the rows already read; the
			// connection is handed back to the pool in the finally block.
			while (results.next())
			{
				String personId = results.getString("ID");
				People.put(personId, new Person(personId));
			}
		}
		catch (Exception e)
		{
			Log.err("PersonManagerData", "Problem loading people from database ");
			Log.err("PersonManagerData", "SELECT ID FROM PERSON");
			Log.err("PersonManagerData", e);
		}
		finally
		{
			try
			{
				results.close();
				statement.close();
			}
			catch (Exception e)
			{
			}

			pool.releaseConnection(connection);
		}
	}
}
