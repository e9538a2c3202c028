/*
 * Callback for the outcome of a login attempt, failure or success.
 */
package org.quarorex.ui.webservice.util;

public interface LoginStateListener {

	void onLoginFailure();
	
	void onLoginSuccessful();
	
}
