/*
 * Keeps one wrapper per person in a static registry, over core unnamed.Person records from
 * PersonManager, in the same way Peer does. getPerson and the other factories go through
 * lookupPerson, which fetches the current core record for an ID or email. It then rebinds a
 * registered wrapper that matches by identity, person ID or email, and a new wrapper is made only
 * when none matches. disassociateFromCorePerson takes a wrapper out of the registry and posts its
 * removal, and the getters read the bound core record under the persons lock. isOnline and
 * wasAddedLocally compare with getCurrentPerson using ==, so they depend on lookups returning the
 * registered wrapper.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.spin.account.Account;
import com.calsavan.util.Mail;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.Iterator;
import java.util.Vector;

import unnamed.AccountManager;
import unnamed.PeerManager;
import unnamed.PersonManager;

/**
 * The Person class represents any members of Spin.
 */
public final class Person {
    private unnamed.Person corePerson;

    /**
     * Cached ID, which getID returns after disassociateFromCorePerson clears corePerson.
     */
    private String personID;

    /**
     * Registry of live wrappers, and the lock for all reads and rebinding of corePerson.
     */
    private static HashSet persons = new HashSet();

    static PersonAddedEvent personAddedEvent = new PersonAddedEvent();

    PersonChangedEvent personChangedEvent = new PersonChangedEvent(this);

    PersonRemovedEvent personRemovedEvent = new PersonRemovedEvent(this);

    static {
        // Runs on first use of the class, after the static fields above are initialized in textual
        // order, so CoreAPI is set up before any static method here runs.
        CoreAPI.init();
    }

    public static Person getPerson(String personID) throws UnknownPersonException {
        // A null or empty ID yields null rather than an exception.
        if (personID == null) return null;
        if (personID.equalsIgnoreCase("")) return null;

        synchronized (persons) {
            Person person = lookupPerson(personID);
            if (person == null) {
                unnamed.Person corePerson = getCorePerson(personID);
                if (corePerson == null) {
                    // An ID that cannot be resolved is an error here, whereas lookupPerson just
                    // returns null.
                    throw new UnknownPersonException(personID);
                }
                person = new Person(corePerson);
            }
            return person;
        }
    }

    public static Person getPersonByEmail(String email) throws InvalidEmailException {
        if (email == null)
            throw new InvalidEmailException("null!");
        // The format is checked before lookup, and an unknown person is also reported as
        // InvalidEmailException, so callers catch a single type.
        if (!Mail.isValidEmail(email))
            throw new InvalidEmailException(email);
        try {
            return getPerson(email);
        }
        catch (UnknownPersonException e) {
            throw new InvalidEmailException(email);
        }
    }

    static unnamed.Person getCorePerson(String s) {
        // Emails are lowercased and may create a record, so one address in any letter case maps to
        // the same core person; other strings are treated as existing person IDs.
        if (Mail.isValidEmail(s)) {
            String lowerCaseEmail = s.toLowerCase();
            return PersonManager.getInstance().getOrCreatePerson(lowerCaseEmail);
        }
        else {
            return PersonManager.getInstance().getPerson(s);
        }
    }

    private Person(unnamed.Person corePerson) {
        synchronized (persons) {
            this.corePerson = corePerson;
            personID = corePerson.getPersonId();
            persons.add(this);
        }
    }

    static void checkForIDUpdate(String personID) {
        // Called for its side effect: lookupPerson rebinds the wrapper to the current core record,
        // and the result is discarded.
        lookupPerson(personID);
    }

    static void disassociateFromCorePerson(String personID) {
        synchronized (persons) {
            // the core person is gone: lookupPerson would make a new placeholder for its email
            Person person = null;
            Iterator iter = persons.iterator();
            while (iter.hasNext()) {
                Person next = (Person)iter.next();
                if (next.getID().equals(personID)) person = next;
            }
            if (person != null) {
                persons.remove(person);
                // Listeners are notified before both events are disposed, and corePerson is nulled
                // last so that getID then returns the cached personID.
                person.personRemovedEvent.post();
                person.personRemovedEvent.dispose();
                person.personChangedEvent.dispose();
                person.corePerson = null;
            }
        }
    }

    static Person lookupPerson(String personID) {
        synchronized (persons) {
            unnamed.Person updateTo = getCorePerson(personID);
            if (updateTo == null) {
                return null;
            } else {
                Iterator iter = persons.iterator();
                while (iter.hasNext()) {
                    Person person = (Person)iter.next();
                    if (person.corePerson == updateTo) {
                        return person;
                    }
                    // Same ID under a replaced core object: the wrapper is rebound so callers keep
                    // the same wrapper.
                    if (person.corePerson.getPersonId().equals(updateTo.getPersonId())) {
                        person.corePerson = updateTo;
                        person.personID = updateTo.getPersonId();
                        return person;
                    }
                    // Matching by email, ignoring case, lets a wrapper keep its identity when the
                    // core record for that email comes back with a different person ID.
                    if (person.corePerson.getEmail().equalsIgnoreCase(updateTo.getEmail())) {
                        person.corePerson = updateTo;
                        person.personID = updateTo.getPersonId();
                        return person;
                    }
                }
                return null;
            }
        }
    }

    public final void remove() {
        synchronized (persons) {
            // Only asks PersonManager to drop the record; the wrapper stays in the registry here.
            PersonManager.getInstance().removePerson(corePerson.getPersonId());
        }
    }

