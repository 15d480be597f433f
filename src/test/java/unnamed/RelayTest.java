package unnamed;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import javax.crypto.SecretKey;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;

/**
 * The relay: a peer that can't be reached
 * directly asks the directory (method 43) for a relay, which names this
 * reachable peer; it connects here and its connection is kept (flipped).
 * Messages to it then go over that connection, which stays open, encrypted
 * and signed by MessageSecurity, and get their replies.  Its own requests
 * reach this peer too, and when its connection ends it finds a relay again.
 */
public class RelayTest {

	private static PeerTestSupport.Child child;
	private static Peer peer;

	@BeforeClass
	public static void startHiddenPeer() throws Exception {
		PeerTestSupport.startLocalPeer("relay@example.com");
		child = PeerTestSupport.startChild("hidden@example.com", false);
		peer = PeerManager.getInstance().addPeer(child.certificate, true);
		waitForFlippedConnection();
		assertTrue(child.logShows("Setting relayID " + LocalPeer.getInstance().getPeerId()));
	}

	private static void waitForFlippedConnection() throws Exception {
		long end = System.currentTimeMillis() + 60000;
		while (!HttpConnectionManager.getInstance().isConnected(child.peerId) && System.currentTimeMillis() < end)
			Thread.sleep(500);
		assertTrue("no flipped connection from the hidden peer", HttpConnectionManager.getInstance().isConnected(child.peerId));
	}

	@Test
	public void unreachablePeerIsReachedOverItsFlippedConnection() throws Exception {
		assertFalse(peer.determineRoute());

		// twice, as the space processors send: the public key fetched, so encrypted off the direct route
		for (int i = 0; i < 2; i++) {
			Message message = new Message(child.peerId, ("<PEER ID=\"" + LocalPeer.getInstance().getPeerId() + "\"/>").getBytes(),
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

	@Test
	public void keyBlocksOfAnyBytesComeBackWhole() throws Exception {
		RsaKeyGenerator keys = new RsaKeyGenerator();
		assertEquals(2048, keys.getPublicKey().getModulus().bitLength());
		byte[] block = new byte[300]; // longer than a block, every byte high
		Arrays.fill(block, (byte) 0xE9);
		RsaEncryptionEngine rsa = new RsaEncryptionEngine();
		String encrypted = rsa.encryptBlocks(block, keys.getPublicKey());
		assertNotNull(encrypted);
		assertFalse(encrypted.equals(rsa.encryptBlocks(block, keys.getPublicKey())));
		assertArrayEquals(block, rsa.decryptText(encrypted, keys.getPrivateKey()));
	}

	@Test
	public void everyMessageKeyTypeEncryptsAndDecrypts() throws Exception {
		byte[] data = "a message's data".getBytes();
		for (int i = 0; i < EncryptionAlgorithms.ALGORITHMS.length; i++) {
			int type = EncryptionAlgorithms.ALGORITHMS[i];
			SecretKey key = new SymmetricKeyGenerator(type, SeedGenerator.generateSeed()).getKey();
			assertNotNull("no key for type " + type, key);
			SymmetricEncryptionEngine engine = new SymmetricEncryptionEngine(type, key);
			assertArrayEquals(data, engine.decrypt(engine.encrypt(data)));
		}
		assertEquals("IDEA", new SymmetricKeyGenerator(SymmetricKeyGenerator.IDEA_ALGORITHM, 128).getKey().getAlgorithm());
		assertEquals("CAST5", new SymmetricKeyGenerator(SymmetricKeyGenerator.CAST5_ALGORITHM).getKey().getAlgorithm());
		assertEquals("Blowfish", new SymmetricKeyGenerator(SymmetricKeyGenerator.BLOWFISH_ALGORITHM, "seed").getKey().getAlgorithm());
	}

	@Test
	public void hiddenPeersOwnRequestReachesItsRelay() throws Exception {
		assertEquals("0", child.request(LocalPeer.getInstance().getPeerId()));
	}

	@Test
	public void hiddenPeerFindsItsRelayAgainWhenItsConnectionEnds() throws Exception {
		PeerHttpConnection flipped = HttpConnectionManager.getInstance().checkOutControlConnection(child.peerId);
		flipped.stop();
		flipped.disconnect();
		assertFalse(HttpConnectionManager.getInstance().isConnected(child.peerId));
		waitForFlippedConnection();
		assertTrue(child.logShows("Resetting relay ID to null."));
		assertTrue(relaySetAgain());

		// a relay that no longer knows it, as after a restart: found again all the same
		flipped = HttpConnectionManager.getInstance().checkOutControlConnection(child.peerId);
		PeerManager.getInstance().removePeer(child.peerId);
		PeerDataInterface.removePeerById(child.peerId);
		flipped.stop();
		flipped.disconnect();
		waitForFlippedConnection();
		assertTrue(relaySetAgain());
		peer = PeerManager.getInstance().addPeer(child.certificate, true);
	}

	/** @return whether the hidden peer logs within 10 s that it set its relay since it last reset it */
	private static boolean relaySetAgain() throws Exception {
		for (int i = 0; i < 20 && child.log().lastIndexOf("Setting relayID") < child.log().lastIndexOf("Resetting relay ID"); i++)
			Thread.sleep(500);
		return child.log().lastIndexOf("Setting relayID") > child.log().lastIndexOf("Resetting relay ID");
	}

	@AfterClass
	public static void stopChild() {
		if (child != null)
			child.stop();
	}
}
