/*
 * Keeps one person's id and email, plus the ids of the peers that person is currently reachable
 * through, and keeps that peer list in step with PeerManager, PersonManager and the UI.
 * updatePeers reconciles the list against a fresh one: newly seen peers are connected and
 * announced, and missing ones are disconnected and announced. goOffline drains the list the same
 * way. Space invites queued in the inherited invites table, keyed by space id, are resent when a
 * peer comes up or on acceptInvite. The person can also be read from and written to a PERSON
 * element with ID and EMAIL attributes.
 */
package unnamed;

import com.calsavan.spin.api.common.Log;

import java.util.ArrayList;
import java.util.Enumeration;
import java.util.Iterator;

import org.apache.xerces.dom.DocumentImpl;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

public class Person extends PersonData
{
	/**
	 * These three names are shared by the element constructor and the three serializers below, so
	 * changing one changes both reading and writing.
	 */
	private static final String EMAIL_ATTRIBUTE = "EMAIL";
	private static final String ID_ATTRIBUTE = "ID";
	private static final String ELEMENT_NAME = "PERSON";

	/**
	 * Holds peer id strings, each at most once because updatePeers checks contains before adding.
	 * goOffline and updatePeers change it under this object's lock; getPeers and hasPeers read it
	 * without the lock.
	 */
	private ArrayList peers = new ArrayList();

	/*------------------------------------------------------------*/
	public Person(final String npersonId)
	{
		// Sets the id and then calls the inherited load() to fill the remaining fields; the other
		// two constructors never call load().
		super.personId = npersonId;
		load();
	}

	/*------------------------------------------------------------*/
	public Person(final String npersonId, final String nemail)
	{
		super.personId = npersonId;
		email = nemail;
	}

	/*------------------------------------------------------------*/
	public Person(Element pXml)
	{
		// DOM getAttribute returns an empty string, not null, when an attribute is absent, so a
		// bare PERSON element gives an empty id and email.
		super.personId = pXml.getAttribute(ID_ATTRIBUTE);
		email = pXml.getAttribute(EMAIL_ATTRIBUTE);
	}

	/*------------------------------------------------------------*/
	public Iterator getPeers()
	{
		// The iterator runs over the live list, not a copy, so removing through it changes this
		// person's peers.
		return peers.iterator();
	}

	/*------------------------------------------------------------*/
	public byte[] getData()
	{
		return null;
	}

	/*------------------------------------------------------------*/
	public void delete()
	{
		super.delete();
	}

	/*------------------------------------------------------------*/
	public boolean hasPeers()
	{
		// PersonManager.isActivePerson relies on this: a person counts as active while at least
		// one peer id is held.
		return !peers.isEmpty();
	}

	/*------------------------------------------------------------*/
	public void setEmail(String pEmail)
	{
		email = pEmail;
	}

	/*------------------------------------------------------------*/
	public synchronized void goOffline()
	{
		// Takes peers from the front one at a time, disconnecting each and sending
		// "personId|peerId" to the UI. The offline line is logged once per removed peer, and
		// nothing happens when the list is already empty.
		while (!peers.isEmpty())
		{
			final String peerId = (String) peers.remove(0);

			PeerManager.getInstance().disconnectPeer(peerId);

			UiNotifier.getInstance().sendText(super.personId + "|" + peerId);

			Log.dev("Person", email + " is now OFFLINE.");
		}
	}

