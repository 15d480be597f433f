/*
 * Runs the single shared table of Person objects, kept in the inherited People Hashtable. Entries
 * are keyed by person id, or by email for temporary entries created when only an email is known.
 * getInstance does not return before PeerManager reports itself initialized; construction then
 * loads every stored person and adds the local account's person. getOrCreatePerson resolves an id
 * or email and otherwise creates a temporary entry whose id and email are both the given string.
 * addPerson later merges such an entry into the real one, moving its queued invites and deleting
 * it. New or changed entries are announced to UiNotifier.
 */
package unnamed;

import com.calsavan.spin.account.Account;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.util.Enumeration;
import java.util.Vector;

public class PersonManager extends PersonManagerData
{
	/**
	 * volatile makes a thread that sees a non-null value on the unlocked first check also see the
	 * fully built manager.
	 */
	private static volatile PersonManager instance = null;
	private static final Object LOCK = new Object();

	/*------------------------------------------------------------*/
	public static PersonManager getInstance()
	{
		// Double-checked creation: inside the lock, each round either builds the manager once
		// PeerManager is initialized and wakes the other waiters, or waits up to 500 ms and checks
		// again. An interrupt is printed and the loop goes on, so the call waits until the manager
		// exists.
		if ((instance == null))
		{
			synchronized (LOCK)
			{
				while ((instance == null))
				{
					if (PeerManager.isInitialized())
					{
						instance = new PersonManager();
						LOCK.notifyAll();
					}
					else
					{
						try
						{
							LOCK.wait(500);
						}
						catch (InterruptedException e)
						{
							e.printStackTrace();
						}

					}
				}
			}
		}
		return instance;
	}

	/*------------------------------------------------------------*/
	private PersonManager()
	{
		Log.dev("PersonManager", "PersonManager init");
		// Stored people are loaded first, so the local account's put replaces any stored entry
		// with the same id. That replacement is built from the account's id and email, without
		// load().
		loadPeople();

		// get the local person
		Account account = AccountManager.getInstance().getAccount();

		People.put(account.getAccountId(), new Person(account.getAccountId(), account.getEmail()));
	}

	/*------------------------------------------------------------*/
	public Person getPerson(final String personId)
	{
		// Matches the exact key only, with no email search; returns null for an unknown id.
		if (People.containsKey(personId))
		{
			return (Person) People.get(personId);
		}

		return null;
	}

	/*------------------------------------------------------------*/
	public synchronized Person getOrCreatePerson(final String personId)
	{
		if (People.containsKey(personId))
		{
			return (Person) People.get(personId);
		}

		// email lookup
		Enumeration e = People.elements();
		while (e.hasMoreElements())
		{
			Person person = (Person) e.nextElement();
			if (person.getEmail().equalsIgnoreCase(personId))
			{
				return person;
			}
		}

		// we don't have this person, creating a temporary entry for them
		Person person = new Person(personId, personId);
		person.insert();
		People.put(personId, person);

		// new person has been added to the people table, send it to the UI
		UiNotifier.getInstance().sendText(person.getPersonId());

		AccountManager.getInstance().update();

		return person;
	}

	/*------------------------------------------------------------*/
	public String getDisplayName(final String personId)
	{
		// getDisplayName and getAlias return the username or the email of a known id, and an empty
		// string for an unknown one.
		if (People.containsKey(personId))
		{
			return ((Person) People.get(personId)).getUsername();
		}

		return "";
	}

	/*------------------------------------------------------------*/
	public String getAlias(final String personId)
	{
		if (People.containsKey(personId))
		{
			return ((Person) People.get(personId)).getEmail();
		}

		return "";
	}

	/*------------------------------------------------------------*/
	public void removePerson(final String personId)
	{
		Person person = (Person) People.get(personId);
		// Only alias entries, whose email equals their id ignoring case, are removed; a real entry
		// passed here is left untouched.
		if (person != null && (person.getEmail().equalsIgnoreCase(person.getPersonId())))
		{
			// remove the email alias entry
			People.remove(personId);

			person.delete();

			UserInterfaceMessenger.sendUIMessage(420, person.getPersonId());
		}
	}
	
	/*------------------------------------------------------------*/
	public synchronized Person addPerson(Person person)
	{
		Person existingPerson;

		// Known id: the incoming data is synced into the existing entry if it differs. Then any
		// alias keyed by the incoming email hands its invites to the existing entry and is
		// deleted. The existing object, not the argument, is returned.
		if (People.containsKey(person.getPersonId()))
		{
			existingPerson = (Person) People.get(person.getPersonId());

			if (!existingPerson.matches(person))
			{
				existingPerson.syncWith(person);

				UiNotifier.getInstance().sendText(person.getPersonId());
			}

			// remove the email alias entry representing the info we are adding
			if (People.containsKey(person.getEmail()))
			{
				// delete the alias local database entry
				Person alias = (Person) People.remove(person.getEmail());
				alias.pushInvites(existingPerson);
				alias.delete();
			}

			return existingPerson;
		}

		// merge any invites queued under the email alias into the new entry
		if (People.containsKey(person.getEmail()))
		{
			existingPerson = (Person) People.remove(person.getEmail());
			existingPerson.pushInvites(person);

			if (existingPerson.isLocal())
			{
				person.updateLocal(true);
			}

			// delete the old local database entry
			existingPerson.delete();
		}

		// don't have an entry for this person, create one!!!!!!!!
		person.insert();
		People.put(person.getPersonId(), person);

		// new person has been added to the people table, send it to the UI
		UiNotifier.getInstance().sendText(person.getPersonId());

		return person;
	}

	/*------------------------------------------------------------*/
	public boolean isActivePerson(String personId)
	{
		// True only for a known id whose person holds at least one peer.
		return (People.containsKey(personId) && ((Person) People.get(personId)).hasPeers());
	}

	/**
	 * Both checks test the same key set, so an email is found only when it is itself a key, as
	 * with temporary entries; the emails of fully known people are not matched.
	 */
	public boolean containsPerson(String email)
	{
		return People.containsKey(email);
	}
	
	public boolean containsPersonId( String personId )
	{
		return People.containsKey( personId );
	}
	
	/*------------------------------------------------------------*/
	public Vector getPersonIds()
	{
		// The Vector is a snapshot of the keys and includes alias keys.
		return new Vector( People.keySet() );
	}
	
	/*------------------------------------------------------------*/
	public Vector getDisplayNames()
	{
		// Names come out in the Hashtable's enumeration order; any exception is logged and gives
		// null.
		try
		{
			Vector names = new Vector();
			Enumeration e = People.elements();

			while (e.hasMoreElements())
			{
				Person person = (Person) e.nextElement();
				names.add(person.getUsername());
			}

			return names;
		}
		catch (Exception e)
		{
			Log.err("PersonManager", e);
		}

		return null;
	}

	/*------------------------------------------------------------*/
	public synchronized void goOfflineAll()
	{
		// Holds this manager's lock and then each person's lock in turn while that person's peers
		// are drained.
		Enumeration e = People.elements();
		while (e.hasMoreElements())
		{
			Person person = (Person) e.nextElement();
			person.goOffline();
		}
	}
}

/*- The end -*/
