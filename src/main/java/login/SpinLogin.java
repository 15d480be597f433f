package login;

import com.calsavan.spin.api.common.Brand;
import com.calsavan.spin.api.common.Log;
import com.calsavan.spin.api.coreapi.SecurityDialogHelper;
import com.calsavan.spin.api.coreapi.SecurityDialogResponse;
import com.calsavan.spin.api.coreapi.Session;
import com.calsavan.spin.api.coreapi.SessionStateListener;
import com.calsavan.util.swt.DisplayUtils;

import java.net.InetAddress;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionAdapter;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.ShellAdapter;
import org.eclipse.swt.events.ShellEvent;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Button;
import org.eclipse.swt.widgets.Combo;
import org.eclipse.swt.widgets.Control;
import org.eclipse.swt.widgets.Display;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Shell;
import org.eclipse.swt.widgets.Text;

/**
 * The login window: creates an account (an activation key mailed by the
 * directory, then the account) or logs in to one, as the session state asks.
 * Started and stopped by Spin through startup() and shutdown().
 */
public class SpinLogin implements SessionStateListener {

	private static SpinLogin instance;

	// bandwidth ranges, as SecurityDialogBase applies them
	private static final String[] BANDWIDTHS = {
		"Dial-up modem",
		"DSL or cable, slow upload",
		"ISDN or slow DSL",
		"Fast DSL or cable",
		"LAN or faster"
	};

	private final SecurityDialogHelper helper = new SecurityDialogHelper();
	private final Display display;
	private Shell shell;
	private Label status;
	private boolean loggedIn = false;

	private SpinLogin(Display display) {
		this.display = display;
	}

	public static void startup() {
		synchronized (SpinLogin.class) {
			if (instance != null)
				return;
			instance = new SpinLogin(DisplayUtils.getOneShotUseOfDisplay());
		}
		Session.getInstance().addSessionStateListener(instance);
		// with the password saved the account logs in by itself: no window opens to close the splash
		if (instance.helper.doesLocalAccountExist() && !instance.helper.localLoginRequired()) {
			SecurityDialogHelper.splashComplete();
			SecurityDialogHelper.splashClose();
		}
	}

	public static void shutdown() {
		SpinLogin login;
		synchronized (SpinLogin.class) {
			login = instance;
			instance = null;
		}
		if (login == null)
			return;
		Session.getInstance().removeSessionStateListener(login);
		login.loggedIn = true;
		login.run(new Runnable() {
			public void run() {
				login.closeShell();
			}
		});
	}

	public void preLogin() {
		Log.dev("SpinLogin", "Waiting for login information");
	}

	public void loggedIn() {
		loggedIn = true;
		run(new Runnable() {
			public void run() {
				closeShell();
			}
		});
	}

	public void accountRequired() {
		run(new Runnable() {
			public void run() {
				showAccountForm();
			}
		});
	}

	public void loginRequired(final String username, final String password, final boolean savePassword) {
		run(new Runnable() {
			public void run() {
				showLoginForm(username, password, savePassword);
			}
		});
	}

	private void run(Runnable r) {
		if (display != null && !display.isDisposed())
			display.asyncExec(r);
	}

	private void closeShell() {
		if (shell != null && !shell.isDisposed())
			shell.dispose();
		shell = null;
	}

	/** Opens a fresh window; closing it before logging in ends the program. */
	private Shell newShell(String title) {
		closeShell();
		SecurityDialogHelper.splashComplete();
		SecurityDialogHelper.splashClose();
		final Shell s = new Shell(display, SWT.DIALOG_TRIM);
		s.setText(Brand.getName() + " - " + title);
		if (DisplayUtils.getApplicationIcons() != null)
			s.setImages(DisplayUtils.getApplicationIcons());
		s.setLayout(new GridLayout(2, false));
		s.addShellListener(new ShellAdapter() {
			public void shellClosed(ShellEvent e) {
				if (!loggedIn && shell == s) {
					Log.dev("SpinLogin", "Login window closed, shutting down");
					Session.getInstance().shutdownSpin();
				}
			}
		});
		shell = s;
		return s;
	}

