/*
 * Wraps the remote item, comment, vote and login endpoints, sending each request through Network
 * and parsing the JSON reply with json-smart. Paging state is kept in the instance: initialize
 * sets the flags mode and chooses featured or favorite listings, setCurrentId moves the cursor,
 * and getNextItemsInfo builds the listing query from these. getNextItemsInfo also records whether
 * a page reported the end. Read methods return null when no reply stream arrives, while the vote
 * methods throw in that case. The login flag is kept here as well; loginUser sets it and
 * logoutUser clears it.
 */
package org.quarorex.api;

import java.io.Serializable;
import java.net.URLDecoder;
import java.util.List;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.apache.http.cookie.Cookie;
import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.util.Log;
import org.quarorex.util.network.HttpSessionManager;
import org.quarorex.util.network.Network;
import org.quarorex.util.network.SizedStream;

public class ProgrammJsonApi implements Serializable {

    /**
     * Paging cursor sent as the older parameter; -1 marks the first page, whose query leaves older
     * out.
     */
    private int current = -1;

    private boolean hasReadedBeginning = true;
    private boolean hasReachedEnd = false;
    private boolean mIsLoggedIn = false;
    
    private boolean isFeaturedQueryMode = false;
    private boolean isInFavoriteMode = false;
    
    /**
     * Sent as the flags query parameter; initialize replaces it with its safeFor argument.
     */
    private int mode = 1;

    
    protected ProgrammJsonApi () {}

    /**
     * Appended to both first-page and later listing queries; favorite listings get no promoted
     * parameter at all.
     */
    private String getPromotedSuffix()
    {
    	if (isInFavoriteMode)
    		return "";
    	return "&promoted=" + (isFeaturedQueryMode ? "1" : "0");
    }
    
    /**
     * Uses the same info endpoint as getItemInfo but keeps only the comments array; gives null
     * when no stream arrives or the reply parses to null.
     */
    public JSONArray getCommentsForId(int id)
    {
    	final SizedStream sizedStream = Network.sendGetRequest("https://pr0gramm.com/api/items/info?itemId=" + id);
    	if (sizedStream == null || sizedStream.is == null) {
            return null;
        }
        
        final JSONObject result = (JSONObject) JSONValue.parse(sizedStream.is);
        return (result == null) ? null : (JSONArray) result.get("comments");
    }
	
    /**
     * A reply whose top level is not a JSON object is swallowed by the catch and gives null, just
     * as a missing stream does.
     */
    public JSONObject getItemInfo(int id)
    {
    	final SizedStream sizedStream = Network.sendGetRequest("https://pr0gramm.com/api/items/info?itemId=" + id);
        if (sizedStream == null || sizedStream.is == null) {
            return null;
        }
        
        JSONObject result = null;
        try {
        	result = (JSONObject) JSONValue.parse(sizedStream.is);
        } catch (final ClassCastException e) {
            // can happen
        }
        return result;
    }
    
    /**
     * Passes "*", which gives no tag filter in normal mode but is still sent as likes=* in
     * favorite mode.
     */
    public JSONArray getNextItemsInfo(int nextId)
    {
    	return getNextItemsInfo(nextId, "*");
    }
    	
    public JSONArray getNextItemsInfo(int nextId, String tags)
    {
    	// "*" means no tag filter
    	String get = "";
    	// In favorite mode the tags argument always becomes the likes parameter; otherwise a tags
    	// parameter is added only for a value other than "*", e.g. "cat" gives "&tags=cat".
    	if (isInFavoriteMode)
    	{
    		get = "&likes=" + tags;
    	} else if (!tags.equals("*"))
    	{
    		get = "&tags=" + tags;
    	}
    	
        // Example: current 4200, mode 1, featured off and not favorite gives
        // items/get?older=4200&flags=1&promoted=0.
        String apiQuery = "https://pr0gramm.com/api/items/get?older=" + current + "&flags=" + mode + getPromotedSuffix();
    	if (current == -1 )
    	{
    		apiQuery = "https://pr0gramm.com/api/items/get?flags=" + mode + getPromotedSuffix();
    		Log.d("first call: " + tags);
    	}
    	
    	
    	final SizedStream sizedStream = Network.sendGetRequest(apiQuery + get);
    	
    	
    	// On this early return and the null parse below, hasReachedEnd keeps the value from the
    	// previous page.
    	if (sizedStream == null || sizedStream.is == null) {
            return null;
        }
        
        JSONObject result = null;
        try {
        	// A top-level array or other non-object reply lands in the catch and is handled like
        	// an empty reply.
        	result = (JSONObject) JSONValue.parse(sizedStream.is);
        } catch (final ClassCastException e) {
            // can happen
        }
        if (result == null) {
            return null;
        }
        
        // This is read before the items are returned, so hasReachedEnd() describes the page just
        // fetched. A reply without the flag, such as an error, is not at the end.
        hasReachedEnd = Boolean.TRUE.equals(result.get("atEnd"));

        
        // current is never advanced here, so callers move the cursor with setCurrentId between
        // pages.
        try 
        {
        	return (JSONArray) result.get("items");
        } catch (ClassCastException e) {
        	Log.e("items is boolean?", e);
        	return null;
        }
    }
    
