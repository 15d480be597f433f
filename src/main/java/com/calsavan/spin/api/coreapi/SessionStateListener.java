/*
 * Callbacks for session login state, posted by SessionStateEvent and replayed once to each
 * listener when it registers.
 */
package com.calsavan.spin.api.coreapi;

import com.calsavan.util.Listener;

public interface SessionStateListener extends Listener {

	public void loggedIn();

	public void loginRequired(String username, String password, boolean savePassword);

	public void accountRequired();

	public void preLogin();
}
