/*
 * Creates search and user API objects for an application; only search creation takes a parameter
 * map.
 */
package org.quarorex.api.webservice;

import java.util.HashMap;

import org.quarorex.app.WebserviceApplication;

public interface AbstractWebServiceFactory {
	public WebServiceSearchApi createSearchApiInstance(WebserviceApplication application, HashMap<String, Object> params);
	public WebServiceUserApi createUserApiInstanceOnce(WebserviceApplication application);
}