    /**
     * Returns -1 until setCurrentId is called.
     */
    public int getStart()
    {
    	return current;
    }

    public boolean hasReachedEnd() {
        return hasReachedEnd;
    }

    /**
     * Stores the values that getNextItemsInfo and getPromotedSuffix read; it always returns true
     * and resets neither current nor hasReachedEnd.
     */
    public boolean initialize(String query, int safeFor, boolean isFeaturedQueryMode, boolean isInFavoriteMode) {
        mode = safeFor;
        this.isFeaturedQueryMode  = isFeaturedQueryMode;
        this.isInFavoriteMode = isInFavoriteMode;
        return true;
    }

    public boolean isLoggedIn() {
        return mIsLoggedIn;
    }

    /**
     * Maps the status to vote -1, 0 or 1 and sends the first 16 characters of challenge as the
     * nonce, so challenge needs at least 16 characters or substring throws. The requested status
     * is returned without reading the reply.
     */
    public WebServiceSearchApi.CommentLikeStatus likeComment(final int id, final WebServiceSearchApi.CommentLikeStatus followingState,
        final String challenge) throws Exception {

        String state = "0";
        switch (followingState) {
            case Minus:
                state = "-1";
                break;
            case Neutral:
                state = "0";
                break;
            case Plus:
                state = "1";
                break;
            default:
                break;
        }
        if (Network.sendPostRequest("https://pr0gramm.com/api/comments/vote", "id", String.valueOf(id), "vote", state,
                "_nonce", challenge.substring(0, 16)) == null) {
            throw new Exception("no internet while liking?");
        }
        return followingState;
    }

    /**
     * Same as likeComment, with a fourth case: Favorite is sent as vote 2.
     */
    public WebServiceSearchApi.ItemLikeStatus likeItem(final int id, final WebServiceSearchApi.ItemLikeStatus followingState,
            final String challenge) throws Exception {
        String state = "0";
        switch (followingState) {
            case Minus:
                state = "-1";
                break;
            case Neutral:
                state = "0";
                break;
            case Plus:
                state = "1";
                break;
            case Favorite:
            	state = "2";
            	break;
    		default:
    			break;
        }

        if (Network.sendPostRequest("https://pr0gramm.com/api/items/vote", "id", String.valueOf(id), "vote", state,
                "_nonce", challenge.substring(0, 16)) == null) {
            throw new Exception("no internet while liking?");
        }
        return followingState;
    }

    /**
     * Returns false when the reply parses to null or has no success flag; otherwise mIsLoggedIn
     * takes the flag, so a rejected attempt also clears an earlier login.
     */
    public boolean loginUser(final String user, final String password) {
    	JSONObject result = (JSONObject) JSONValue.parse(Network.sendPostRequest("https://pr0gramm.com/api/user/login",
                "name", user, "password", password));
        
    	if (result == null) return false;
    	
    	final Boolean success = (Boolean) result.get("success");
    	
    	if (success == null) {
            return false;
        }
    	
    	mIsLoggedIn = success;
    	
        if (mIsLoggedIn == false)
        	return false;        
    	return mIsLoggedIn;
    }

    /**
     * Takes the user id from the first stored cookie, whose value is URL-encoded JSON with an id
     * field. With no cookies or an unparsable value it returns early and mIsLoggedIn stays
     * unchanged.
     */
    public void logoutUser() {
        final List<Cookie> cookies = HttpSessionManager.getInstance().getCookieStore().getCookies();
        if(cookies == null || cookies.size() == 0)
        	return;
        
        final Cookie me = cookies.get(0);
        if(me == null)
        	return;
        
        final JSONObject meJson = (JSONObject) JSONValue.parse(URLDecoder.decode(me.getValue()));
        if(meJson == null)
        	return;
        
        Network.sendPostRequest("https://pr0gramm.com/api/user/logout.json", "id", (String)meJson.get("id"));
        mIsLoggedIn = false;
    }

    /**
     * Posts a reply to parentId on item id with the same 16-character nonce rule as the vote
     * methods, and returns the reply's comments array or null.
     */
    public JSONArray postComment(final int id, final int parentId, final String comment, final String challenge) {
    	JSONObject result = (JSONObject) JSONValue.parse(Network.sendPostRequest("https://pr0gramm.com/api/comments/post",
                "comment", comment, "parentId", String.valueOf(parentId), "itemId", String.valueOf(id), "_nonce",
                challenge.substring(0, 16)));
        return (result == null) ? null : (JSONArray) result.get("comments");
    }

    /**
     * Passing -1 returns getNextItemsInfo to first-page queries.
     */
    public void setCurrentId(final int id)
    {
    	current = id;
    }

    @Override
    public String toString() {
        return ("ProgrammJsonApi - toString()");
    }
}
