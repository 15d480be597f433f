package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.calsavan.spin.api.common.MetaData;
import com.calsavan.spin.api.coreapi.Space;

import java.io.File;
import java.io.StringReader;
import java.net.ServerSocket;
import java.security.cert.X509Certificate;

import javax.xml.parsers.DocumentBuilderFactory;

import org.apache.xerces.dom.DocumentImpl;
import org.bouncycastle.util.encoders.Base64;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Element;
import org.xml.sax.InputSource;

/**
 * The host side of a space (LocalSpace) taking the changes its members send,
 * and a member's copy (RemoteSpace) leaving: jobs 3 (sync) and 4 (members) of
 * the spaces issue, on one peer.  A guest
 * joins as SpaceJoinProcessor lets it (its invite key in the policy), then
 * its changes are applied as SpaceSyncMessageProcessor applies a member's
 * pending transactions.
 */
public class LocalSpaceTest {

	static String owner;

	@BeforeClass
	public static void logIn() throws Exception {
		PeerTestSupport.startLocalPeer("owner@example.com"); // the host's peer has its certificate
		owner = Session.getInstance().getPersonId();
	}

	/** A new space of the owner with a guest joined through an invite key. */
	static LocalSpace spaceWithGuest(String title, Person guest) throws Exception {
		Space created = Space.createNewSpace(Space.class.getName(), title);
		LocalSpace space = (LocalSpace) SpaceManager.getSpace(created.getID());
		String key = "key-" + title;
		space.store.setSubjectRead(key);
		assertFalse(space.allowJoin(guest.getPersonId()));
		assertTrue(space.addMember(key, guest));
		space.store.setPermission(guest.getPersonId(), space.isInviteable());
		space.store.clearSubjectRights(key);
		assertTrue(space.join(guest.getPersonId(), false));
		return space;
	}

	/** A member's copy of a resource, as it arrives in a SYNC (Resource.toXml). */
	static Resource copy(Resource resource, String name) {
		Resource copy = new Resource(resource.toXml(new DocumentImpl()));
		MetaData data = copy.getMetaData();
		data.put("name", name);
		try {
			copy.update(data);
		} catch (Exception e) {
			throw new IllegalStateException(e);
		}
		return copy;
	}

	@Test
	public void memberChangesAppliedByHost() throws Exception {
		Person guest = person("guest@example.com");
		LocalSpace space = spaceWithGuest("Sync", guest);
		String member = guest.getPersonId();
		long before = space.getLocalTimestamp();

		Resource added = new Resource(member, metaData(space, "report.txt"));
		SpinResourceManager.getInstance().addResource(added);
		String id = added.getResourceId();
		assertTrue(space.addResourceChange(new ConsumedTransaction(id, space.getSpaceId()), member, added) > -1);
		assertTrue(space.hasResource(id));
		assertEquals(before + 1, space.getLocalTimestamp());
		assertNotNull(space.getResourceDate(id));

		// a rename by the member keeps its new name on the host
		assertTrue(space.modifyResourceChange(new ModifyTransaction(id, space.getSpaceId()), member, copy(added, "final.txt")) > -1);
		assertEquals("final.txt", SpinResourceManager.getInstance().getResource(id).getName());
		assertEquals(space.getTransaction((int) space.getLocalTimestamp() - 1).getCommitDate(), space.getLatestVersionDate());

		assertTrue(space.removeObject(new RemoveTransaction(id, space.getSpaceId()), member) > -1);
		assertFalse(space.hasResource(id));
		assertEquals(before + 3, space.getLocalTimestamp());
	}

	@Test
	public void resourceFromIndentedXmlKeepsItsMetaData() throws Exception {
		Element element = DocumentBuilderFactory.newInstance().newDocumentBuilder().parse(new InputSource(new StringReader(
				"<RESOURCE ID=\"r1\" NAME=\"a.txt\">\n  <METADATA NAME=\"size\" VALUE=\"5\"/>\n</RESOURCE>"))).getDocumentElement();
		assertEquals("5", new Resource(element).getMetaData().get("size"));
	}

