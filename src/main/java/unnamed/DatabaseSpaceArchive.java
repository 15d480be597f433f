/*
 * Keeps each space's resource sizes in the SPACE_ARCHIVE table. loadArchive reads every row for
 * spaceId into the inherited resourceSizes map, addResource inserts one row and removeResource
 * deletes one row by space and resource id. Neither write touches resourceSizes. All three use
 * spaceId, so it must be set before any call. Failures are logged and swallowed rather than
 * thrown.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;

/**
 * This class interacts with the DB to maintain archive information for each space.
 */
public class DatabaseSpaceArchive extends AbstractSpaceArchive {

	protected void loadArchive() {
		ConnectionManager dbPool = ConnectionManager.getInstance();
		Connection dbCon = null;
		PreparedStatement s = null;
		ResultSet rs = null;
		try {
			dbCon = dbPool.getConnection();
			s = dbCon.prepareStatement("SELECT * FROM SPACE_ARCHIVE WHERE SPACE_ID = ?");
			s.setString(1, spaceId);
			rs = s.executeQuery();
			while(rs.next()) {
				// Each row's SIZE is boxed as a Long keyed by RESOURCE_ID, so a repeated
				// RESOURCE_ID overwrites the earlier entry.
				resourceSizes.put(rs.getString("RESOURCE_ID"), new Long(rs.getLong("SIZE")));
			}
		}
		catch(Exception e) {
			Log.err("SpaceArchiveData", "Problems loading space archive.");
			Log.err("SpaceArchiveData", e);
			return;
		}
		finally {
			try{
				rs.close();
				s.close();
			}
			catch(Exception e) {}
			// Runs in finally, so the pooled connection goes back even after the early return in
			// the catch block.
			dbPool.releaseConnection(dbCon);
		}
	}

	protected void addResource(String id, long size) {
		ConnectionManager dbPool = ConnectionManager.getInstance();
		//Add archive entry to database
		StringBuffer sb = new StringBuffer();
		sb.append("INSERT INTO SPACE_ARCHIVE");
		sb.append(" (SPACE_ID, RESOURCE_ID, SIZE, CHECKSUM)");
		sb.append(" VALUES ('");
		sb.append(escapeSql(spaceId));
		sb.append("','");
		sb.append(escapeSql(id));
		sb.append("',");
		sb.append(size);
		sb.append(",");
		// CHECKSUM is written as the literal 0 here.
		sb.append(0);
		sb.append(")");

		try {
			dbPool.executeUpdate(sb.toString());
		}
		catch(SQLException e) {
			Log.err("SpaceArchiveData", "Problem adding resource archive to database");
			Log.err("SpaceArchiveData", sb.toString());
			Log.err("SpaceArchiveData", e);
		}
	}

	protected void removeResource(String id) {
		ConnectionManager dbPool = ConnectionManager.getInstance();
		try {
			dbPool.executeUpdate("DELETE FROM SPACE_ARCHIVE WHERE SPACE_ID = '" + escapeSql(spaceId) + "'" + " AND RESOURCE_ID = '" + escapeSql(id) + "'");
		}
		catch(SQLException e) {
			Log.err("SpaceArchiveData", "Problem removing resource archive from database");
			Log.err("SpaceArchiveData", "DELETE FROM SPACE_ARCHIVE WHERE SPACE_ID = '" + escapeSql(spaceId) + "'" + " AND RESOURCE_ID = '" + escapeSql(id) + "'");
			Log.err("SpaceArchiveData", e);
		}
	}

	/**
	 * Doubles single quotes so the value can sit safely inside a SQL string literal.
	 */
	private static String escapeSql(String value) {
		// Doubling the quote keeps the value inside the literal, for example a'b becomes a''b.
		// Null comes back unchanged, and the string building around it then renders it as the text
		// null.
		return value == null ? null : value.replace("'", "''");
	}

}
