package com.calsavan.spin.api.coreapi;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.calsavan.spin.account.Account;
import com.calsavan.spin.api.ui.UserInterfaceListener;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.lang.management.ManagementFactory;
import java.lang.management.ThreadInfo;
import java.lang.management.ThreadMXBean;
import java.util.Arrays;
import java.util.Vector;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.PersonManager;
import unnamed.SpinTestSupport;

/**
 * Persons through coreapi, with the UI messages (400, 420) and the events
 * they turn into; a known person's new details; an email look-up while a
 * person takes over its placeholder;
 * ids and invites with quotes, and more database users than connections.
 */
public class PersonTest {

	static Account account;
	static final Vector messages = SpinTestSupport.uiMessages;

	@BeforeClass
	public static void logIn() throws Exception {
		account = SpinTestSupport.start("pat@example.com", "secret1");
	}

	static void waitFor(String message) throws InterruptedException {
		SpinTestSupport.waitForUi(message);
	}

	@Test
	public void lookUpListLocalAndRemovePlaceholder() throws Exception {
		Person me = Person.getCurrentPerson();
		assertEquals(account.getAccountId(), me.getID());
		assertEquals("pat@example.com", me.getEmail());
		assertTrue(me.isOnline());
		assertSame(me, Person.getPerson(me.getID()));

		// an unknown email gets a placeholder whose id is the email
		Person bob = Person.getPersonByEmail("Bob@Example.com");
		waitFor("400 bob@example.com");
		assertEquals("bob@example.com", bob.getID());
		assertFalse(bob.hasAccount());
		assertFalse(bob.isOnline());
		assertEquals(ConnectionStatus.NOTCONNECTED, bob.getConnectionStatus());
		assertEquals(0, bob.getActivePeers().length);
		assertSame(bob, Person.getPersonByEmail("bob@example.com"));
		assertTrue(Arrays.asList(Person.getPersons()).containsAll(Arrays.asList(new Person[] { me, bob })));

		messages.clear();
		bob.setToLocal(true);
		assertTrue(bob.wasAddedLocally());
		assertTrue(new unnamed.Person("bob@example.com").isLocal()); // stored
		waitFor("400 bob@example.com");
		Thread.sleep(300); // handled on the UI messages' own thread, which looks the email up again

		final Vector removed = new Vector();
		PersonRemovedListener listener = new PersonRemovedListener() {
			public void personRemoved(Person person) {
				removed.add(person);
			}
		};
		bob.addPersonRemovedListener(listener);
		bob.remove();
		waitFor("420 bob@example.com");
		for (int i = 0; i < 100 && removed.isEmpty(); i++)
			Thread.sleep(50);
		assertEquals(Arrays.asList(new Object[] { bob }), removed);
		assertFalse(PersonManager.getInstance().containsPerson("bob@example.com"));
		assertEquals("", new unnamed.Person("bob@example.com").getEmail()); // row gone

		// only placeholders are removed
		me.remove();
		assertTrue(PersonManager.getInstance().containsPersonId(me.getID()));
	}

	@Test
	public void personFromNetworkTakesOverPlaceholderWithItsInvites() throws Exception {
		Space space = Space.createNewSpace("", "Invites");
		Person dan = Person.getPersonByEmail("dan@example.com");
		dan.setToLocal(true);
		// dan is offline: an invite to him is queued (as SpaceInviteMessageProcessor.sendInvites does)
		PersonManager.getInstance().getPerson("dan@example.com").addInvite(space.getID(), Person.getCurrentPerson().getID(), "KEY");
		assertEquals(1, count("SELECT COUNT(*) FROM SPACE_INVITES WHERE PERSON_ID = 'dan@example.com'"));
		waitFor("400 dan@example.com");
		Thread.sleep(300); // the UI messages are handled on their own thread

		final Vector added = new Vector();
		PersonAddedListener listener = new PersonAddedListener() {
			public void personAdded(Person person) {
				added.add(person.getID());
			}
		};
		Person.addPersonAddedListener(listener, false);
		unnamed.Person learned = new unnamed.Person("D4N", "dan@example.com");
		assertSame(learned, PersonManager.getInstance().addPerson(learned));
		waitFor("400 D4N");
		for (int i = 0; i < 100 && !added.contains("D4N"); i++)
			Thread.sleep(50);
		assertTrue(added.contains("D4N"));
		assertFalse(PersonManager.getInstance().containsPerson("dan@example.com"));
		assertEquals(0, count("SELECT COUNT(*) FROM PERSON WHERE ID = 'dan@example.com'"));
		assertEquals(1, count("SELECT COUNT(*) FROM SPACE_INVITES WHERE PERSON_ID = 'D4N' AND SPACE_ID = '" + space.getID() + "'"));
		unnamed.Person stored = new unnamed.Person("D4N");
		assertEquals("dan@example.com", stored.getEmail());
		assertTrue(stored.isLocal());

		// the coreapi person follows the new id; learning it again keeps the one entry
		assertEquals("D4N", dan.getID());
		assertTrue(dan.hasAccount());
		assertSame(learned, PersonManager.getInstance().addPerson(new unnamed.Person("D4N", "dan@example.com")));
		assertEquals(1, count("SELECT COUNT(*) FROM PERSON WHERE ID = 'D4N'"));
	}

