package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import org.junit.AfterClass;
import org.junit.Test;

/**
 * Job 4 (and job 2 off the direct route): a peer that can't be reached
 * directly asks the directory (method 43) for a relay, which names this
 * reachable peer; it connects here and its connection is kept (flipped).
 * Messages to it then go over that connection, which stays open, encrypted
 * and signed by MessageSecurity, and get their replies.
 */
public class RelayTest {

	private static PeerTestSupport.Child child;

	@Test
	public void unreachablePeerIsReachedOverItsFlippedConnection() throws Exception {
		PeerTestSupport.startLocalPeer("relay@example.com");
		child = PeerTestSupport.startChild("hidden@example.com", false);
		Peer peer = PeerManager.getInstance().addPeer(child.certificate, true);

		long end = System.currentTimeMillis() + 60000;
		while (!HttpConnectionManager.getInstance().isConnected(child.peerId) && System.currentTimeMillis() < end)
			Thread.sleep(500);
		assertTrue("no flipped connection from the hidden peer", HttpConnectionManager.getInstance().isConnected(child.peerId));
		assertTrue(child.logShows("Setting relayID " + LocalPeer.requestRelay().getPeerId()));
		assertFalse(peer.determineRoute());

		// twice, as the space processors send: the public key fetched, so encrypted off the direct route
		for (int i = 0; i < 2; i++) {
			Message message = new Message(child.peerId, ("<PEER ID=\"" + LocalPeer.requestRelay().getPeerId() + "\"/>").getBytes(),
					PeerConnectProcessor.PROCESSOR_NAME);
			message.fetchPublicKey();
			assertTrue(message.isKeyLoaded());
			PendingReply reply = MessageRouter.getInstance().sendAndWait(message);
			MessageRouterTest.waitFor(reply);
			assertEquals(0, reply.getResult());
		}
		assertTrue(child.logShows("SecretKey recovered"));
		assertTrue(child.logShows("Signature OK"));
	}

	@AfterClass
	public static void stopChild() {
		if (child != null)
			child.stop();
	}
}
