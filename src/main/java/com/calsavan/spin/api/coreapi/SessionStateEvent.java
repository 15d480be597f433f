/*
 * Tracks coarse login state in flags and broadcasts transitions to SessionStateListener instances.
 * Session's login-info listener calls fireAccountRequired or fireLoginRequired, and fireLoggedIn
 * marks completion. add replays the current state to each new listener, so listeners registered
 * late still learn where login stands.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.EventHost;
import com.calsavan.util.Listener;

class SessionStateEvent extends EventHost {
	boolean certificateLoaded = false;
	boolean loggedIn = false;
	boolean accountRequired = false;
	boolean loginRequired = false;

	private String username;
	private String password;
	private boolean savePassword;

	public final void add(SessionStateListener listener) {
		addListener(listener);
		// The replay is called directly on the caller's thread, with precedence loggedIn, then
		// accountRequired, then loginRequired, else preLogin; after fireLoginRequired then
		// fireLoggedIn, a new listener gets only loggedIn.
		if (loggedIn) {
			listener.loggedIn();
		} else if (accountRequired) {
			listener.accountRequired();
		} else if (loginRequired) {
			listener.loginRequired(username, password, savePassword);
		} else {
			listener.preLogin();
		}
	}

	public final void remove(SessionStateListener listener) {
		removeListener(listener);
	}

	final void fireLoggedIn() {
		// loginRequired is left set, but the precedence in add means loggedIn still wins.
		loggedIn = true;
		accountRequired = false;
		if (hasListeners()) {
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					((SessionStateListener) listener).loggedIn();
				}

			});
		}
	}

	final void fireAccountRequired() {
		System.out.println("Account REquired being called");
		accountRequired = true;
		if (hasListeners()) {
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					((SessionStateListener) listener).accountRequired();
				}

			});
		}
	}

	final void fireLoginRequired(final String username, final String password, final boolean savePassword) {
		// Credentials are kept in fields so add can replay them to listeners registered later.
		loginRequired = true;
		this.username = username;
		this.password = password;
		this.savePassword = savePassword;
		if (hasListeners()) {
			postEvent(new EventFunction() {
				public void fire(Listener listener) {
					System.out.println("calling login required listeners");
					((SessionStateListener) listener).loginRequired(username, password, savePassword);
				}

			});
		}
	}

}
