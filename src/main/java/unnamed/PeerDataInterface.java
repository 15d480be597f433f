package unnamed;

import com.calsavan.spin.api.common.Log;

import java.io.ByteArrayInputStream;
import java.security.cert.CertificateFactory;
import java.security.cert.X509Certificate;
import java.sql.Connection;
import java.sql.PreparedStatement;
import java.sql.ResultSet;
import java.sql.SQLException;
import java.sql.Timestamp;

/**
 * Stores the certificates of the known peers in table PEER
 * (ID, CERTIFICATE, UPDATED).
 */
public class PeerDataInterface {

    /**
     * Loads the stored certificate of a peer.
     *
     * @throws PeerException if the peer is not stored or its certificate can't be read
     */
    public static X509Certificate loadCertificate(String peerId) throws PeerException {
        ConnectionManager db = ConnectionManager.getInstance();
        Connection connection = db.getConnection();
        PreparedStatement statement = null;
        try {
            statement = connection.prepareStatement("SELECT CERTIFICATE FROM PEER WHERE ID = ?");
            statement.setString(1, peerId);
            ResultSet resultSet = statement.executeQuery();
            if (!resultSet.next()) {
                throw new PeerException("Unknown peer " + peerId);
            }
            byte[] encoded = resultSet.getBytes("CERTIFICATE");
            resultSet.close();
            return (X509Certificate) CertificateFactory.getInstance("X.509").generateCertificate(new ByteArrayInputStream(encoded));
        } catch (PeerException e) {
            throw e;
        } catch (Exception e) {
            throw new PeerException("Problems loading peer " + peerId + ": " + e.getMessage());
        } finally {
            try {
                statement.close();
            } catch (Exception e) { }
            db.releaseConnection(connection);
        }
    }

    /**
     * Stores the certificate of a peer, replacing the one stored before.
     */
    public static void storePeer(String peerId, X509Certificate certificate) {
        try {
            byte[] encoded = certificate.getEncoded();
            ConnectionManager.getInstance();
            synchronized (ConnectionManager.updateConnection) {
                PreparedStatement statement = ConnectionManager.updateConnection.prepareStatement("DELETE FROM PEER WHERE ID = ?");
                statement.setString(1, peerId);
                statement.executeUpdate();
                statement.close();

                statement = ConnectionManager.updateConnection.prepareStatement("INSERT INTO PEER (ID, CERTIFICATE, UPDATED) VALUES (?, ?, ?)");
                statement.setString(1, peerId);
                statement.setBytes(2, encoded);
                statement.setTimestamp(3, new Timestamp(System.currentTimeMillis()));
                statement.executeUpdate();
                statement.close();
            }
        } catch (Exception e) {
            Log.err("PeerDataInterface", "Problems storing peer " + peerId);
            Log.err("PeerDataInterface", e);
        }
    }

    /**
     * Removes a peer from table PEER.
     */
    public static void removePeerById(String peerId) throws SQLException {
        ConnectionManager.getInstance();
        synchronized (ConnectionManager.updateConnection) {
            PreparedStatement statement = ConnectionManager.updateConnection.prepareStatement("DELETE FROM PEER WHERE ID = ?");
            try {
                statement.setString(1, peerId);
                statement.executeUpdate();
            } finally {
                statement.close();
            }
        }
    }
}
