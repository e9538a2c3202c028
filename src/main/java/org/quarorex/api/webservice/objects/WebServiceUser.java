/*
 * Serializable holder for a user's nickname and avatar URL, attached to an item as its uploader;
 * both stay null until set.
 */
package org.quarorex.api.webservice.objects;

import java.io.Serializable;
import java.net.URL;

public class WebServiceUser implements Serializable {

	private URL avatar;

	private String nick;

	public URL getAvatar() {
		return avatar;
	}

	public String getNick() {
		return nick;
	}

	public void setAvatar(URL avatar) {
		this.avatar = avatar;
	}

	public void setNick(String nick) {
		this.nick = nick;
	}
}
