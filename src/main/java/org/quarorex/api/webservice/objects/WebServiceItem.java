/*
 * Serializable holder for one posted item, with its metadata, the uploading user and a paged list
 * of its loaded comments. Comment paging is tracked by nextCommentPage. Null means nothing has
 * been fetched or the comments were reset, another string is the next page to request, and the
 * marker "finished" means every page is loaded. resetComments clears both the list and the marker.
 * The in-progress flag is only stored here; callers set and read it.
 */
package org.quarorex.api.webservice.objects;

import java.io.Serializable;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import org.quarorex.api.webservice.WebServiceSearchApi;

public class WebServiceItem implements Serializable {

	protected int commentCount;
	protected Date created;
	protected String id;
	protected URL image;
	protected String imageFilename;

	protected WebServiceSearchApi.ItemLikeStatus likeStatus = WebServiceSearchApi.ItemLikeStatus.Neutral;
	protected String source;
	protected String[] tags;
	protected URL thumb;
	protected String title;
	protected WebServiceUser user;
	/**
	 * getComments returns this list itself, so callers add to it directly. resetComments replaces
	 * it with a new list, and lists obtained before a reset keep their old contents.
	 */
	protected List<WebServiceComment> comments = new ArrayList<WebServiceComment>();

	/**
	 * Items are treated as images unless setType says otherwise.
	 */
	protected WebServiceItemType type = WebServiceItemType.IMAGE;
	
	
	protected String nextCommentPage = null;

	/**
	 * Private and not serialized differently from the other fields, so a restored item keeps
	 * whatever value it had when written.
	 */
	private boolean isCommentsUpdateInProgress = false;

	public int getCommentCount() {
		return commentCount;
	}

	public List<WebServiceComment> getComments() {
		return comments;
	}

	public Date getCreated() {
		return created;
	}

	public String getId() {
		return id;
	}

	public URL getImage() {
		return image;
	}

	public String getImageFilename() {
		return imageFilename;
	}

	public WebServiceSearchApi.ItemLikeStatus getLikeStatus() {
		return likeStatus;
	}

	public String getNextCommentsPage() {
		return nextCommentPage;
	}

	public String getSource() {
		return source;
	}

	public String[] getTags() {
		return tags;
	}

	public URL getThumb() {
		return thumb;
	}
	
	public String getTitle() {
		return title;
	}

	public WebServiceItemType getType() {
		return type;
	}
	public WebServiceUser getUser() {
		return user;
	}

	public boolean isCommentsUpdateInProgress() {
		return isCommentsUpdateInProgress;
	}

	public boolean isFetchedAllComments() {
		// Null yields false, and only the exact string "finished" yields true. For example, after
		// setNextCommentsPage("2") this still returns false.
		return nextCommentPage == null ? false : nextCommentPage
				.equals("finished");
	}

	public void resetComments() {
		if (nextCommentPage != null) {
			nextCommentPage = null;
		}
		// Clearing the marker first means isFetchedAllComments is false afterwards, so paging
		// starts from scratch.
		comments = new ArrayList<WebServiceComment>();
	}

	public void setCommentCount(int commentCount) {
		this.commentCount = commentCount;
	}
	
	public void setCommentsUpdateInProgress(boolean isCommentsUpdateInProgress) {
		this.isCommentsUpdateInProgress = isCommentsUpdateInProgress;
	}

	public void setCreated(Date created) {
		this.created = created;
	}

	public void setFetchedAllComments() {
		// Writes the same marker string that isFetchedAllComments compares against.
		nextCommentPage = "finished";
	}

	public void setId(String id) {
		this.id = id;
	}

	public void setImage(URL image) {
		this.image = image;
	}

	public void setImageFilename(String filename) {
		// Encoded the same way as the comment avatar filename: the default charset is used and
		// spaces become '+'.
		this.imageFilename = URLEncoder.encode(filename);
	}

	public void setLikeStatus(WebServiceSearchApi.ItemLikeStatus likeStatus) {
		this.likeStatus = likeStatus;
	}

	public void setNextCommentsPage(String nextCommentPage) {
		this.nextCommentPage = nextCommentPage;
	}

	public void setSource(String source) {
		this.source = source;
	}

	public void setThumb(URL thumb) {
		this.thumb = thumb;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public void setType(WebServiceItemType type) {
		this.type = type;
	}

	public void setUser(WebServiceUser user) {
		this.user = user;
	}

	@Override
	public String toString() {
		return getTitle();
	}

}
