/*
 * Supplies the application's search and user APIs: a search instance is built on each call from a
 * parameter map, while the user API is created and then fetched as the shared instance.
 */
package org.quarorex.api;

import java.util.HashMap;

import org.quarorex.api.webservice.AbstractWebServiceFactory;
import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.api.webservice.WebServiceUserApi;
import org.quarorex.app.WebserviceApplication;

public class ProgrammWebServiceFactory implements AbstractWebServiceFactory {

    @Override
    public WebServiceSearchApi createSearchApiInstance(final WebserviceApplication wa, final HashMap<String, Object> parameters) {

        // Reads the keys query, safeForMode2 and isFeaturedQueryMode; a value of the wrong type
        // throws ClassCastException.
        return ProgrammSearchApi.createInstance(wa, (String) parameters.get("query"),
                (ProgrammSearchApi.SafeForMode) parameters.get("safeForMode2"), (Boolean) parameters.get("isFeaturedQueryMode"));
    }

    @Override
    public WebServiceUserApi createUserApiInstanceOnce(final WebserviceApplication wa) {
        // Every call replaces the shared user API instance before returning it.
        ProgrammUserApi.createOnce(wa);
        return ProgrammUserApi.getInstance();
    }
}