    public static Person[] getPersons() {
        Vector personIDs = PersonManager.getInstance().getPersonIds();
        // The array is sized from the ID list, and an ID that no longer resolves leaves a null
        // entry.
        Person persons[] = new Person[personIDs.size()];
        for (int i = 0; i < personIDs.size(); i++) {
            try {
                persons[i] = getPerson(personIDs.get(i).toString());
            }
            catch (UnknownPersonException e) {
                assert (false);
                e.printStackTrace();
                persons[i] = null;
            }
        }
        return persons;
    }

    public static Person getCurrentPerson() {
        Account account = AccountManager.getInstance().getAccount();
        try {
            // The account ID is used directly as the person ID.
            return getPerson(account.getAccountId());
        }
        catch (UnknownPersonException e) {
            e.printStackTrace();
            assert (false);
            return null;
        }
    }

    public final String getID() {
        synchronized (persons) {
            return corePerson == null ? personID : corePerson.getPersonId();
        }
    }

    public Peer[] getActivePeers() {
        ArrayList peers = new ArrayList();
        Iterator iter = corePerson.getPeers();
        while (iter.hasNext()) {
            String peerID = (String)iter.next();
            // Peer.getPeer returns null for an ID that PeerManager does not know, so the array can
            // hold null entries.
            Peer peer = Peer.getPeer(peerID);
            peers.add(peer);
        }
        return (Peer[])peers.toArray(new Peer[0]);
    }

    public final String getName() {
        synchronized (persons) {
            return corePerson.getUsername();
        }
    }

    public final String getEmail() {
        synchronized (persons) {
            return corePerson.getEmail();
        }
    }

    public final String getRealName() {
        synchronized (persons) {
            return corePerson.getRealName();
        }
    }

    public final Thumbnail getThumbnail() {
        synchronized (persons) {
            return new Thumbnail(corePerson.getThumbnailType(), corePerson.getThumbnailData());
        }
    }

    public final boolean isOnline() {
        synchronized (persons) {
            // Calls getCurrentPerson while holding the persons lock, which works because Java
            // monitors are reentrant; the == test holds because lookups return the registered
            // wrapper.
            return corePerson.hasPeers() || getCurrentPerson() == this;
        }
    }

    public final boolean wasAddedLocally() {
        synchronized (persons) {
            return corePerson.isLocal() || getCurrentPerson() == this;
        }
    }

    public final void setToLocal(boolean isLocal) {
        synchronized (persons) {
            corePerson.updateLocal(isLocal);
        }
    }

    public final ConnectionStatus getConnectionStatus() {
        Iterator iter;
        // The status only rises: each check raises it through compareTo, so the result is the
        // highest level any of the person's peers reaches.
        ConnectionStatus connectionStatus = ConnectionStatus.NOTCONNECTED;
        synchronized (persons) {
            // Only fetching the iterator is locked; the peer checks run outside the lock.
            iter = corePerson.getPeers();
        }
        while (iter.hasNext()) {
            String peerID = (String)iter.next();
            final unnamed.Peer peer = PeerManager.getInstance().getPeer(peerID);
            // route status -1 and 0 go on to the relay checks below, 0 also starts route discovery
            switch (peer.getRouteStatus()) {
                case -1:
                    break;
                case 0:
                {
                    Thread daemon = new Thread(new Runnable() {
                        public void run() {
                            peer.determineRoute();
                        }
                    }, "Daemon: getRouteStatus");
                    // A daemon thread does not keep the JVM alive, and route discovery runs
                    // without delaying this call.
                    daemon.setDaemon(true);
                    daemon.start();
                    break;
                }
                case 1:
                    // A known route counts as direct, and continue skips the relay checks.
                    if (connectionStatus.compareTo(ConnectionStatus.DIRECT) < 0) {
                        connectionStatus = ConnectionStatus.DIRECT;
                    }
                    continue;
                default:
                    // Any other route status leaves this peer out of the result.
                    continue;
            }

            // Blocked counts as DIRECT, a relay as RELAYED and a pending relay request as
            // CONNECTING; only the first test that is true applies.
            if (peer.isBlocked()) {
                if (connectionStatus.compareTo(ConnectionStatus.DIRECT) < 0) {
                    connectionStatus = ConnectionStatus.DIRECT;
                }
            }
            else if (peer.hasRelay()) {
                if (connectionStatus.compareTo(ConnectionStatus.RELAYED) < 0) {
                    connectionStatus = ConnectionStatus.RELAYED;
                }
            }
            else if (peer.isRequestingRelay()) {
                if (connectionStatus.compareTo(ConnectionStatus.CONNECTING) < 0) {
                    connectionStatus = ConnectionStatus.CONNECTING;
                }
            }
        }
        return connectionStatus;
    }

    public boolean hasAccount() {
        // An ID that differs from the email, ignoring case, counts as having an account.
        return (!getID().equalsIgnoreCase(getEmail()));
    }

    public final boolean isMemberOf(Space space) {
        return space.isMember(this);
    }

    public static void addPersonAddedListener(PersonAddedListener listener, boolean bFireExisting) {
        personAddedEvent.add(listener, bFireExisting);
    }

    public static void removePersonAddedListener(PersonAddedListener listener) {
        personAddedEvent.remove(listener);
    }

    public void addPersonChangedListener(PersonChangedListener listener) {
        personChangedEvent.add(listener);
    }

    public void removePersonChangedListener(PersonChangedListener listener) {
        personChangedEvent.remove(listener);
    }

    public void addPersonRemovedListener(PersonRemovedListener listener) {
        personRemovedEvent.add(listener);
    }

    public void removePersonRemovedListener(PersonRemovedListener listener) {
        personRemovedEvent.remove(listener);
    }

    public String toString() {
        return getEmail() + " " + getID();
    }
}
