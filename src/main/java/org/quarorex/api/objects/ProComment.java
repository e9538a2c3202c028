/*
 * Holds a comment's own score, its up and down vote counts and its parent id on top of the
 * web-service comment. It also carries a client-side list of replies that Java serialization
 * skips.
 */
package org.quarorex.api.objects;

import java.util.ArrayList;
import java.util.List;

import org.quarorex.api.webservice.objects.WebServiceComment;

public class ProComment extends WebServiceComment {

	protected int mark; // own score
	/**
	 * Stays "0" until setParent is called; toString prints it after the base text.
	 */
	protected String parent = "0";
	protected int voteDown;
	
	protected int voteUp;
	
	
	
	// only client-side used, not serialized
	public transient List<ProComment> tmpReplies = new ArrayList<ProComment>();
	
	public int getMark() {
		return mark;
	}
	
	public String getParent() {
		return parent;
	}
	
	public int getVoteDown() {
		return voteDown;
	}

	public int getVoteUp() {
		return voteUp;
	}
	
	public void setMark(int mark) {
		this.mark = mark;
	}

	public void setParent(String parent) {
		this.parent = parent;
	}
	
	public void setVoteDown(int voteDown) {
		this.voteDown = voteDown;
	}

	public void setVoteUp(int voteUp) {
		this.voteUp = voteUp;
	}

	@Override
	public String toString() {
		return super.toString() + " (parent = " + getParent() + ")";
	}

}
