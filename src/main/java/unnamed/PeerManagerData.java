/*
 * Fills the inherited peers table from the database's PEER table, building a Peer from each stored
 * ID and keying it by that ID.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.sql.Connection;
import java.sql.ResultSet;
import java.sql.Statement;

/**
 * Loads the Peers known to SPIN from the database.
 *
 */
public class PeerManagerData extends AbstractPeerManager {

    /**
     * Loads every peer stored in the database into this manager.
     */
    public void loadPeers() {
        ConnectionManager db = ConnectionManager.getInstance();

        Connection connection = null;
        Statement  statement  = null;
        ResultSet  resultSet  = null;

          try {
            connection = db.getConnection();
            statement  = connection.createStatement();
            resultSet  = statement.executeQuery("SELECT ID FROM PEER");
            while (resultSet.next()) {
                String currentPeerId = resultSet.getString("ID");
                try {
                    // A row whose Peer cannot be built is logged and skipped, so one bad row does
                    // not stop the others.
                    super.peers.put(currentPeerId, new Peer(currentPeerId));
                }
                catch (Exception e) {
                    Log.err("PeerManagerData:loadPeers", e.getMessage());
                }
            }
        } catch (Exception e) {
            // A connection or query failure ends the load after logging; peers already added stay
            // in the table.
            Log.err("PeerManagerData", "Problems loading peers");
            Log.err("PeerManagerData", e);
        } finally {
            try {
                if (resultSet != null) resultSet.close();
                statement.close();
            }
            catch(Exception e) { }
            // Sits outside the inner try, so the connection is returned even when closing the
            // statement throws.
            db.releaseConnection(connection);
        }
    }

}
