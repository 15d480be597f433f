package login;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;

import com.calsavan.spin.Spin;
import com.calsavan.spin.account.Account;

import java.io.File;
import java.nio.file.Files;

import org.eclipse.swt.widgets.Display;
import org.junit.Test;

import unnamed.AccountManager;
import unnamed.SecurityController;
import unnamed.SpinTestSupport;

/** Job 3: with the password saved, a start logs in by itself and the splash closes. */
public class SpinLoginTest {

	@Test
	public void savedPasswordLogsInByItselfAndClosesTheSplash() throws Exception {
		SpinTestSupport.setUp();
		File images = new File(SpinTestSupport.dataDir, "images");
		images.mkdirs();
		Files.copy(new File("images/Splash.jpg").toPath(), new File(images, "Splash.jpg").toPath());
		// the account an earlier session stored, its password saved
		new Account("ann@example.com", "secret1", "ANNKEY", true, "peer", 4);

		assertNotNull(Spin.splash); // Spin's static init opens the splash
		Display display = Display.getDefault();
		pump(display);
		assertEquals(1, display.getShells().length);

		SpinLogin.startup();
		SecurityController.startup(); // returns at once: nobody has to log in
		assertEquals("ann@example.com", AccountManager.getInstance().getAccount().getEmail());
		pump(display);
		assertEquals(0, display.getShells().length);
	}

	private static void pump(Display display) throws InterruptedException {
		long end = System.currentTimeMillis() + 1000;
		while (System.currentTimeMillis() < end)
			if (!display.readAndDispatch())
				Thread.sleep(10);
	}
}
