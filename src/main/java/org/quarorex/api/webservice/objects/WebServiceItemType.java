/*
 * Kinds of content an item can hold; WebServiceItem defaults to IMAGE.
 */
package org.quarorex.api.webservice.objects;

public enum WebServiceItemType {
	IMAGE, WEBSITE, VIDEO
}
