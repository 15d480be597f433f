import com.calsavan.spin.Spin;
import com.calsavan.spin.api.coreapi.*;

import java.io.BufferedReader;
import java.io.File;
import java.io.InputStreamReader;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Vector;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import unnamed.ServiceManager;
import unnamed.SpaceManager;

/**
 * The UI client's part for spaces, and no more: starts the program as Spin.main
 * does, logs in (or creates the account, reading the activation key the
 * directory mailed), then calls coreapi for the steps given, one a line (from
 * the files named after the mail folder, then stdin), and prints the coreapi
 * events it receives.  Freeze, thaw and ban have no coreapi call: those
 * steps call the entry points the program has for them (SpaceManager).
 *
 * Usage: SpaceClient email password mailFolder [stepsFile ...], then steps on stdin
 * Steps: create T | use T | list | rename T | persistent on|off | me | invite EMAIL |
 *   email EMAIL [PW] | invitefile FILE | invitemail | join [PW] | add FILE | files | renamefile OLD NEW |
 *   removefile NAME | history | members | remove EMAIL | leave | ban EMAIL | freeze | thaw |
 *   meta [K V] | sync | sleep S | quit
 */
public class SpaceClient {
	static Space space; // the space the steps work on
	static File mailFolder;

	/** The client's type of space: its metadata is the client's to write. */
	public static class Shared extends Space {
		void setMeta(String key, String value) throws ModifyMetaDataException {
			MetaDataWriter md = new MetaDataWriter();
			md.put(key, value);
			modifyMetaData(md);
		}
	}
	static final Vector held = new Vector(); // the events keep their listeners weakly

	/** What a client does with a step. */
	interface Steps {
		void step(String line) throws Exception;
	}

	public static void main(final String[] args) throws Exception {
		run(args, SpaceClient::step);
	}

	/** Starts the program, logs in, then hands each step to the client's steps. */
	static void run(final String[] args, final Steps client) throws Exception {
		Class.forName(Spin.class.getName()); // its start sets user.data, which the settings read
		Thread steps = new Thread("SpaceClient") {
			public void run() {
				try {
					mailFolder = new File(args[2]);
					logIn(args[0], args[1], mailFolder);
					for (int i = 3; i < args.length; i++) // files of steps, one a line
						for (String line : Files.readAllLines(new File(args[i]).toPath()))
							client.step(line);
					BufferedReader in = new BufferedReader(new InputStreamReader(System.in));
					for (String line; (line = in.readLine()) != null;)
						client.step(line);
				} catch (Throwable t) {
					t.printStackTrace();
				}
				Session.getInstance().shutdownSpin();
			}
		};
		steps.setDaemon(true);
		steps.start();
		Spin.main(new String[0]);
	}

	static final java.io.PrintStream out = System.out; // the program sends System.out to its log

	static final Vector events = new Vector(); // the events received, for the steps that wait on one

	static void say(String s) {
		out.println("CLIENT " + s);
		if (s.startsWith("EVENT "))
			synchronized (events) { events.add(s); events.notifyAll(); }
	}

	/** Waits (up to a minute) for an event containing one of the words after the first n events. */
	static void await(int n, String... words) throws InterruptedException {
		long end = System.currentTimeMillis() + 60000;
		synchronized (events) {
			for (; System.currentTimeMillis() < end; events.wait(500))
				for (int i = n; i < events.size(); i++)
					for (String word : words)
						if (((String) events.get(i)).contains(word))
							return;
		}
		say("no event " + Arrays.asList(words));
	}

