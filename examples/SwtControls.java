import com.calsavan.spin.Spin;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.coreapi.Person;
import com.calsavan.util.swt.AllPeopleTableView;
import com.calsavan.util.swt.CoolBarManager;
import com.calsavan.util.swt.DisplayUtils;
import com.calsavan.util.swt.DocumentIcons;
import com.calsavan.util.swt.EnhancedToolBarManager;
import com.calsavan.util.swt.HorizontalImage;
import com.calsavan.util.swt.HorizontallyTiledImages;
import com.calsavan.util.swt.IconCache;
import com.calsavan.util.swt.MultilineInputDialog;
import com.calsavan.util.swt.PackedColumnLayout;
import com.calsavan.util.swt.PersonLookupTableView;
import com.calsavan.util.swt.PersonsPickerDialog;
import com.calsavan.util.swt.PrintComposite;
import com.calsavan.util.swt.SortByColumnSelectionListener;

import java.text.Collator;
import java.util.Arrays;
import java.util.Vector;

import org.eclipse.jface.action.Action;
import org.eclipse.jface.dialogs.IInputValidator;
import org.eclipse.jface.resource.ImageDescriptor;
import org.eclipse.jface.viewers.TableViewer;
import org.eclipse.jface.window.Window;
import org.eclipse.swt.SWT;
import org.eclipse.swt.graphics.Image;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Group;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Table;
import org.eclipse.swt.widgets.TableColumn;
import org.eclipse.swt.widgets.TableItem;

/**
 * The UI client's controls of com.calsavan.util.swt, each once, on the
 * program's display with the program's persons: starts the program as
 * Spin.main does; once an account is logged in (in the login window, or by
 * its saved password) it looks up the emails given as PersonLookupTableView's
 * Add does, and opens a window with the tool bars, the image canvases, the
 * all-people view, the look-up view, IconCache's person icons and a document
 * table with DocumentIcons.  The tool bar opens PersonsPickerDialog (the
 * persons looked up ticked), a
 * MultilineInputDialog whose text goes to support with the logs
 * (Log.sendLogsToSupport) and PrintComposite's print dialog.
 *
 * Usage: SwtControls [email ...]
 */
public class SwtControls {
	public static void main(final String[] args) throws Exception {
		Class.forName(Spin.class.getName()); // Spin's static start (user.data) before any setting is read
		Thread opener = new Thread("SwtControls") {
			public void run() {
				try {
					Person me = null;
					while (me == null) {
						Thread.sleep(200);
						try { me = Person.getCurrentPerson(); } catch (RuntimeException notYet) {}
					}
					say("logged in as " + me);
					for (int i = 0; i < args.length; i++) {
						Person p = Person.getPersonByEmail(args[i]);
						p.setToLocal(true);
						given.add(p);
						say("looked up " + p);
					}
					DisplayUtils.getOneShotUseOfDisplay().asyncExec(new Runnable() {
						public void run() { open(); }
					});
				} catch (Exception e) {
					e.printStackTrace(Log.getStandardPrintStream());
				}
			}
		};
		opener.setDaemon(true);
		opener.start();
		Spin.main(new String[0]);
	}

	static final Vector given = new Vector(); // the persons looked up, ticked when the picker opens

	// System.out goes to the log
	static void say(String s) { Log.getStandardPrintStream().println("CONTROLS " + s); }

