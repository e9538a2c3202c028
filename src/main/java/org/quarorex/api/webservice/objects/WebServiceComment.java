/*
 * Serializable value holder for one comment: author name and avatar, text, creation time, reply
 * count, nesting level and the viewer's like status. Equality and hashing use only the id, so the
 * id must be set before either is called, because both call methods on getId(). toString returns
 * the content.
 */
package org.quarorex.api.webservice.objects;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.util.Date;

import org.quarorex.api.webservice.WebServiceSearchApi;

public class WebServiceComment implements Serializable  {
	
	private URL avatar;
	private String avatarFilename;
	private String content;
	private int countReplies = 0;
	private Date created;
	private String id;
	/**
	 * Nesting depth of the comment; starts at 0 until a caller sets a deeper level.
	 */
	private int level = 0;
	
	/**
	 * Starts as Neutral, so a comment whose status is never set reads as neither liked nor
	 * disliked.
	 */
	private WebServiceSearchApi.CommentLikeStatus likeStatus = WebServiceSearchApi.CommentLikeStatus.Neutral;
	private String name;
	
	// Two comments are equal when their ids are
	@Override
	public boolean equals(Object o) {
		// The instanceof test makes equals(null) and non-comment arguments return false, but a
		// null id on this object throws NullPointerException.
		return o instanceof WebServiceComment && this.getId().equals(((WebServiceComment) o).getId());
	}

	public URL getAvatar() {
		return avatar;
	}

	public String getAvatarFilename() {
		return avatarFilename;
	}

	public String getContent() {
		return content;
	}

	public int getCountReplies() {
		return countReplies;
	}

	public Date getCreated() {
		return created;
	}

	public String getId() {
		return id;
	}

	public int getLevel() {
		return level;
	}

	public WebServiceSearchApi.CommentLikeStatus getLikeStatus() {
		return likeStatus;
	}

	public String getName() {
		return name;
	}

	@Override
	public int hashCode()
	{
		return getId().hashCode();
	}

	public void setAvatar(URL avatar) {
		this.avatar = avatar;
	}

	public void setAvatarFilename(String filename)	{
		// The one-argument URLEncoder.encode uses the platform default charset and turns spaces
		// into '+'. For example, "my pic.png" is stored as "my+pic.png", so the getter returns the
		// encoded form.
		this.avatarFilename = URLEncoder.encode(filename);
	}

	public void setContent(String content) {
		this.content = content;
	}
	
	public void setCountReplies(int countReplies) {
		this.countReplies = countReplies;
	}

	public void setCreated(Date created) {
		this.created = created;
	}
	
	public void setId(String id) {
		this.id = id;
	}

	public void setLevel(int level) {
		this.level = level;
	}

	public void setLikeStatus(WebServiceSearchApi.CommentLikeStatus ls) {
		this.likeStatus = ls;
	}

	public void setName(String name) {
		this.name = name;
	}

	@Override
	public String toString() {
		return getContent();
	}
	
}
