package unnamed;

import com.calsavan.spin.api.common.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Statement;

public class UpdateData extends UpdateTable
{
    public UpdateData()
    {
        loadUpdates();
    }

    protected void loadUpdates()
    {
        ConnectionManager db = ConnectionManager.getInstance();
        Statement st = null;
        ResultSet rs = null;
        Connection connection = null;

        try
        {
            connection = db.getConnection();
            st = connection.createStatement();
            rs = st.executeQuery("SELECT * FROM UPDATES");

            while (rs.next())
            {
                parentById.put(rs.getString("RESOURCE_ID"), rs.getString("PARENT_ID"));
            }
        }
        catch (Exception ex)
        {
            Log.err("UpdateData", "Problem loading updates to space");
            Log.err("UpdateData", "SELECT * FROM UPDATES'");
            Log.err("UpdateData", ex);
        }
        finally
        {
            try
            {
                if (rs != null) rs.close();
                st.close();
            }
            catch (Exception silent) {}

            db.releaseConnection(connection);
        }
    }

    public void addUpdate(String resourceId, String parentId)
    {
        ConnectionManager db = ConnectionManager.getInstance();

        StringBuffer sql = new StringBuffer();

        sql.append("INSERT INTO UPDATES (RESOURCE_ID, PARENT_ID) VALUES ('");
        sql.append(escapeSql(resourceId));
        sql.append("','");
        sql.append(escapeSql(parentId));
        sql.append("')");

        try
        {
            db.executeUpdate(sql.toString());
        }
        catch (SQLException ex)
        {
            Log.err("UpdateData", "Problem adding space updates: " + sql);
            Log.err("UpdateData", ex);
        }
    }

    public void deleteUpdate(String updateId)
    {
        ConnectionManager db = ConnectionManager.getInstance();

        try
        {
            db.executeUpdate("DELETE FROM UPDATES WHERE RESOURCE_ID = '" + escapeSql(updateId) + "'");
        }
        catch (SQLException ex)
        {
            Log.err("UpdateData", "Problem removing space updates from database");
            Log.err("UpdateData", "DELETE FROM UPDATES WHERE RESOURCE_ID = '" + escapeSql(updateId) + "'");
            Log.err("UpdateData", ex);
        }
    }

    // Doubles single quotes so a value cannot end the SQL string literal
    private static String escapeSql(String value)
    {
        return (value == null) ? null : value.replace("'", "''");
    }
}
