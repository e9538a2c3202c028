package org.quarorex.api.objects;

import org.quarorex.api.webservice.objects.WebServiceUser;

public class ProUser extends WebServiceUser {

	// the user's mark, a key of the colour map in ProgrammSearchApi
	protected int mark;

	public int getMark() {
		return mark;
	}

	public void setMark(int mark) {
		this.mark = mark;
	}
}
