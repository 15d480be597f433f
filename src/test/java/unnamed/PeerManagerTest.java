package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calsavan.spin.api.coreapi.ConnectionStatus;
import com.calsavan.spin.api.ui.UserInterfaceListener;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.File;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;
import java.util.Vector;

import org.junit.Test;

/**
 * Job 3: peer lookup and status: a peer added from its certificate is found
 * again (table PEER), goes online and offline with its person's connection
 * status (Person.updatePeers from PeerManager), has a route, and the QoS of
 * the messages sent to it gives its person a score (UI 5100).
 */
public class PeerManagerTest {

	@Test
	public void peerFromCertificateGoesOnlineAndOffline() throws Exception {
		PeerTestSupport.startLocalPeer("me@example.com");
		ServerSocket listening = new ServerSocket(0); // the other peer's port answers
		File folder = new File(PeerTestSupport.keys.getParentFile(), "friend");
		folder.mkdirs();
		String friendId = HashGenerator.md5HashString("friend");
		String account = PeerTestSupport.accountOf("friend@example.com");
		X509Certificate certificate = PeerTestSupport.peerKeyStore(folder, friendId, account, listening.getLocalPort(), 1,
				"friend@example.com");
		final Vector scores = new Vector();
		UserInterfaceMessenger.addUIListener(new UserInterfaceListener() {
			public int message(int type, String param) {
				if (type == UiNotifier.MSG_CODE_5100)
					scores.add(param);
				return 0;
			}
		});

		PeerManager peers = PeerManager.getInstance();
		Peer peer = peers.addPeer(certificate, true);
		assertSame(peer, peers.getPeer(friendId));
		Peer stored = new Peer(friendId); // from table PEER
		assertTrue(stored.getEndpoint().isSameAs(peer.getEndpoint()));
		assertEquals(listening.getLocalPort(), peers.getPeerKey(friendId).getPort());
		assertEquals(friendId, peers.findPeerIdByKey(peer.getEndpoint()));
		assertTrue(peers.getPeersMatching(account).contains(peer));

		com.calsavan.spin.api.coreapi.Person person = com.calsavan.spin.api.coreapi.Person.getPerson(account);
		assertFalse(person.isOnline());
		assertTrue(peers.isRouteActive(friendId));

		peers.connectPeer(friendId);
		assertTrue(peers.isPeerOnline(friendId));
		assertTrue(person.isOnline());
		// the route is found again once online (asked for by the first status query)
		for (int i = 0; i < 20 && person.getConnectionStatus() != ConnectionStatus.DIRECT; i++)
			Thread.sleep(500);
		assertEquals(ConnectionStatus.DIRECT, person.getConnectionStatus());

		// a message delivered directly: its record goes to the peer's metrics
		ConversationEntry entry = ConversationMap.getInstance().addEntry(new Message(friendId, new byte[1], "test"));
		entry.markRefreshed();
		entry.setStatus(RouteType.DIRECT);
		entry.markOnline();
		assertEquals(1, scores.size());
		assertTrue((String) scores.get(0), ((String) scores.get(0)).startsWith(account + "|"));

		// the metrics: a message that could not be sent is a failure, one relayed a forward
		SessionQosMetrics metrics = new SessionQosMetrics() {
			protected void updateScore(ConversationEntry session) {
			}
		};
		assertEquals(0, metrics.averageSetupTime(), 0);
		assertEquals(0, metrics.sessionsPerByte(), 0);
		assertEquals(0, metrics.forwardRatio(), 0);
		ConversationEntry failed = new ConversationEntry(new Message(friendId, new byte[1], "test"));
		failed.markOffline();
		metrics.recordSession(failed);
		ConversationEntry relayed = new ConversationEntry(new Message(friendId, new byte[1], "test"));
		relayed.setStatus(RouteType.FLIP);
		relayed.recordChange();
		relayed.markOnline();
		metrics.recordSession(relayed);
		assertEquals(1, metrics.getFailCount());
		assertEquals(1, metrics.getForwardCount());
		assertEquals(0.5, metrics.forwardRatio(), 0);
		assertEquals(2 / 3.0, metrics.sessionsPerByte(), 1e-9);

		peers.setPeerOffline(peer);
		assertFalse(peers.isPeerOnline(friendId));
		assertFalse(person.isOnline());
		assertEquals(ConnectionStatus.NOTCONNECTED, person.getConnectionStatus());
		listening.close();
	}
}
