package unnamed;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.calsavan.spin.Spin;
import com.calsavan.spin.api.ui.UserInterfaceListener;
import com.calsavan.spin.api.ui.UserInterfaceMessenger;
import com.calsavan.util.swt.DisplayUtils;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.util.Vector;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import org.apache.xerces.dom.DocumentImpl;
import org.eclipse.swt.SWT;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Event;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.junit.BeforeClass;
import org.junit.Test;
import org.w3c.dom.Document;
import org.w3c.dom.Element;

/**
 * Software update: the version check between a peer and the version authority
 * (SpinUpdateMessageProcessor, UpdateManager) and the upgrade wizard
 * (TestUpgrade, UpgradeProcessorWizard, DownloadThread).
 */
public class SoftwareUpdateTest {

	/** the UI messages heard, as "code|message" */
	static final Vector heard = new Vector();
	static File installDir;

	@BeforeClass
	public static void setUp() throws Exception {
		SpinTestSupport.setUp();
		// the update folders (updates, setup) are in the installation folder, user.dir
		installDir = SpinTestSupport.dataDir;
		System.setProperty("user.dir", installDir.getPath());
		System.setProperty("NoSplash", "true");

		// the SWT loop, as Spin.main runs it (the splash makes the display on this thread)
		new Thread("UI") {
			public void run() {
				Spin.splash.getClass();
				DisplayUtils.init(new Thread());
			}
		}.start();
		while (DisplayUtils.getOneShotUseOfDisplay() == null)
			Thread.sleep(50);

		UserInterfaceMessenger.addUIListener(new UserInterfaceListener() {
			public int message(int code, String msg) {
				heard.add(code + "|" + msg);
				return 0;
			}
		});
		SpinTestSupport.login("upd@example.com", "secret1");
		ServiceManager.getInstance();
	}

	/** A VERSION_CHECK document as sendVersionCheck builds it, from a peer at the given version. */
	private static Message versionCheck(String version) {
		Document doc = new DocumentImpl();
		Element check = doc.createElement("VERSION_CHECK");
		check.setAttribute("COMPONENT_VERSIONS", "[spin-" + version + "]");
		check.setAttribute("TD_VERSION", version);
		doc.appendChild(check);
		return new Message(new Location("127.0.0.1", 443), XmlMessageProcessor.serialize(doc),
				SpinUpdateMessageProcessor.NAME);
	}

	private static File zip(File file, String[] names) throws Exception {
		ZipOutputStream out = new ZipOutputStream(new FileOutputStream(file));
		for (int i = 0; i < names.length; i++) {
			out.putNextEntry(new ZipEntry(names[i]));
			if (!names[i].endsWith("/"))
				out.write(new byte[20000 + i]);
		}
		out.close();
		return file;
	}

	@Test(timeout = 120000)
	public void versionCheckAnswersWithThePackageOnceTheAuthorityHoldsOne() throws Exception {
		// the authority holds no package for the peer's version (spin.zip names none): 9000,
		// and the peer hears that no update was made
		File updates = new File(installDir, "updates");
		updates.mkdirs();
		zip(new File(updates, "spin.zip"), new String[] { "setup.exe" });
		Message reply = MessageRouter.getInstance().processRequest(versionCheck("1.7.0"));
		assertEquals(SpinUpdateMessageProcessor.NO_UPDATE_CODE, reply.getResult());
		MessageRouter.getInstance().processReply(reply);
		assertTrue(heard.contains("-2800|Failed updating..."));

		// a package for the peer's version placed in the authority's package folder: 9100 with it
		File pkg = zip(new File(updates, "spin-1.7.0.zip"), new String[] { "setup.exe" });
		reply = MessageRouter.getInstance().processRequest(versionCheck("1.7.0"));
		assertEquals(SpinUpdateMessageProcessor.UPDATE_CODE, reply.getResult());
		assertEquals(pkg.length(), reply.getStreamLength());

		// the peer receives it and the UpdateManager opens the wizard for the authority's version;
		// Cancel: the update did not run
		whenWizardOpens(false);
		heard.clear();
		MessageRouter.getInstance().processReply(reply);
		assertNotNull(opened[0]);
		assertTrue(infoText, infoText.contains("newer version of SPINxpress - 1.8.0."));
		assertTrue(heard.contains("2900|100"));
		assertTrue(heard.contains("-2800|Failed updating..."));
		assertFalse(heard.contains("2800|Finished updating..."));
	}