	private Text field(Shell s, String label, String value, int style) {
		new Label(s, SWT.NONE).setText(label);
		Text text = new Text(s, SWT.BORDER | style);
		text.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, true, false));
		if (value != null)
			text.setText(value);
		return text;
	}

	private Button check(Shell s, String label, boolean value) {
		new Label(s, SWT.NONE);
		Button b = new Button(s, SWT.CHECK);
		b.setText(label);
		b.setSelection(value);
		return b;
	}

	/** The password typed twice alike, else the status says so. */
	private boolean matches(Text password, Text confirm) {
		if (password.getText().equals(confirm.getText()))
			return true;
		status.setText("The passwords do not match.");
		return false;
	}

	private Button button(Shell s, String label) {
		Button b = new Button(s, SWT.PUSH);
		b.setText(label);
		b.setLayoutData(new GridData(SWT.FILL, SWT.CENTER, false, false, 2, 1));
		return b;
	}

	private void finish(Shell s) {
		status = new Label(s, SWT.WRAP);
		GridData data = new GridData(SWT.FILL, SWT.CENTER, true, false, 2, 1);
		data.widthHint = 360;
		status.setLayoutData(data);
		s.pack();
		s.open();
	}

	private void showAccountForm() {
		Shell s = newShell("Create Account");
		final Text email = field(s, "Email:", helper.getHostedAccountEmailAddress(), SWT.NONE);
		final Text password = field(s, "Password:", null, SWT.PASSWORD);
		final Text confirm = field(s, "Confirm password:", null, SWT.PASSWORD);
		final Button sendKey = button(s, "Email me an activation key");
		final Text key = field(s, "Activation key:", null, SWT.NONE);
		final Text computer = field(s, "Computer name:", localHostName(), SWT.NONE);
		new Label(s, SWT.NONE).setText("Connection:");
		final Combo bandwidth = new Combo(s, SWT.READ_ONLY);
		bandwidth.setItems(BANDWIDTHS);
		bandwidth.select(3);
		final Button save = check(s, "Remember my password", false);
		final Button create = button(s, "Create account");
		final Button existing = button(s, "I already have an account");

		sendKey.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!matches(password, confirm))
					return;
				final String mail = email.getText().trim();
				final String pass = password.getText();
				act(new Action() {
					SecurityDialogResponse perform() {
						return helper.generateAccountKey(mail, pass);
					}
				}, false);
			}
		});
		create.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				if (!matches(password, confirm))
					return;
				final String mail = email.getText().trim();
				final String pass = password.getText();
				final String activation = key.getText().trim();
				final String name = computer.getText().trim();
				final int range = bandwidth.getSelectionIndex();
				final boolean remember = save.getSelection();
				act(new Action() {
					SecurityDialogResponse perform() {
						return helper.validateNewUser(mail, pass, activation, remember, name, range);
					}
				}, true);
			}
		});
		existing.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				showLoginForm(email.getText().trim(), "", false);
			}
		});
		finish(s);
	}

	private void showLoginForm(String username, String pass, boolean savePassword) {
		Shell s = newShell("Log In");
		final Text email = field(s, "Email:", username, SWT.NONE);
		final Text password = field(s, "Password:", pass, SWT.PASSWORD);
		final Button save = check(s, "Remember my password", savePassword);
		final Button login = button(s, "Log in");
		login.addSelectionListener(new SelectionAdapter() {
			public void widgetSelected(SelectionEvent e) {
				final String mail = email.getText().trim();
				final String secret = password.getText();
				final boolean remember = save.getSelection();
				act(new Action() {
					SecurityDialogResponse perform() {
						if (Session.getInstance().isConnected())
							return helper.loginHostedAccount(mail, secret, remember);
						// offline: check against the account stored here
						return helper.loginLocalAccount(mail, secret, remember);
					}
				}, true);
			}
		});
		s.setDefaultButton(login);
		finish(s);
	}

	private abstract static class Action {
		abstract SecurityDialogResponse perform();
	}

	/**
	 * Runs a directory action off the display thread, the window disabled
	 * meanwhile; on success of a login action the window closes.
	 */
	private void act(final Action action, final boolean closesOnSuccess) {
		final Shell s = shell;
		setEnabled(s, false);
		status.setText("Please wait...");
		Thread worker = new Thread("SpinLogin") {
			public void run() {
				SecurityDialogResponse response;
				try {
					response = action.perform();
				} catch (Throwable t) {
					Log.err("SpinLogin", t);
					response = new SecurityDialogResponse(-100, "Error: " + t.getMessage());
				}
				final SecurityDialogResponse result = response;
				SpinLogin.this.run(new Runnable() {
					public void run() {
						if (s.isDisposed())
							return;
						if (result.getCode() == 100 && closesOnSuccess) {
							loggedIn = true;
							closeShell();
							return;
						}
						setEnabled(s, true);
						status.setText(result.getMessage() == null ? "" : result.getMessage());
						s.pack();
					}
				});
			}
		};
		worker.setDaemon(true);
		worker.start();
	}

	private static void setEnabled(Shell s, boolean enabled) {
		Control[] children = s.getChildren();
		for (int i = 0; i < children.length; i++)
			children[i].setEnabled(enabled);
	}

	private static String localHostName() {
		try {
			return InetAddress.getLocalHost().getHostName();
		} catch (Exception e) {
			return "";
		}
	}
}