	static void open() {
		final Shell shell = new Shell(DisplayUtils.getOneShotUseOfDisplay());
		shell.setText("SWT controls");
		if (DisplayUtils.getApplicationIcons() != null)
			shell.setImages(DisplayUtils.getApplicationIcons());
		shell.setLayout(new GridLayout(3, false));

		// tool bars: the enhanced one shows the actions' text, the cool bar only their icons
		Action pick = new Action("Pick people...") {
			public void run() {
				PersonsPickerDialog d = new PersonsPickerDialog((Person[]) given.toArray(new Person[0]), shell, "Pick people", null);
				d.open();
				say("picked " + (d.getResult() == null ? "nothing" : Arrays.asList(d.getResult()).toString()));
			}
		};
		Action support = new Action("Send logs to support...") {
			public void run() {
				MultilineInputDialog d = new MultilineInputDialog(shell, "Send logs to support",
						"Describe the problem; the logs go with it:", null, new IInputValidator() {
							public String isValid(String text) { return text.trim().length() == 0 ? "Say what went wrong" : null; }
						}, false);
				if (d.open() == Window.OK) {
					Log.sendLogsToSupport(d.getValue(), true);
					say("logs sent to support: " + d.getValue());
				}
			}
		};
		final Composite[] body = new Composite[1];
		Action print = new Action("Print") {
			public void run() {
				new PrintComposite().print(body[0], "SWT controls");
				say("print dialog closed");
			}
		};
		ImageDescriptor app = ImageDescriptor.createFromImage(IconCache.get(IconCache.iconApp16));
		pick.setImageDescriptor(ImageDescriptor.createFromImage(IconCache.get(IconCache.iconPersonOn)));
		support.setImageDescriptor(app);
		print.setImageDescriptor(ImageDescriptor.createFromImage(DocumentIcons.getImage("")));

		EnhancedToolBarManager tools = new EnhancedToolBarManager();
		tools.add(pick, true);
		tools.add(support, true);
		tools.add(print, true);
		tools.createControl(shell).setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		CoolBarManager cool = new CoolBarManager();
		cool.add(pick);
		cool.add(print);
		cool.createControl(shell);

		// the image canvases: a banner tiled between two ends, and one image
		HorizontallyTiledImages banner = new HorizontallyTiledImages(shell, SWT.NONE,
				IconCache.get(IconCache.iconApp16), IconCache.get(IconCache.iconPersonOn), IconCache.get(IconCache.iconApp16));
		banner.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1));
		new HorizontalImage(shell, SWT.NONE, IconCache.get(IconCache.iconApp48));

		body[0] = new Composite(shell, SWT.NONE);
		body[0].setLayoutData(new GridData(SWT.FILL, SWT.FILL, true, true, 3, 1));
		body[0].setLayout(new GridLayout(4, false));
		Group all = group(body[0], "All people");
		new AllPeopleTableView(all, false, 2).setLayoutData(size(260, 160));
		Group lookup = group(body[0], "Look up people");
		new PersonLookupTableView(lookup, 2).setLayoutData(size(300, 160));

		// IconCache's person icons, one a row in a packed column
		Group icons = group(body[0], "Person icons");
		icons.setLayout(new PackedColumnLayout());
		String[] names = { IconCache.iconPersonMe, IconCache.iconPersonOn, IconCache.iconPersonOff,
				IconCache.iconPersonConnecting, IconCache.iconPersonConnected, IconCache.iconPersonTemporary };
		for (int i = 0; i < names.length; i++) {
			Label l = new Label(icons, SWT.NONE);
			l.setImage(IconCache.get(names[i]));
			l.setToolTipText(names[i]);
		}

		// documents with their icons; a click on a column header sorts by it
		Group documents = group(body[0], "Documents");
		final Table table = new Table(documents, SWT.BORDER);
		table.setHeaderVisible(true);
		table.setLayoutData(size(220, 160));
		final TableViewer viewer = new TableViewer(table);
		SortByColumnSelectionListener sort = new SortByColumnSelectionListener() {
			protected TableViewer getTableViewer() { return viewer; }
			protected int compare(TableColumn column, Collator collator, Object e1, Object e2) {
				int c = table.indexOf(column);
				return collator.compare(((String[]) e1)[c], ((String[]) e2)[c]);
			}
			protected Image getAscendingImage() { return IconCache.get(IconCache.iconPersonOn); }
			protected Image getDescendingImage() { return IconCache.get(IconCache.iconPersonOff); }
		};
		String[] headers = { "Name", "Type" };
		for (int i = 0; i < headers.length; i++) {
			TableColumn c = new TableColumn(table, SWT.LEFT);
			c.setText(headers[i]);
			c.setWidth(100);
			c.addSelectionListener(sort);
		}
		viewer.setContentProvider(new org.eclipse.jface.viewers.ArrayContentProvider());
		viewer.setLabelProvider(new DocumentLabels());
		viewer.setInput(new String[][] { { "notes.txt", "txt" }, { "budget.xls", "xls" }, { "photo.png", "png" },
				{ "README", "" } });
		sort.sortBy(table.getColumn(0), true);

		shell.pack();
		shell.open();
		say("opened");
	}

	static class DocumentLabels extends org.eclipse.jface.viewers.LabelProvider
			implements org.eclipse.jface.viewers.ITableLabelProvider {
		public Image getColumnImage(Object element, int column) {
			return column == 0 ? DocumentIcons.getImage(((String[]) element)[1]) : null;
		}
		public String getColumnText(Object element, int column) { return ((String[]) element)[column]; }
	}

	static Group group(Composite parent, String title) {
		Group g = new Group(parent, SWT.NONE);
		g.setText(title);
		g.setLayout(new GridLayout());
		g.setLayoutData(new GridData(SWT.FILL, SWT.FILL, false, true));
		return g;
	}

	static GridData size(int width, int height) {
		GridData d = new GridData(SWT.FILL, SWT.FILL, true, true);
		d.widthHint = width;
		d.heightHint = height;
		return d;
	}
}
