/*
 * Keeps the current user's name and password and persists them in the app's default shared
 * preferences under "username" and "password". It also drives login: requestLogin reloads the
 * stored pair first. If the subclass reports no active login, it either shows the login dialog or
 * calls login when both stored values are non-empty. Subclasses decide what logged-in and logout
 * mean.
 */
package org.quarorex.api.webservice;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;

import java.io.Serializable;

import org.quarorex.app.WebserviceApplication;
import org.quarorex.ui.webservice.activities.OverviewActivity;
import org.quarorex.ui.webservice.util.LoginStateListener;
import org.quarorex.ui.webservice.views.LoginDialog;

/*
 * User API
 * 
 *  allows logging in and out
 */
public abstract class WebServiceUserApi implements Serializable {
	
	/**
	 * getInstance returns this field whatever application is passed in; it starts null.
	 */
	protected static WebServiceUserApi mThis = null;
	
	public String username = null, 
			   	  password = null;
	
	public WebserviceApplication application;
	
	protected WebServiceUserApi(WebserviceApplication app) {
		super();
		application = app;
	}
	
	/**
	 * login and save credentials in application:
	 */
	public boolean login(String username, String password) {
		
		// Stores the pair and writes it to preferences, then returns true without checking the
		// credentials here.
		this.username = username;
		this.password = password;
		
    	saveInfo();
    	
    	return true;
    }
	
	protected LoginStateListener loginStateListener = null;
	
	/**
	 * requests a login of currently active user:
	 * loads saved credentials and, if not logged in yet, either shows the
	 * login dialog or logs in silently with non-empty saved credentials.
	 */
	public void requestLogin(OverviewActivity activity,
							 Bundle savedInstanceState,
							 boolean isLoginDialogEnabled) {
		
		// Reloading first means the silent login below uses the persisted values rather than
		// whatever the fields held.
		loadSavedInfo();
    	if (!isLoggedIn()) {
			if (isLoginDialogEnabled) {
				LoginDialog.getLoginDialog(application, activity).show();
			} else if (username != null && username.length() > 0 
    				&&
    				password != null && password.length() > 0) {
				login(username, password);
			}
    	}
	}
	
    public abstract boolean isLoggedIn();
    
    public abstract void logout();
    
    protected void loadSavedInfo() {
    	
		SharedPreferences settings = 
				PreferenceManager.getDefaultSharedPreferences(
						application.getApplicationContext());
		// A missing key yields null, which requestLogin treats like an empty value, so it skips
		// the silent login.
		username = settings.getString("username", null); 
		password = settings.getString("password", null); 
    }
    
    public void saveInfo() {
    	
		SharedPreferences preferences = 
				PreferenceManager.getDefaultSharedPreferences(
						application.getApplicationContext());
		
		SharedPreferences.Editor editor = preferences.edit();
		editor.putString("username", username);
		editor.putString("password", password);
		// commit writes both values synchronously before saveInfo returns.
		editor.commit();
    }
    
    public static WebServiceUserApi getInstance(WebserviceApplication app) {
    	
    	return mThis;
    }
    
    public String getUsername() {
    	return username;
    }
    
    // login notification hook, empty by default
    public void gaNotifyLogin() {
    	
    }
    
    public void setLoginStateListener(LoginStateListener listener) {
    	loginStateListener = listener;
    }
}