	/*------------------------------------------------------------*/
	public synchronized void updatePeers(ArrayList incomingPeers)
	{
		// First pass: each incoming id not yet held is added and activated. A duplicate inside
		// incomingPeers is added once, because the contains check sees the earlier add.
		for (int i = 0; i < incomingPeers.size(); i++)
		{
			final String peerId = (String) incomingPeers.get(i);

			if (!peers.contains(peerId))
			{
				Log.dev("Person", "Activating peer " + peerId + " for " + email);

				peers.add(peerId);

				// When this person's id is already in the table, addPerson only syncs the existing
				// entry if it differs, rather than inserting a second one.
				PersonManager.getInstance().addPerson(this);

				Peer peer = PeerManager.getInstance().getPeer(peerId);

				// An unknown peer id stays in peers even though no connection is made, and queued
				// invites are still processed for it.
				if (peer != null)
				{
					peer.resetRoute();

					PeerManager.getInstance().connectPeer(peerId);

					// update the person
					UiNotifier.getInstance().sendText(super.personId + "|" + peerId);
				}
				else
				{
					Log.err("Person", "Received peer information for unknown peer " + peerId);
				}

				// See if we have any queued invites for this person
				processQueuedInvites();
			}
		}

		// Second pass: the copy is taken before retainAll so that it still holds the ids being
		// dropped. Example: peers [a,b,c] and incoming [b,d] become [a,b,c,d] after the first
		// pass; retainAll leaves [b,d], and removed becomes [a,c], each of which is disconnected
		// and reported.
		ArrayList removed = new ArrayList( peers );
		
		peers.retainAll( incomingPeers );
		removed.removeAll( incomingPeers );
		
		while ( !removed.isEmpty() )
		{
			String peer = (String) removed.remove(0);
			Log.dev( "Person", "Removing Single Peer: " + peer );
			
			peers.remove(peer);

			PeerManager.getInstance().disconnectPeer(peer);

			// update the person
			UiNotifier.getInstance().sendText(super.personId + "|" + peer);			

			Log.dev( "Person", "Finished Removing Single Peer: " + peer );			
		}
	}

	/*------------------------------------------------------------*/
	public void processQueuedInvites()
	{
		Log.dev("Person", "Checking queued invites");

		// Every queued invite whose space still exists is resent with its sender, person and key.
		// A SpaceNotFoundException drops that invite instead. Within this class an invite leaves
		// the queue only through that path or through addSpace, so a resent invite stays queued.
		if (!invites.isEmpty())
		{
			Enumeration e = invites.elements();

			while (e.hasMoreElements())
			{
				SpaceInvite invite = (SpaceInvite) e.nextElement();
				String spaceHash = invite.getSpaceId();

				try
				{
					Space space = SpaceManager.getSpace(spaceHash);
					Log.dev("Person", "Found remote invite to " + space.getName() + " for " + getEmail());

					SpaceInviteMessageProcessor accept = new SpaceInviteMessageProcessor();
					accept.sendInvites(space, invite.getSenderId(), invite.getPersonId(), invite.getInviteKey());
				}
				catch (SpaceNotFoundException ex)
				{
					removeInvite(spaceHash);
				}
			}
		}
	}

	/*------------------------------------------------------------*/
	public void acceptInvite(String spaceId)
	{
		// Does the same as one step of processQueuedInvites, for a single space id, and does
		// nothing if no invite is queued for it.
		SpaceInvite invite = (SpaceInvite) invites.get(spaceId);

		if (invite != null)
		{
			try
			{
				Space space = SpaceManager.getSpace(spaceId);
				Log.dev("Person", "Sending queued invite to " + space.getName() + " for " + getEmail());

				SpaceInviteMessageProcessor accept = new SpaceInviteMessageProcessor();
				accept.sendInvites(space, invite.getSenderId(), invite.getPersonId(), invite.getInviteKey());
			}
			catch (SpaceNotFoundException ex)
			{
				removeInvite(spaceId);
			}
		}
	}

	/*------------------------------------------------------------*/
	public void addSpace(String spaceId)
	{
		// the invite reached the person: it need not stay queued
		if (invites.containsKey(spaceId))
		{
			removeInvite(spaceId);
		}
	}

	/*------------------------------------------------------------*/
	public org.w3c.dom.Element newXmlElement()
	{
		// The element belongs to a new DocumentImpl of its own, so under DOM rules it must be
		// imported before it can be appended into another document.
		DocumentImpl doc = new DocumentImpl();
		Element element = doc.createElement(ELEMENT_NAME);
		element.setAttribute(ID_ATTRIBUTE, super.personId);
		element.setAttribute(EMAIL_ATTRIBUTE, email);
		return element;
	}

	/*------------------------------------------------------------*/
	public org.w3c.dom.Element toXml(org.w3c.dom.Document doc)
	{
		Element element = doc.createElement(ELEMENT_NAME);
		element.setAttribute(ID_ATTRIBUTE, super.personId);
		element.setAttribute(EMAIL_ATTRIBUTE, email);
		return element;
	}

	/*------------------------------------------------------------*/
	public org.w3c.dom.Element toDomElement(org.w3c.dom.Document document)
	{
		Element element = document.createElement(ELEMENT_NAME);
		element.setAttribute(ID_ATTRIBUTE, super.personId);
		element.setAttribute(EMAIL_ATTRIBUTE, email);
		return element;
	}
}

/*- The end -*/