	@Test
	public void membersRemovedBannedFrozenAndThawed() throws Exception {
		Person guest = person("member@example.com");
		Person other = person("other@example.com");
		LocalSpace space = spaceWithGuest("Members", guest);
		String member = guest.getPersonId();
		assertTrue(space.isMember(member));

		// a member may not freeze, remove others or ban; the owner may
		assertFalse(space.freeze(member));
		assertTrue(space.freeze(owner));
		assertTrue(space.isFrozen());
		Resource file = new Resource(member, metaData(space, "frozen.txt"));
		SpinResourceManager.getInstance().addResource(file);
		assertEquals(-1, space.addResourceChange(new ConsumedTransaction(file.getResourceId(), space.getSpaceId()), member, file));
		assertTrue(space.thaw(owner));
		assertFalse(space.isFrozen());
		assertTrue(space.addResourceChange(new ConsumedTransaction(file.getResourceId(), space.getSpaceId()), member, file) > -1);

		assertFalse(space.removeMember(member, owner));
		assertFalse(space.banMember(member, other.getPersonId()));

		// removed by the owner: its next sync may not join it again
		LocalSpace removed = spaceWithGuest("Removed", other);
		assertTrue(removed.removeMember(owner, other.getPersonId()));
		assertFalse(removed.isMember(other.getPersonId()));
		assertFalse(removed.allowModify(other.getPersonId()));

		// banned: no longer a member, and may not join again
		assertTrue(space.banMember(owner, member));
		assertFalse(space.isMember(member));
		assertFalse(space.allowJoin(member));
		assertFalse(space.join(member, false));

		// leaving: a member removes itself
		LocalSpace second = spaceWithGuest("Leave", other);
		assertTrue(second.removeMember(other.getPersonId(), other.getPersonId()));
		assertFalse(second.isMember(other.getPersonId()));
		assertNull(second.attributes.get(other.getPersonId()));
	}

	@Test
	public void memberCopyGoesWithARemovalAfterItsJoinOnly() throws Exception {
		String me = Session.getInstance().getPersonId();
		assertTrue(SpaceManager.getInstance().addRemoteSpace("remote1", "Remote", "someone", "hostpeer", false));
		RemoteSpace copy = (RemoteSpace) SpaceManager.getSpace("remote1");
		copy.onJoinResult(true, 5);
		// invited again after a removal: the old REMOVE replayed keeps the copy
		copy.applyTransaction(new Transaction(me, "remote1", "3", "t3", new java.util.Date(), "AUTHORIZED", "REMOVE"));
		assertTrue(SpaceManager.getInstance().hasSpace("remote1"));
		copy.applyTransaction(new Transaction(me, "remote1", "6", "t6", new java.util.Date(), "AUTHORIZED", "REMOVE"));
		assertFalse(SpaceManager.getInstance().hasSpace("remote1"));
	}

	@Test
	public void memberPeerFromItsSyncGetsTheHostsMessages() throws Exception {
		String email = "peer@example.com";
		Person guest = new Person(PeerTestSupport.accountOf(email), email);
		PersonManager.getInstance().addPerson(guest);
		LocalSpace space = spaceWithGuest("Peers", guest);
		ServerSocket listening = new ServerSocket(0);
		File folder = new File(PeerTestSupport.keys.getParentFile(), "member");
		folder.mkdirs();
		String memberPeer = HashGenerator.md5HashString("member");
		X509Certificate certificate = PeerTestSupport.peerKeyStore(folder, memberPeer, guest.getPersonId(), listening.getLocalPort(), 1, email);

		// a member's SYNC: its space element carries the member peer's certificate
		SpaceSyncMessageProcessor sync = sync(space, guest, 0);
		assertEquals("", sync.currentElement.getAttribute(SpaceMessageInfo.ATTR_PUBLIC_KEY)); // not in the host's own
		sync.currentElement.setAttribute(SpaceMessageInfo.ATTR_PUBLIC_KEY, new String(Base64.encode(certificate.getEncoded())));
		assertEquals(1, new SpaceSyncMessageProcessor().process(message(sync, memberPeer)).getResult());
		// the host knows the peer, online, as the member's: its updates and invites go there
		assertTrue(PeerManager.getInstance().isPeerOnline(memberPeer));
		assertEquals(memberPeer, guest.getPeers().next());

		// the other way: this peer, a member of a space that peer hosts, sends it its own certificate
		assertTrue(SpaceManager.getInstance().addRemoteSpace("hosted", "Hosted", guest.getPersonId(), memberPeer, false));
		SpaceSyncMessageProcessor join = new SpaceSyncMessageProcessor();
		join.buildSpaceXml(SpaceManager.getSpace("hosted"));
		assertEquals(new String(Base64.encode(LocalPeer.getInstance().getCertificate().getEncoded())),
				join.currentElement.getAttribute(SpaceMessageInfo.ATTR_PUBLIC_KEY));
		listening.close();
	}

	@Test
	public void memberLeavingBySyncGetsTheHostsAnswer() throws Exception {
		Person guest = person("leaver@example.com");
		LocalSpace space = spaceWithGuest("Leaving", guest);
		// RemoteSpace.sync(): the member drops its copy and tells the host with a negative timestamp
		Message answer = new SpaceSyncMessageProcessor().process(message(sync(space, guest, -1000), "leaverpeer"));
		assertEquals(-1000, answer.getResult());
		assertTrue(answer.getDataLength() > 0);
		assertFalse(space.isMember(guest.getPersonId()));
	}

