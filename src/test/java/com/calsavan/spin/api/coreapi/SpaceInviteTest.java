package com.calsavan.spin.api.coreapi;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.io.File;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ServiceManager;
import unnamed.SpaceManager;
import unnamed.SpinTestSupport;

/**
 * Job 2 of the spaces issue, the email invitation, through coreapi as the UI
 * client calls it.  One peer plays both sides: the host sends the invitation
 * through the directory's mail relay, drops its own copy of the space, then
 * replays the invite the mail carries, as the invited person's client does.
 */
public class SpaceInviteTest {

	@BeforeClass
	public static void logIn() throws Exception {
		SpinTestSupport.peerKey("host@example.com");
		SpinTestSupport.login("host@example.com", "secret");
		ServiceManager.getInstance();
	}

	/** The invite the directory stand-in stored with the last mail to the email. */
	static File invite(String email) throws Exception {
		for (int i = 0; i < 100; i++) {
			File[] folders = SpinTestSupport.mailDir.listFiles();
			for (int j = 0; folders != null && j < folders.length; j++) {
				File file = new File(folders[j], "invite.spin");
				if (folders[j].getName().endsWith(" " + email) && new File(folders[j], "mail.txt").exists())
					return file;
			}
			Thread.sleep(100);
		}
		throw new AssertionError("no invite mailed to " + email);
	}

	@Test
	public void emailInvitationJoinsWithItsKeyOnly() throws Exception {
		Space space = Space.createNewSpace(Space.class.getName(), "Team");
		String id = space.getID();
		space.sendEmailInvite("guest@example.com", "pw1");
		File invite = invite("guest@example.com");
		String mail = SpinTestSupport.lastMail("guest@example.com");
		assertTrue(mail, mail.contains("Subject: host@example.com invites you to the space \"Team\""));
		assertTrue(mail, mail.contains("Members: host@example.com"));

		final CountDownLatch removed = new CountDownLatch(1);
		SpaceRemovedListener onRemoved = new SpaceRemovedListener() {
			public void spaceRemoved(Space s) { removed.countDown(); }
		};
		space.addSpaceRemovedListener(onRemoved);
		SpaceManager.getInstance().deleteSpace(id);
		assertTrue(removed.await(10, TimeUnit.SECONDS));

		final Space[] invitation = new Space[1];
		final CountDownLatch invited = new CountDownLatch(1);
		SpaceAddedListener onInvite = new SpaceAddedListener() {
			public void spaceAdded(Space s) {}
			public void spaceInvitation(Invitation i) { invitation[0] = (Space) i; invited.countDown(); }
		};
		Space.addSpaceAddedListener(onInvite, false);
		SpaceManager.getInstance().processInvite(invite.getPath());
		assertTrue("UI 500", invited.await(10, TimeUnit.SECONDS));
		assertTrue(invitation[0].isInvitation());
		assertFalse(invitation[0].isLocal());

		final CountDownLatch refused = new CountDownLatch(1);
		SpaceJoinedListener onJoin = new SpaceJoinedListener() {
			public void spaceJoined(Space s) {}
			public void spaceJoinFailed(Invitation i) { refused.countDown(); }
		};
		invitation[0].addSpaceJoinedListener(onJoin, false);
		invitation[0].joinSpace("wrong");
		assertTrue("UI -600", refused.await(10, TimeUnit.SECONDS));
		// the password the invitation was sent with opens its key
		assertTrue(SpaceManager.getSpace(id).unencryptInviteKey("pw1"));
		assertTrue(SpaceManager.getSpace(id).hasInviteKey());
	}
}