	static void logIn(final String email, final String password, final File mail) throws Exception {
		final SecurityDialogHelper helper = new SecurityDialogHelper();
		final Object done = new Object();
		SessionStateListener login = new SessionStateListener() {
			public void loggedIn() {}
			public void preLogin() {}
			public void loginRequired(String user, String pw, boolean save) {
				say("login " + helper.loginHostedAccount(email, password, true).getMessage());
			}
			public void accountRequired() {
				SecurityDialogResponse r = helper.loginHostedAccount(email, password, true); // an account of the directory
				say("login " + r.getMessage());
				if (r.getCode() == 100)
					return;
				say("key " + helper.generateAccountKey(email, password).getMessage());
				say("account " + helper.validateNewUser(email, password, activationKey(mail, email), true, email, 4).getMessage());
			}
		};
		held.add(login);
		Session.getInstance().addSessionStateListener(login);
		UpdateListener update = new UpdateListener() { // the version check follows the login
			public void betaAlert(String production) { say("EVENT beta, production version " + production); }
			public void updateAlert(String version, String url) { say("EVENT update " + version + " at " + url); }
			public void forcedUpdateAlert(String version) { say("EVENT forced update " + version); }
		};
		held.add(update);
		Session.getInstance().addUpdateListener(update);
		Person me = null;
		while (me == null) {
			Thread.sleep(200);
			try { me = Person.getCurrentPerson(); } catch (NullPointerException notYet) {}
		}
		ServiceManager.getInstance(); // the services Spin starts after the login
		say("logged in as " + email + ", person " + me.getID());
		listen();
	}

