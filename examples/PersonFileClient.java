import com.calsavan.spin.api.coreapi.*;
import com.calsavan.spin.api.ui.UserInterfaceListener;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;

import java.io.File;
import java.util.Arrays;

/**
 * The UI client's part for persons and files, on top of SpaceClient (its login and
 * steps): prints the UI messages the core sends, and adds these steps:
 *   person EMAIL-OR-ID | persons | local EMAIL | forget EMAIL | learn ID EMAIL |
 *   child PARENT FILE | children NAME | extract NAME DIR | uncache NAME
 * Usage: PersonFileClient email password mailFolder [stepsFile ...], then steps on stdin
 */
public class PersonFileClient {
	public static void main(final String[] args) throws Exception {
		UserInterfaceMessenger.addUIListener(new UserInterfaceListener() {
			public int message(int id, String text) { SpaceClient.say("UI " + id + " " + text); return 0; }
		});
		SpaceClient.run(args, PersonFileClient::step);
	}

	static void step(String line) throws Exception {
		String[] w = line.trim().split("\\s+");
		try {
			switch (w[0]) {
			case "person": Person p = w[1].indexOf('@') > 0 ? Person.getPersonByEmail(w[1]) : Person.getPerson(w[1]);
				SpaceClient.say("> " + line + "\nCLIENT person " + p + " account " + p.hasAccount() + " online " + p.isOnline()
						+ " " + p.getConnectionStatus() + " local " + p.wasAddedLocally()); return;
			case "persons": SpaceClient.say("> persons\nCLIENT persons " + Arrays.asList(Person.getPersons())); return;
			case "local": Person.getPersonByEmail(w[1]).setToLocal(true); break;
			case "forget": Person.getPersonByEmail(w[1]).remove(); break;
			case "learn": unnamed.PersonManager.getInstance().addPerson(new unnamed.Person(w[1], w[2])); break; // as a peer's details arrive
			case "child": BinaryResource.createNewBinaryResource(BinaryResource.class, SpaceClient.file(w[1]), new File(w[2])); break;
			case "children": SpaceClient.say("> " + line + "\nCLIENT children " + Arrays.asList(SpaceClient.file(w[1]).getChildResources(BinaryResource.class))); return;
			case "extract": SpaceClient.say("> " + line + "\nCLIENT extracted " + ((BinaryResource) SpaceClient.file(w[1])).extractFileTo(new File(w[2]), null)); return;
			case "uncache": SpaceClient.file(w[1]).removeArchivedData(); break;
			default: SpaceClient.step(line); return;
			}
			SpaceClient.say("> " + line.trim());
		} catch (Exception e) {
			SpaceClient.say("failed: " + e);
		}
	}
}
