package com.calsavan.util.swt;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;
import static org.junit.Assume.assumeTrue;

import com.calsavan.spin.api.coreapi.Person;

import java.util.Arrays;
import java.util.function.BooleanSupplier;

import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.TableItem;
import org.eclipse.swt.widgets.Text;
import org.junit.After;
import org.junit.BeforeClass;
import org.junit.Test;

import unnamed.ServiceManager;
import unnamed.SpinTestSupport;

/** Job 5: the person controls show the program's persons; the look-up adds the emails typed; the picker ticks the persons given. */
public class PersonControlsTest {

	private static Display display;
	private final Shell shell = new Shell(display);

	@BeforeClass
	public static void logIn() throws Exception {
		assumeTrue("SWT needs a display", System.getenv("DISPLAY") != null);
		SpinTestSupport.login("ann@example.com", "secret1");
		ServiceManager.getInstance(); // the persons come with the services the start runs after the login
		display = Display.getDefault();
	}

	@After
	public void close() {
		shell.dispose();
	}

	@Test
	public void lookupAddsTheTypedEmailsCheckedAndRefusesAMalformedOne() {
		PersonLookupTableView view = new PersonLookupTableView(shell, 2);
		Text emails = find(view, Text.class);
		emails.setText("bob@example.com; mailto:carol@example.org");
		assertTrue(view.lookupEmails(true));
		await(() -> view.getCheckedPeople().length == 2);
		String[] checked = { view.getCheckedPeople()[0].getEmail(), view.getCheckedPeople()[1].getEmail() };
		Arrays.sort(checked);
		assertEquals("[bob@example.com, carol@example.org]", Arrays.toString(checked));
		assertEquals("", emails.getText());

		emails.setText("dave@example.net; dave.example.net");
		assertFalse(view.lookupEmails(false));
		assertEquals("nobody is added", 2, view.getTable().getItemCount());
		assertEquals("dave@example.net; dave.example.net", emails.getText());
	}

	@Test
	public void allPeopleShowsLocallyAddedPersonsWithTheirIconButNotMe() throws Exception {
		Person.getPersonByEmail("erin@example.com").setToLocal(true);
		AllPeopleTableView all = new AllPeopleTableView(shell, false, 2);
		await(() -> item(all, "erin@example.com") != null);
		TableItem erin = item(all, "erin@example.com");
		assertEquals("erin@example.com  (unverified)", erin.getText());
		assertSame(IconCache.get(IconCache.iconPersonTemporary), erin.getImage());
		assertNull(item(all, "ann@example.com"));
		assertSame(IconCache.get(IconCache.iconPersonMe), IconCache.get(Person.getCurrentPerson()));
		assertSame("unknown types get the generic icon", DocumentIcons.getImage(""), DocumentIcons.getImage("nosuchtype"));
	}

	@Test
	public void pickerOpensWithTheGivenPersonsTicked() throws Exception {
		Person fay = Person.getPersonByEmail("fay@example.com");
		PersonsPickerDialog picker = new PersonsPickerDialog(new Person[] { fay }, shell, "Pick people", null);
		picker.setBlockOnOpen(false);
		picker.open();
		PersonLookupTableView view = find(picker.getShell(), PersonLookupTableView.class);
		assertEquals(Arrays.asList(fay), Arrays.asList(view.getCheckedPeople()));
		picker.close();
	}

	@Test
	public void packedColumnIsAsWideAsItsWidestChild() {
		Composite column = new Composite(shell, SWT.NONE);
		column.setLayout(new PackedColumnLayout());
		new Label(column, SWT.NONE).setText("a");
		Label wide = new Label(column, SWT.NONE);
		wide.setText("a much wider label");
		assertEquals(wide.computeSize(SWT.DEFAULT, SWT.DEFAULT).x + 6, column.computeSize(SWT.DEFAULT, SWT.DEFAULT).x);
	}

	private static TableItem item(PersonTableView view, String email) {
		for (TableItem item : view.table.getItems())
			if (((Person) item.getData()).getEmail().equals(email))
				return item;
		return null;
	}

	private static <T> T find(Composite parent, Class<T> type) {
		for (Control c : parent.getChildren()) {
			if (type.isInstance(c))
				return type.cast(c);
			if (c instanceof Composite && find((Composite) c, type) != null)
				return find((Composite) c, type);
		}
		return null;
	}

	// the persons arrive from the program's event thread through the display
	private static void await(BooleanSupplier condition) {
		long end = System.currentTimeMillis() + 10000;
		while (!condition.getAsBoolean() && System.currentTimeMillis() < end)
			if (!display.readAndDispatch()) {
				display.timerExec(20, () -> {});
				display.sleep();
			}
		assertTrue("timed out", condition.getAsBoolean());
	}
}
