/*
 * Keeps one login session for the remote API. createOnce stores a new instance in the shared mThis
 * field and getInstance casts it back, so createOnce must run first. login posts the credentials
 * on a worker thread and treats a "me" element in the Set-Cookie header as success. On success it
 * installs that element as a default header, stores the credentials and calls saveInfo. logout
 * sends the stored cookie value back, removes the header, then clears and saves the credentials.
 */
package org.quarorex.api;

import com.google.android.gms.analytics.HitBuilders;

import java.net.URLDecoder;

import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.http.Header;
import org.apache.http.HeaderElement;
import org.apache.http.HttpResponse;
import org.apache.http.client.methods.HttpPost;
import org.quarorex.api.webservice.WebServiceUserApi;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.Log;
import org.quarorex.util.network.HttpSessionManager;
import org.quarorex.util.network.Network;

public class ProgrammUserApi extends WebServiceUserApi {
    protected boolean isLoggedIn = false;

    /**
     * Raw "me" cookie value after a successful login; logout sends it as the id parameter.
     */
    protected String id = null;
    /**
     * The id field decoded from that cookie, returned by getId; logout clears neither this nor id.
     */
    protected String userId = null;

    private ProgrammUserApi(final WebserviceApplication wa) {
        super(wa);
    }

    /**
     * Each call replaces any instance stored before.
     */
    public static void createOnce(final WebserviceApplication wa) {
        mThis = new ProgrammUserApi(wa);
    }

    public static ProgrammUserApi getInstance() {
        return (ProgrammUserApi) mThis;
    }
    
    public String getId()
    {
    	return userId;
    }

    @Override
    public boolean isLoggedIn() {
        return isLoggedIn;
    }

    @Override
    public boolean login(final String username, final String password) {
        // The request runs on its own thread while the caller blocks on join below, and the result
        // is read from isLoggedIn, which this thread sets.
        final Thread thread = new Thread(new Runnable() {
            @Override
            public void run() {
                final HttpPost post = Network.buildHttpPost("https://pr0gramm.com/api/user/login", "name", username, "password",
                        password);
                try {
                    final HttpResponse res = Network.sendRawPostRequest(post);
                    // check if they sent us the cookie :)
                    final Header cookie = res.getFirstHeader("Set-Cookie");
                    // Only the first Set-Cookie header is examined; if it has no "me" element,
                    // isLoggedIn keeps its previous value and login returns that.
                    if (cookie != null) {
                        Log.d("received a cookie, yummy! :-)");
                        final HeaderElement[] elements = cookie.getElements();
                        Log.d("looking for magic ingredient");
                        // find the "me" cookie element
                        for (final HeaderElement element : elements) {
                            if (element.getName().equals("me")) {
                                Log.d("there it is :-) we are logged in");
                                HttpSessionManager.getInstance().addDefaultHeader(element.getName(), element.getValue());
                                isLoggedIn = true;

                                ProgrammUserApi.this.username = username;
                                ProgrammUserApi.this.password = password;
                                saveInfo();

                                for (final HeaderElement other : elements) {
                                    if (element.getName().equals("me")) {
                                        id = element.getValue();
                                        // The cookie value is URL-encoded JSON, and its id field
                                        // becomes userId.
                                        final JSONObject meJson = (JSONObject) JSONValue.parse(URLDecoder.decode(id));
                                        userId = (String) meJson.get("id");
                                        break;
                                    }
                                }

                                // A missing id is sent as an error event to the application's
                                // tracker, but the login still counts as successful.
                                if (id == null) {

                                    Log.e("ERROR: no id was found");

                                    HitBuilders.EventBuilder he = new HitBuilders.EventBuilder()
                                    .setCategory("error")
                                    .setAction("login")
                                    .setLabel("no id found");
                                    application.getTracker().send(he.build());

                                }
                                return;
                            }
                        }
                    }
                } catch (final Exception e) {
                    Log.e("error while logging in", e);
                }
            }
        });
        thread.start();
        try {
            Log.d("waiting for login thread");
            // If interrupted, login returns the current isLoggedIn even though the thread may
            // still be running.
            thread.join();
        } catch (final InterruptedException e) {
            e.printStackTrace();
        }
        return isLoggedIn();
    }

    @Override
    public void logout() {
        Network.sendPostRequest("https://pr0gramm.com/api/user/logout", "id", this.id);
        HttpSessionManager.getInstance().getDefaultHeaders().remove("me");

        username = null;
        password = null;
        isLoggedIn = false;
        saveInfo();
    }
}