	@Test
	public void knownPersonTakesNewDetailsAndTheInvitesQueuedForHisNewEmail() throws Exception {
		PersonManager persons = PersonManager.getInstance();
		persons.addPerson(new unnamed.Person("E11", "eli@example.com"));
		Space space = Space.createNewSpace("", "Eli");
		persons.getOrCreatePerson("eli@example.org").addInvite(space.getID(), Person.getCurrentPerson().getID(), "KEY");
		waitFor("400 eli@example.org");
		Thread.sleep(300); // the UI messages are handled on their own thread

		// a peer tells his new email
		persons.addPerson(new unnamed.Person("E11", "eli@example.org"));
		assertEquals("eli@example.org", Person.getPerson("E11").getEmail());
		assertEquals("eli@example.org", new unnamed.Person("E11").getEmail()); // stored
		assertFalse(persons.containsPerson("eli@example.org"));
		assertEquals(1, count("SELECT COUNT(*) FROM SPACE_INVITES WHERE PERSON_ID = 'E11' AND SPACE_ID = '" + space.getID() + "'"));
	}

	@Test
	public void emailLookUpWaitsWhileAPersonTakesOverItsPlaceholder() throws Exception {
		final PersonManager persons = PersonManager.getInstance();
		persons.getOrCreatePerson("fay@example.com").updateLocal(true);
		final unnamed.Person[] found = new unnamed.Person[1];
		final Thread lookUp = new Thread() {
			public void run() {
				found[0] = persons.getOrCreatePerson("fay@example.com");
			}
		};
		// the placeholder is local, so its successor is marked local (UI 400 F4Y)
		// after the placeholder has left the table and before the successor is in it
		UserInterfaceListener betweenTheTwo = new UserInterfaceListener() {
			public int message(int type, String text) {
				if (type == 400 && text.equals("F4Y") && lookUp.getState() == Thread.State.NEW) {
					lookUp.start();
					// until the look-up is done or waits for a lock this thread holds
					ThreadMXBean threads = ManagementFactory.getThreadMXBean();
					ThreadInfo info;
					while (lookUp.isAlive() && (info = threads.getThreadInfo(lookUp.getId())) != null
							&& info.getLockOwnerId() != Thread.currentThread().getId())
						Thread.yield();
				}
				return 0;
			}
		};
		UserInterfaceMessenger.addUIListener(betweenTheTwo);
		unnamed.Person learned = new unnamed.Person("F4Y", "fay@example.com");
		try {
			assertSame(learned, persons.addPerson(learned));
		} finally {
			UserInterfaceMessenger.removeUIListener(betweenTheTwo);
		}
		lookUp.join();
		assertSame(learned, found[0]);
		assertFalse(persons.containsPerson("fay@example.com"));
	}

	@Test
	public void idsAndInvitesWithQuotesAreStoredAsGiven() throws Exception {
		PersonManager persons = PersonManager.getInstance();
		Space space = Space.createNewSpace("", "Quotes");
		persons.addPerson(new unnamed.Person("O'H4R4", "ohara@example.com"));
		persons.getPerson("O'H4R4").addInvite(space.getID(), "Pat's", "K'Y");
		unnamed.Person stored = new unnamed.Person("O'H4R4");
		assertEquals("ohara@example.com", stored.getEmail());
		assertEquals(1, count("SELECT COUNT(*) FROM SPACE_INVITES WHERE PERSON_ID = 'O''H4R4' AND SENDER_ID = 'Pat''s'"));
		stored.updateLocal(true);
		assertTrue(new unnamed.Person("O'H4R4").isLocal());
	}

	@Test
	public void moreDatabaseUsersThanConnectionsEachGetOneInTurn() throws Exception {
		final unnamed.ConnectionManager db = unnamed.ConnectionManager.getInstance();
		for (int round = 1; round <= 2; round++) {
			Vector held = new Vector();
			while (held.size() < 6) // all the pool's connections
				held.add(db.getConnection());
			final java.sql.Connection[] seventh = new java.sql.Connection[1];
			Thread waiting = new Thread() {
				public void run() {
					seventh[0] = db.getConnection();
				}
			};
			waiting.setDaemon(true);
			waiting.start();
			Thread.sleep(300);
			db.releaseConnection((java.sql.Connection) held.remove(0));
			waiting.join(10000);
			assertNotNull("round " + round, seventh[0]);
			held.add(seventh[0]);
			while (!held.isEmpty())
				db.releaseConnection((java.sql.Connection) held.remove(0));
		}
	}

	static int count(String sql) throws Exception {
		java.sql.Connection c = unnamed.ConnectionManager.getInstance().getConnection();
		try {
			java.sql.ResultSet rs = c.createStatement().executeQuery(sql);
			rs.next();
			return rs.getInt(1);
		} finally {
			unnamed.ConnectionManager.getInstance().releaseConnection(c);
		}
	}

	@Test
	public void sessionsLocalPeerIsWrappedOnce() {
		Peer local = Session.getInstance().getLocalPeer();
		assertEquals(Session.getInstance().getLocalPeerID(), local.getID());
		assertSame(local, Session.getInstance().getLocalPeer());
	}
}