	static String activationKey(File mail, String email) {
		try {
			File[] folders = mail.listFiles();
			Arrays.sort(folders);
			for (int i = folders.length - 1; i >= 0; i--)
				if (folders[i].getName().endsWith(" " + email.toLowerCase())) {
					Matcher m = Pattern.compile("activation key is: (\\S+)").matcher(new String(Files.readAllBytes(new File(folders[i], "mail.txt").toPath())));
					if (m.find())
						return m.group(1);
				}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return "";
	}

	static void listen() {
		SpaceAddedListener added = new SpaceAddedListener() {
			public void spaceAdded(Space s) { say("EVENT space added " + s); watch(s); }
			public void spaceInvitation(Invitation i) { say("EVENT invitation " + i); space = (Space) i; watch(space); }
		};
		DownloadProgressListener downloads = new DownloadProgressListener() {
			public void begin(BinaryResource r) { say("EVENT download begins " + r); }
			public void progress(BinaryResource r, double value) {}
			public void done(BinaryResource r, boolean ok) { say("EVENT download done " + r + " " + ok); }
		};
		held.add(added);
		held.add(downloads);
		Space.addSpaceAddedListener(added, false);
		Session.addDownloadProgressListener(downloads);
	}

	static void watch(Space s) {
		if (held.contains(s))
			return;
		held.add(s);
		Object l = new Listeners();
		held.add(l);
		s.addSpaceJoinedListener((SpaceJoinedListener) l, false);
		s.addSpaceChangedListener((SpaceChangedListener) l);
		s.addSpaceRemovedListener((SpaceRemovedListener) l);
		s.addMemberAddedListener((MemberAddedListener) l, false);
		s.addMemberRemovedListener((MemberRemovedListener) l);
		s.addResourceAddedListener((ResourceAddedListener) l, false);
	}

	static class Listeners implements SpaceJoinedListener, SpaceChangedListener, SpaceRemovedListener,
			MemberAddedListener, MemberRemovedListener, ResourceAddedListener, ResourceRemovedListener, ResourceChangedListener {
		public void spaceJoined(Space s) { say("EVENT joined " + s); }
		public void spaceJoinFailed(Invitation i) { say("EVENT join failed " + i); }
		public void spaceChanged(Space s) { say("EVENT space changed " + s); }
		public void spaceRemoved(Space s) { say("EVENT space removed " + s); }
		public void memberAdded(Space s, Person p) { say("EVENT member added " + p + " to " + s); }
		public void memberRemoved(Space s, Person p) { say("EVENT member removed " + p + " from " + s); }
		public void resourceAdded(Resource r) { say("EVENT resource added " + r); r.addResourceRemovedListener(this); r.addResourceChangedListener(this); }
		public void resourceRemoved(Resource r) { say("EVENT resource removed " + r); }
		public void resourceChanged(Resource r) { say("EVENT resource changed " + r); }
	}

	/** The invite of the last invitation mailed to the current person. */
	static File lastInvite() {
		File[] folders = mailFolder.listFiles();
		Arrays.sort(folders);
		for (int i = folders.length - 1; i >= 0; i--)
			if (folders[i].getName().endsWith(" " + Person.getCurrentPerson().getEmail()) && new File(folders[i], "invite.spin").exists())
				return new File(folders[i], "invite.spin");
		throw new IllegalStateException("no invitation mailed");
	}

	static Resource file(String name) {
		Resource[] all = space.getAllResources();
		for (int i = 0; i < all.length; i++)
			if (all[i].getResourceName().equals(name))
				return all[i];
		throw new IllegalArgumentException("no file " + name);
	}

	static void step(String line) throws Exception {
		if (line.trim().length() == 0 || line.trim().startsWith("#"))
			return;
		String[] w = line.trim().split("\\s+");
		String a = w.length > 1 ? w[1] : null;
		String rest = line.trim().substring(w[0].length()).trim(); // a name or path with spaces
		say("> " + line.trim());
		int seen = events.size();
		try {
			switch (w[0]) {
			case "create": space = Space.createNewSpace(Shared.class.getName(), rest); watch(space); say("created " + space); break;
			case "use": space = null; for (Space s : Space.getSpaces()) if (s.getSpaceName().equals(rest)) space = s; if (space == null) throw new IllegalArgumentException("no space " + rest); watch(space); say("using " + space); break;
			case "list":
				SpaceManager m = SpaceManager.getInstance();
				say("spaces " + Arrays.asList(Space.getSpaces()));
				say("owned " + m.getAllOwnedSpaceNames() + " hosted " + m.getHostedSpaceNames() + " announced " + m.getLocalSpaceNames());
				break;
			case "rename": space.setSpaceName(rest); say("renamed " + space); break;
			case "persistent": space.setPersistent("on".equals(a)); say("persistent " + space.isPersistent()); break;
			case "me": say("person " + Person.getCurrentPerson().getID()); break;
			case "invite": space.invite(Person.getPersonByEmail(a), java.util.UUID.randomUUID().toString()); break;
			case "email": space.sendEmailInvite(a, w.length > 2 ? w[2] : null); break;
			case "invitefile": SpaceManager.getInstance().processInvite(rest); await(seen, "invitation"); break;
			case "invitemail": SpaceManager.getInstance().processInvite(lastInvite().getPath()); await(seen, "invitation"); break;
			case "join": space.joinSpace(a); await(seen, "joined", "join failed"); break;
			case "add": say("added " + BinaryResource.createNewBinaryResource(BinaryResource.class, space, new File(rest))); break;
			case "files":
				for (Resource r : space.getAllResources())
					say("file " + r.getResourceName() + " added " + r.getResourceAddedDate() + " #" + r.getAddPosition()
							+ (r instanceof BinaryResource ? " archived " + ((BinaryResource) r).isArchived() : ""));
				break;
			case "renamefile": file(a).setResourceName(w[2]); break;
			case "removefile": file(a).remove(); break;
			case "history": say("created " + space.getCreationDate() + " last modified " + space.getLastModifiedDate()); break;
			case "members": say("members " + Arrays.asList(space.getMembers()) + " owner " + space.getOwner() + " host peer " + (space.getHostPeer() == null ? "unknown" : space.getHostPeer().getID())); break;
			case "remove": say("removed " + space.removeMember(Person.getPersonByEmail(a))); break;
			case "leave": space.remove(); break;
			case "ban": SpaceManager.getInstance().banMember(Person.getPersonByEmail(a).getID(), space.getID()); break;
			case "freeze": SpaceManager.getInstance().freezeSpace(space.getID()); break;
			case "thaw": SpaceManager.getInstance().thawSpace(space.getID()); break;
			case "meta":
				if (a != null)
					((Shared) space).setMeta(a, w[2]);
				MetaDataReader md = space.getMetaData();
				for (java.util.Enumeration k = md.getKeys(); k.hasMoreElements();) {
					String key = (String) k.nextElement();
					say("meta " + key + "=" + md.getString(key));
				}
				break;
			case "sync": space.synchCoreSpace(); break;
			case "sleep": Thread.sleep(Long.parseLong(a) * 1000); break;
			case "quit": Session.getInstance().shutdownSpin(); break;
			default: say("unknown step " + w[0]);
			}
		} catch (Exception e) {
			say("failed: " + e);
		}
	}
}
