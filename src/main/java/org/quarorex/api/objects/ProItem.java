/*
 * Extends the web-service item with vote counts, a keyword, per-tag confidence values and a
 * promoted item id. Identity rests only on the id: equals and hashCode both use getId, so two
 * items with the same id match in lists and hash sets whatever their votes or tags.
 */
package org.quarorex.api.objects;

import org.quarorex.api.webservice.objects.WebServiceItem;

public class ProItem extends WebServiceItem {

	// number of upvotes
	protected int voteUp;
	// number of downvotes
	protected int voteDown;
	
	protected String keyword;
	
	/**
	 * Stored together with tags, and only through setTags.
	 */
	protected Double[] tagConfidencies;
	
	// id of promoted item
	protected String promotedId;
	
	@Override
	public boolean equals(Object o) {
    	boolean result = false;
    	if (o != null && o instanceof ProItem) {
    		ProItem item = (ProItem) o;
    		result = getId().equals(item.getId());
    	}
    	return result;
	}
	
	public String getKeyword() {
		return keyword;
	}
	
	public String getPromotedId() {
		return promotedId;
	}
	
	public Double[] getTagConfidencies() {
		return tagConfidencies;
	}

	public int getVoteDown() {
		return voteDown;
	}

	public int getVoteUp() {
		return voteUp;
	}

	@Override
	public int hashCode() {
		return getId().hashCode();
	}

	public void setKeyword(String keyword) {
		this.keyword = keyword;
	}
	
	public void setPromotedId(String promotedId) {
		this.promotedId = promotedId;
	}
	
	public void setTags(String[] tags, Double[] tagConfidencies) {
		// A null or empty tag array, or one whose first entry is null, resets both arrays to
		// empty. For example, setTags(new String[]{null, "a"}, c) stores two empty arrays and
		// drops c; any other input stores both arguments unchanged.
		if (tags == null || tags.length == 0 || tags[0] == null) {
			tags = new String[0];
			tagConfidencies = new Double[0];
		}
		
		this.tags = tags;
		this.tagConfidencies = tagConfidencies;
	}

	public void setVoteDown(int voteDown) {
		this.voteDown = voteDown;
	}

	public void setVoteUp(int voteUp) {
		this.voteUp = voteUp;
	}
	
	@Override
	public String toString() {
		return getId();
	}
	
}