	@Test
	public void onlyMembersAndTheKeyHolderValidate() throws Exception {
		Person guest = person("valid@example.com");
		LocalSpace space = spaceWithGuest("Valid", guest);
		assertTrue(space.validateMember(guest.getPersonId()));
		// a stranger gets no view permission from being checked
		assertFalse(space.validateMember("id-stranger"));
		assertNull(space.store.permissionTable.get("id-stranger"));

		// an invitation's copy: the key is the local person's, not everyone's
		String me = Session.getInstance().getPersonId();
		assertTrue(SpaceManager.getInstance().addRemoteSpaceWithInviteKey("invited1", "Invited", "someone", "hostpeer", "key1", false));
		assertTrue(SpaceManager.getSpace("invited1").validateMember(me));
		assertFalse(SpaceManager.getSpace("invited1").validateMember("id-stranger"));
		assertFalse(SpaceManager.getInstance().hasMember("id-stranger", "invited1"));
	}

	@Test
	public void permissionsHoldForTheirOwnSpaceOnly() throws Exception {
		SpaceActionPermission one = SpaceActionPermission.createOwnerPermission("one");
		assertTrue(one.implies(SpaceActionPermission.createJoinPermission("one")));
		assertFalse(one.implies(SpaceActionPermission.createJoinPermission("two")));
		assertFalse(one.equals(SpaceActionPermission.createOwnerPermission("two")));

		LocalSpace space = (LocalSpace) SpaceManager.getSpace(Space.createNewSpace(Space.class.getName(), "Defaults").getID());
		assertTrue(space.allowJoin(owner));
		space.store.removeDefaultPermissions(1);
		assertFalse(space.allowJoin(owner));
	}

	@Test
	public void syncWaitsForTheSyncBeforeIt() throws Exception {
		final LocalSpace space = spaceWithGuest("Lock", person("lock@example.com"));
		space.startSync();
		Thread second = new Thread() {
			public void run() { space.startSync(); }
		};
		second.start();
		second.join(16000); // longer than a writer used to wait
		assertTrue(second.isAlive());
		space.finishSync();
		second.join(5000);
		assertFalse(second.isAlive());
		space.finishSync();
	}

	@Test
	public void pendingChangeLoadsWithoutAStamp() throws Exception {
		assertTrue(SpaceManager.getInstance().addRemoteSpace("pending1", "Pending", "someone", "hostpeer", false));
		RemoteSpace copy = (RemoteSpace) SpaceManager.getSpace("pending1");
		ConsumedTransaction added = new ConsumedTransaction("res-pending", "pending1");
		assertEquals(0, copy.history.handleAdd(added));
		// the member's peer starts again: its pending add waits for the host's stamp
		RemoteSpaceTransactionManager reloaded = new RemoteSpaceTransactionManager(copy);
		reloaded.loadTransactions();
		Transaction loaded = reloaded.getPendingAdd(added.getTransId());
		assertNull(loaded.getTransNum());
		assertTrue(loaded.authorize("1"));
	}

	/** A member's SYNC for the space at the timestamp, as SpaceSyncMessageProcessor builds it. */
	static SpaceSyncMessageProcessor sync(LocalSpace space, Person member, long timestamp) {
		SpaceSyncMessageProcessor sync = new SpaceSyncMessageProcessor();
		sync.buildSpaceXml(space);
		Element element = sync.document.createElement("SYNC");
		element.setAttribute("TIMESTAMP", Long.toString(timestamp));
		element.setAttribute("MEMBER_ID", member.getPersonId());
		sync.currentElement.appendChild(element);
		return sync;
	}

	/** The SYNC as it reaches the host from the member's peer. */
	static Message message(SpaceSyncMessageProcessor sync, String memberPeer) {
		Message message = new Message(LocalPeer.getInstance().getPeerId(), XmlMessageProcessor.serialize(sync.document), SpaceSyncMessageProcessor.LOG_TAG);
		message.setSource(memberPeer);
		return message;
	}

	/** A person as a JOIN brings it (SpaceJoinProcessor adds it to the PersonManager). */
	static Person person(String email) {
		Person person = new Person("id-" + email, email);
		PersonManager.getInstance().addPerson(person);
		return person;
	}

	static MetaData metaData(LocalSpace space, String name) {
		MetaData data = new MetaData();
		data.put("name", name);
		data.put("type", "text");
		data.put("spaceid", space.getSpaceId());
		return data;
	}
}