	@Test(timeout = 120000)
	public void versionCheckAnswerNamingAnotherVersionAlertsTheUi() throws Exception {
		// the authority (at 1.10.0, after 1.8 by number) is ahead of this peer (1.8.0): 240 with the download address
		Message answer = versionCheck("1.10.0");
		answer.setResult(SpinUpdateMessageProcessor.NO_UPDATE_CODE);
		MessageRouter.getInstance().processReply(answer);
		assertTrue(heard.contains("240|1.10.0|http://www.spinxpress.example/download"));

		// this peer is ahead of the authority (1.7.0), a beta: 230 with the authority's version
		answer = versionCheck("1.7.0");
		answer.setResult(SpinUpdateMessageProcessor.NO_UPDATE_CODE);
		MessageRouter.getInstance().processReply(answer);
		assertTrue(heard.contains("230|1.7.0"));
	}

	@Test(timeout = 120000)
	public void wizardUnzipsThePackageIntoSetupAndCancelKeepsTheProgramRunning() throws Exception {
		final File pkg = zip(new File(installDir, "update.zip"),
				new String[] { "setup.exe", "lib/", "lib/core.jar" });
		Thread upgrade = new Thread() {
			public void run() {
				try {
					new TestUpgrade("1.9.0", pkg.length(), new FileInputStream(pkg));
				} catch (Exception e) {
					throw new RuntimeException(e);
				}
			}
		};
		whenWizardOpens(true);
		upgrade.start();
		upgrade.join(60000);
		assertFalse(upgrade.isAlive());
		assertNotNull(opened[0]);
		assertTrue(updateEnabled);

		File setup = new File(installDir, "setup");
		assertEquals(20000, new File(setup, "setup.exe").length());
		assertEquals(20002, new File(setup, "lib/core.jar").length());
		assertFalse(Spin.isShuttingDown());
		assertFalse(DisplayUtils.getOneShotUseOfDisplay().isDisposed());
	}

	// --- driving the wizard as a user would, from another thread ---

	private static final Shell[] opened = new Shell[1];
	/** the text of the wizard's first page */
	private static String infoText;
	/** whether the Update (finish) button was enabled after the download */
	private static boolean updateEnabled;

	/**
	 * Waits (on another thread) for the update wizard; with download, presses Next
	 * and waits for the Update (finish) button; then presses Cancel and confirms it.
	 * The wizard's shell is put in opened[0] once seen.
	 */
	private static void whenWizardOpens(final boolean download) {
		opened[0] = null;
		infoText = "";
		updateEnabled = false;
		new Thread("wizard driver") {
			public void run() {
				try {
					Shell shell = waitForShell("SPINxpress update");
					if (shell == null)
						return;
					opened[0] = shell;
					infoText = text(shell);
					if (download) {
						press(shell, "&Next >");
						long end = System.currentTimeMillis() + 30000;
						while (!isEnabled(shell, "Update") && System.currentTimeMillis() < end)
							Thread.sleep(100);
						updateEnabled = isEnabled(shell, "Update");
					}
					press(shell, "Cancel");
					press(waitForShell("Validate Cancel"), "OK");
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		}.start();
	}

	private static Shell waitForShell(final String title) throws Exception {
		final Display display = DisplayUtils.getOneShotUseOfDisplay();
		final Shell[] found = new Shell[1];
		for (int i = 0; i < 300 && found[0] == null; i++) {
			Thread.sleep(100);
			display.syncExec(new Runnable() {
				public void run() {
					Shell[] shells = display.getShells();
					for (int j = 0; j < shells.length; j++)
						if (!shells[j].isDisposed() && shells[j].isVisible() && title.equals(shells[j].getText()))
							found[0] = shells[j];
				}
			});
		}
		return found[0];
	}

	private static Button button(Composite parent, String label) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Button && label.equals(((Button) children[i]).getText()))
				return (Button) children[i];
			if (children[i] instanceof Composite) {
				Button b = button((Composite) children[i], label);
				if (b != null)
					return b;
			}
		}
		return null;
	}

	private static String text(final Shell shell) {
		final StringBuffer text = new StringBuffer();
		shell.getDisplay().syncExec(new Runnable() {
			public void run() {
				labels(shell, text);
			}
		});
		return text.toString();
	}

	private static void labels(Composite parent, StringBuffer text) {
		Control[] children = parent.getChildren();
		for (int i = 0; i < children.length; i++) {
			if (children[i] instanceof Label)
				text.append(((Label) children[i]).getText()).append('\n');
			if (children[i] instanceof Composite)
				labels((Composite) children[i], text);
		}
	}

	private static boolean isEnabled(final Shell shell, final String label) {
		final boolean[] enabled = new boolean[1];
		shell.getDisplay().syncExec(new Runnable() {
			public void run() {
				enabled[0] = button(shell, label).isEnabled();
			}
		});
		return enabled[0];
	}

	private static void press(final Shell shell, final String label) {
		shell.getDisplay().asyncExec(new Runnable() {
			public void run() {
				button(shell, label).notifyListeners(SWT.Selection, new Event());
			}
		});
	}
}
