/*
 * Fills the shared static spaces table from the database and maps resources to their spaces.
 * loadSpaces runs two queries against SPACE: rows hosted by the local peer become LocalSpace
 * entries, all other rows become RemoteSpace entries, each keyed by its ID, and spaces the session
 * person belongs to are announced to the UI and initialized. getSpaceIdForResource looks up a
 * resource's space in RESOURCES. Both methods borrow a connection from ConnectionManager, release
 * it in finally, and log errors instead of throwing them.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;

public class SpaceManagerData extends AbstractSpaceManager {


    /**
     Load spaces for local and remote.
     */
    protected void loadSpaces() {
        // The person id decides membership, while the local peer id fetched below decides which
        // rows count as locally hosted.
        String peerId = Session.getInstance().getPersonId();
        ConnectionManager pm = ConnectionManager.getInstance();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String id = null;
        String host = null;
        Space space = null;
        try {
            conn = pm.getConnection();
            stmt = conn.prepareStatement("SELECT ID FROM SPACE WHERE HOST_ID = ?");

            host = PeerManager.getInstance().getLocalPeerId();
            stmt.setString(1, host);
            rs = stmt.executeQuery();
            while (rs.next()) {
                id = rs.getString("ID");
                space = new LocalSpace(id);
                Log.dev("SpaceManagerData",
                           "loading local space: " + space.getName());
                // Every loaded space goes into the table, members or not; a repeated ID replaces
                // the earlier entry.
                SpaceManagerData.spaces.put(id, space);
                if (space.isMember(peerId)) {
                    // The notice text is "id|name", sent before initialize runs.
                    UiNotifier.getInstance().sendNotice300(id
                            + "|" + space.getName());
                    space.initialize();
                }
            }

            rs.close();
            stmt.close();
            // This query is the complement of the first, but in SQL a NULL HOST_ID satisfies
            // neither condition, so such rows load as neither kind.
            stmt = conn.prepareStatement("SELECT ID FROM SPACE WHERE NOT HOST_ID = ?");
            stmt.setString(1, host);
            rs = stmt.executeQuery();
            while (rs.next()) {
                id = rs.getString("ID");
                space = new RemoteSpace(id);
                Log.dev("SpaceManagerData",
                           "loading remote space: " + space.getName());
                SpaceManagerData.spaces.put(id, space);
                if (space.isMember(peerId)) {
                    UiNotifier.getInstance().sendNotice300(id
                            + "|" + space.getName());
                    space.initialize();
                }
            }

        } catch (Exception e) {
            // A failure in either loop stops loading, and spaces already put stay in the table.
            Log.err("SpaceManagerData", "Problems loading spaces");
            Log.err("SpaceManagerData", e);
        } finally {
            try {
                if (rs != null) rs.close();
                stmt.close();
            }
            catch (Exception e) {
            }
            pm.releaseConnection(conn);
        }
    }


    /**
      Return the space identifier from the incoming resourceId.
     */
    public String getSpaceIdForResource(String resourceId) {
        ConnectionManager pm = ConnectionManager.getInstance();
        Connection conn = null;
        PreparedStatement stmt = null;
        ResultSet rs = null;
        String spaceId = null;
        try {
            conn = pm.getConnection();
            stmt = conn.prepareStatement("SELECT SPACE_ID FROM RESOURCES WHERE RESOURCE_ID = ?");
            stmt.setString(1, resourceId);
            rs = stmt.executeQuery();
            // Only the first matching row is used; with no row or on error the method returns
            // null.
            while (rs.next()) {
                spaceId = rs.getString("SPACE_ID");
                break;
            }
        } catch (Exception e) {
            Log.err("SpaceManagerData",
                           "Problems finding spaceID from resourceID");
            // Logs the query text with resourceId spliced in, while the executed query binds it as
            // a parameter.
            Log.err("SpaceManagerData",
                           "SELECT SPACE_ID FROM RESOURCES WHERE RESOURCE_ID = '" +
                           resourceId + "'");
            Log.err("SpaceManagerData", e);
        } finally {
            try {
                if (rs != null) rs.close();
                stmt.close();
            }
            catch (Exception e) {
            }
            pm.releaseConnection(conn);
        }
        return spaceId;
    }



}
