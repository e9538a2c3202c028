/*
 * Adapts a remote item service to the WebServiceSearchApi base class. It turns a query string into
 * a paged item search through ProgrammJsonApi, converts raw JSON items and comments into ProItem
 * and ProComment objects, and builds HTML snippets for the item and comment views. Like states
 * from the user sync log are held in shared lists and maps. They are applied to items after each
 * page and to comments after each rebuild. Tag, item-info and comment-post requests run on new
 * threads and report back through a Handler created on the calling thread, so those methods need a
 * thread with a Looper. Use createInstance to get a working instance: it sets the application and
 * query, runs initialize and registers the instance in the application's cache.
 */
package org.quarorex.api;

import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;

import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.Date;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;

import net.minidev.json.JSONArray;
import net.minidev.json.JSONObject;
import net.minidev.json.JSONValue;

import org.quarorex.api.objects.ProComment;
import org.quarorex.api.objects.ProItem;
import org.quarorex.api.objects.ProUser;
import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.api.webservice.WebServiceUserApi;
import org.quarorex.api.webservice.objects.WebServiceComment;
import org.quarorex.api.webservice.objects.WebServiceItem;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.CommentPostRunnable;
import org.quarorex.util.Log;
import org.quarorex.util.ObjectRunnable;
import org.quarorex.util.date.DateSimplifier;
import org.quarorex.util.network.Network;
import org.quarorex.util.network.SizedStream;

/**
 * Facades the program's webservice layer.
 */
public class ProgrammSearchApi extends WebServiceSearchApi {

    /**
     * JSON client for item, comment, like and tag-info requests; it is created anew on every
     * initialize call.
     */
    protected ProgrammJsonApi jsonApi;
    /**
     * The filter level, passed to the client as its mode number.
     */
    protected SafeForMode mode = SafeForMode.SFW;

    /**
     * When true and not in favorite mode, paging continues from the last item's promoted id
     * instead of its item id.
     */
    protected boolean isFeaturedQueryMode = true;

    /**
     * Set by createInstance when the query has the "likes:" prefix; it makes synchronizeItemLikes
     * reorder the items.
     */
    protected boolean isInFavoriteMode = false;

	/**
	 * Maps a user mark number to the color code drawn after a name; a mark missing from the map
	 * gives null, which is concatenated into the font tag as the text "null".
	 */
	protected static HashMap<Integer, String> markColorMap = new HashMap<>();
    static {
    	markColorMap.put(0, "#FFFFFF");
    	markColorMap.put(1, "#E108E9");
    	markColorMap.put(2, "#5BB91C");
    	markColorMap.put(3, "#FF9900");
    	markColorMap.put(4, "#444444");
    	markColorMap.put(5, "#008FFF");
    	markColorMap.put(6, "#6C432B");
    	markColorMap.put(7, "#1cb992");
    	markColorMap.put(8, "#1CB992");
    	markColorMap.put(9, "#1CB992");
    }

	/**
	 * The level numbers combine as bit flags: the single levels are 1, 2 and 4, and each
	 * combination is their sum, e.g. SFW_NSFW = 1 + 2 = 3.
	 */
	public enum SafeForMode {
		SFW(1), NSFW(2), SFW_NSFW(3),
		NSFL(4), SFW_NSFL(5), NSFW_NSFL(6),
		SFW_NSFW_NSFL(7);

		private int mode;

		private SafeForMode(int mode) {
			this.mode = mode;
		}

		public int getModeNumber() {
			return mode;
		}

		/**
		 * Linear search over the constants; numbers that no constant uses, such as 0 or 8, give
		 * null.
		 */
		public static SafeForMode fromInt(int mode) {
			for (SafeForMode safeFor : SafeForMode.values()) {
				if (safeFor.getModeNumber() == mode)
					return safeFor;
			}
			return null;
		}
	}

	/**
	 * Parallel lists filled by updateItemLikes: index i of syncItemIdList holds an item id and the
	 * same index of syncItemLikeList holds its status; both are guarded by the lock on
	 * syncItemIdList.
	 */
	protected List<String> syncItemIdList = new ArrayList<>();
	protected List<ItemLikeStatus> syncItemLikeList = new ArrayList<>();
	/**
	 * Comment id to vote status; it is filled under syncItemIdList's lock but read under its own
	 * lock.
	 */
	protected Map<String, CommentLikeStatus> syncCommentLikes = new HashMap<>();

	/**
	 * Protected so that instances come from createInstance, which sets the fields before
	 * initialize runs.
	 */
	protected ProgrammSearchApi() {}
	
	/** Returns a new instance of this class. */
	public static ProgrammSearchApi createInstance(
			WebserviceApplication application, String query,
			SafeForMode mode, boolean isFeaturedQueryMode) {
		ProgrammSearchApi instance = new ProgrammSearchApi();
		instance.application = application;
		// A null query is replaced by the match-everything query.
		if (query == null)
			query = "*";
		// e.g. "likes:cats" becomes "cats" and switches favorite mode on.
		if (query.startsWith("likes:")) {
			query = query.substring("likes:".length());
			instance.isInFavoriteMode = true;
		}
		// The query is stored already encoded and is also the cache key, e.g. " Big Cat " becomes
		// "big+cat".
		instance.query = URLEncoder.encode(query.trim().toLowerCase());
		instance.mode = mode;
		instance.isFeaturedQueryMode = isFeaturedQueryMode;
		
		instance.initialize();
		
		// put it to application's search info cache
		HashMap<String, WebServiceSearchApi> searchApiInstances = application.getSearchApiInstances();
		// An older instance with the same encoded query is replaced, so the cache holds one
		// instance per query.
		searchApiInstances.remove(instance.getQuery());
		searchApiInstances.put(instance.getQuery(), instance);
		
		return instance;
	}

	/** Initialize all fields and members. */
	@Override
	protected boolean initialize() {
		jsonApi = new ProgrammJsonApi();
		// Starts a fresh list, so every earlier page is discarded on re-initialization.
		items = new LinkedList<>();

		// Only the client's result decides isInitialized; the like sync below never changes it.
		isInitialized = jsonApi.initialize(query, mode.getModeNumber(), this.isFeaturedQueryMode, this.isInFavoriteMode);
		
		// update all likes from pr0gramm
		if (WebServiceUserApi.getInstance(application).isLoggedIn())
			updateItemLikes();

		return isInitialized;
	}
	
	/** Like a comment in a given direction. */
	@Override
	public CommentLikeStatus likeComment(WebServiceComment comment,
			CommentLikeStatus likeStatus) throws Exception {
		// The remote vote goes first; if it throws, super is never reached and the local state
		// stays unchanged.
		jsonApi.likeComment(Integer.valueOf(comment.getId()),
				likeStatus,
				((ProgrammUserApi) WebServiceUserApi.getInstance(application)).getId());
		return super.likeComment(comment, likeStatus);
	}
	
	/** Like the current item in a given direction.
	 * Can/should ONLY be called by UI thread!
	 * */
	@Override
	public ItemLikeStatus likeItem(WebServiceItem item, ItemLikeStatus likeStatus) throws Exception {
		// The client returns the direction it actually applied, which may differ from the request;
		// that value, not the requested one, is stored and returned.
		ItemLikeStatus actualLikeDirection = jsonApi.likeItem(Integer.valueOf(item.getId()),
				likeStatus,
				((ProgrammUserApi) WebServiceUserApi.getInstance(application)).getId());
		super.likeItem(item, actualLikeDirection);
		Log.d("it worked = " + actualLikeDirection);
		return actualLikeDirection;
	}

	/** Get HTML formatted details of the given item's user. */
	@Override
	public String getHtmlUserName(WebServiceItem item) {
		// Casts assume every item here is a ProItem carrying a ProUser.
		ProUser user = ((ProUser) item.getUser());
		return getHtmlUserString(user.getNick(), user.getMark());
	}
	
	/** Shorten the content for mid view in details. */
	private String shortenMid(String content) {
		// Content of up to 6 characters is returned as is; longer content keeps its first
		// character, adds an ellipsis, then continues from index 3, e.g. "abcdefgh" gives
		// "a…defgh".
		final int maxLength = 6;
		if (content.length() <= maxLength)
			return content;
		
		return content.substring(0,1) + "\u2026" + content.substring(3);
	}
	
	/** Get HTML formatted details of the given item's appended comment. */
	@Override
	public String getHtmlUserNameOfComment(WebServiceComment comment) {
		ProComment proComment = (ProComment) comment;
		int voteUp = proComment.getVoteUp();
		int voteDown = proComment.getVoteDown();
		// Net votes, e.g. 12 up and 3 down give 9.
		int score = voteUp - voteDown;

		String resultString = getHtmlUserString(proComment.getName(), proComment.getMark()) + " "
				+ score + "<font color=\"" + "#777777" + "\"> | "
				+ DateSimplifier.getNiceDateFormat(comment.getCreated()) + "</font>";
		return resultString;
	}

	/** Format the user string with the given name and mark. */
	private String getHtmlUserString(String nick, int mark) {
		// The nick is HTML-encoded; the color comes from the fixed map.
		String colorCode = markColorMap.get(mark);
		return htmlEncode(nick) + " <font color=\"" + colorCode + "\">&#9679</font>";
	}

	/** Encode plain text for use inside HTML markup. */
	private static String htmlEncode(String text) {
		// Null passes through unchanged rather than becoming an empty string.
		return text == null ? null : TextUtils.htmlEncode(text);
	}
	
	/** Get HTML formatted details for the given item's underline info, which contains
	 * the total score of the item.
	 * */
	@Override
	public void getHtmlFormattedUnderlineInfoForItem(WebServiceItem item,
			final ObjectRunnable<String> runnable) {
		ProItem proItem = ((ProItem) item);
		int voteUp = proItem.getVoteUp();
		int voteDown = proItem.getVoteDown();

		// assemble additional details:
		final int score = voteUp - voteDown;

		// The sign is shown by the icon and only the magnitude is printed, e.g. 3 up and 8 down
		// give -5, rendered as bold 5 with the down icon; a score of 0 counts as up.
		String thumb = "";
		if (score >= 0)
			thumb = "{fa-thumbs-o-up}";
		else
			thumb = "{fa-thumbs-o-down}";

		String htmlString = "<b>" + Math.abs(score) + "</b> " + thumb;

		runnable.setData(htmlString);

		// Runs synchronously on the caller's thread, unlike the tag methods below.
		runnable.run();
	}
	
	/**
	 * Get HTML formatted votes and creation date of the given item for the
	 * comment view and run the given runnable with it.
	 */
	@Override
	public void getHtmlFormattedDetailCommentViewInfo(
			WebServiceItem item, final ObjectRunnable<String> runnable) {

		ProItem proItem = ((ProItem) item);
		int voteUp = proItem.getVoteUp();
		int voteDown = proItem.getVoteDown();
		int score = voteUp - voteDown;

		// Unlike the underline info, this shows up and down counts separately, followed by the
		// formatted creation date.
		String result = "<b>" + voteUp + "</b> {fa-thumbs-o-up}" + " | " + "<b>" + voteDown + "</b> {fa-thumbs-o-down}" +
				" | ";
		result += DateSimplifier.getNiceDateFormat(proItem.getCreated());
		runnable.setData(result);
		
		runnable.run();
	}

	
	@Override
	public void addAdditionalDetailInfoForItem(WebServiceItem item, String tag, final ObjectRunnable<String> runnable) {
		// A null tag string returns at once and the runnable is never run.
		if (tag == null)
			return;
		
		final String tags = tag.trim();
		// Binds to the calling thread's Looper so the tag update below runs back on that thread.
		final Handler handler = new Handler();
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Posts the new tags together with the first 16 characters of the user id; an
				// unparseable response or one without "tags" ends silently and the runnable is
				// never run.
				JSONObject jsonObject = (JSONObject) JSONValue.parse(Network.sendPostRequest("https://pr0gramm.com/api/tags/add",
						"itemId", item.getId(),
						"tags", tags,
						"_nonce", ((ProgrammUserApi) WebServiceUserApi.getInstance(application)).getId().substring(0, 16)));
				if (jsonObject == null)
					return;

				if (jsonObject.get("tags") != null) {
					{
						// Mutating the item and re-rendering happen on the handler's thread, not
						// the worker.
						handler.post(new Runnable() {
							@Override
							public void run() {
								// addTagsToItem always stores at least one entry, so the rebuild
								// below takes its tags-present branch and renders without fetching
								// again.
								addTagsToItem((ProItem) item, (JSONArray) jsonObject.get("tags"));
								
								// call detail retrieval again
								getHtmlFormattedAdditionalDetailInfoForItem(item, runnable);
							}
						});
					}
				}
			}
		});
		thread.start();
	}

	
	@Override
	public void getHtmlFormattedAdditionalCommentInfoForItem(WebServiceItem item, ObjectRunnable<String> runnable) {
		// Adds nothing; the runnable runs with whatever data it already holds.
		runnable.run();
	}
	
	@Override
	public void getHtmlFormattedAdditionalDetailInfoForItem(
			final WebServiceItem item, final ObjectRunnable<String> runnable) {
		// Cleared so that a failed background fetch posts the runnable with null data.
		runnable.setData(null);

		final Handler handler = new Handler();
		final String[] tags = ((ProItem) item).getTags();
		final Double[] tagConfidencies = ((ProItem) item).getTagConfidencies();

		// Missing or empty tags mean the item's details have not been fetched yet; otherwise they
		// are rendered right away.
		if (tags != null && tags.length != 0) {
			String color = "#D1D1D1";
			// Defaults to true, so low-confidence tags are hidden unless the user turns this off.
			boolean onlyImportantTags = PreferenceManager
					.getDefaultSharedPreferences(application.getApplicationContext())
					.getBoolean("showOnlyImportantTags", true);
			
			StringBuilder htmlBuilder = new StringBuilder();
			// append all tags
			int count = 0;
			// tags and tagConfidencies are parallel arrays; with filtering on, a tag with
			// confidence 0.15 is skipped and one with 0.2 is kept.
			for (int i = 0; i < tags.length; ++i) {
				// skip tags with too low confidence
				if ( !(onlyImportantTags && 
						(tagConfidencies[i] < 0.2f)))
				{
					// The separator goes only between rendered tags, so skipped tags leave no
					// doubled separators.
					if (count > 0)
						htmlBuilder.append("<font color=\"#3F3F3F\"><b> | </b></font>");
					htmlBuilder.append("<font color=\"" + color + "\">" + htmlEncode(tags[i])
							+ "</font>");
					++count;
				}
			}
			// if all tags have been skipped/
			if (count == 0 || (tags.length == 1 && tags[0].equals("")))
				htmlBuilder.append("<font color=\"#3F3F3F\">no tags</font>");
			// When no tag was shown, or the item only has the single empty tag that addTagsToItem
			// stores for tagless items, the text ends with the "no tags" placeholder.
			runnable.setData(htmlBuilder.toString());
			runnable.run();
		} else {
			// fetch tags and comments in the background, then build the details again
			synchronized (item) {
				// The item lock is held only while the thread is started; the fetch itself runs
				// without it.
				Thread thread = new Thread(new Runnable() {

					@Override
					public void run() {
						// Blocking request for the item's full info, including tags and comments.
						JSONObject completeInfo = jsonApi
								.getItemInfo(Integer.valueOf(item.getId()));
						// On failure the runnable is posted with the null data set above.
						if (completeInfo == null) {
							handler.post(runnable);
							return;
						}

						// replaces the comments under the item's lock, as a posted comment does
						synchronized (item) {
							// addCommentsToItem appends to the existing list, so clearing first
							// keeps comments from being duplicated.
							item.getComments().clear();
							addTagsAndCommentsToItem((ProItem) item,
									completeInfo);
						}

						handler.post(new Runnable() {
							@Override
							public void run() {
								// Tags are now set, so this second pass renders synchronously
								// instead of fetching again.
								getHtmlFormattedAdditionalDetailInfoForItem(
										item, runnable);
							}
						});
					}

				});
				thread.start();
			}
		}
	}
	
	/**
	 * Expects an object holding "tags" and "comments" arrays.
	 */
	final void addTagsAndCommentsToItem(ProItem item, JSONObject itemInfo) {
		addTagsToItem(item, (JSONArray) itemInfo.get("tags"));
		addCommentsToItem(item, (JSONArray) itemInfo.get("comments"));
	}
	
	/**
	 * Builds parallel tag and confidence arrays in the JSON order and stores them on the item.
	 */
	final void addTagsToItem(ProItem item, JSONArray tagJsonArray) {

		ArrayList<String> tagList = new ArrayList<>();
		ArrayList<Double> tagConfidences = new ArrayList<>();

		for (int i = 0; i < tagJsonArray.size(); ++i) {
			JSONObject jsonTag = (JSONObject) tagJsonArray.get(i);
			tagList.add((String) jsonTag.get("tag"));
			
			try {
				// A confidence may parse as Double or, for whole numbers, as Integer; the cast
				// failure falls back to converting the Integer, e.g. 1 becomes 1.0.
				tagConfidences.add((Double) jsonTag.get("confidence"));
			} catch (ClassCastException e) {
				tagConfidences.add(Double.valueOf(((Integer) jsonTag.get("confidence"))));
			}
		}

		// A lone empty tag with confidence 0.0 marks "fetched but empty", so the stored arrays are
		// never empty after this call.
		if (tagList.size() == 0) {
			tagList.add("");
			tagConfidences.add(0.0);
		}
		String[] tagArray = new String[tagList.size()];
		Double[] tagConfidenceArray = new Double[tagList.size()];
		for (int i = 0; i < tagList.size(); ++i) {
			tagArray[i] = tagList.get(i);
			tagConfidenceArray[i] = tagConfidences.get(i);
		}

		item.setTags(tagArray, tagConfidenceArray);
	}

	final void addCommentsToItem(ProItem item, JSONArray comments) {
		// first add all comments
		List<WebServiceComment> items = item.getComments();
		for (Object jsonComment : comments) {
			JSONObject commentJson = (JSONObject) jsonComment;
			items.add(convertJsonCommentToProComment(commentJson));
		}

		// sort the comments for the parent-IDs
		List<WebServiceComment> parents = new ArrayList<>();
		List<WebServiceComment> childs = new ArrayList<>();
		// first add top-level comments
		while (items.size() > 0) {
			ProComment comment = (ProComment) items.get(0);

			boolean isOrphan = false;
			String parentId = comment.getParent();
			// Parent ids are strings made with String.valueOf, so top-level comments carry "0".
			if (parentId.equals("0")) {
				// found a top-level comment
				comment.setLevel(0);
				parents.add(comment);
				childs.add(comment);
				items.remove(0);
			} else {
				boolean foundParent = false;
				for (int i = 0; i < childs.size(); ++i) {
					ProComment potentialParent = (ProComment) childs.get(i);
					if (potentialParent.getId().equals(parentId)) {
						// found the parent comment!
						foundParent = true;
						// tmpReplies collects direct replies for the recursive sort, and the level
						// is one deeper than the parent, e.g. a reply to a top-level comment gets
						// level 1.
						potentialParent.tmpReplies.add(comment);
						potentialParent.setCountReplies(potentialParent.getCountReplies() + 1);
						comment.setLevel(potentialParent.getLevel() + 1);
						// Inserting right after the parent also makes the reply findable as a
						// parent for later entries.
						childs.add(i + 1, comment);
						items.remove(0);
						break;
					}
				}
				if (!foundParent)
					isOrphan = true;
			}

			// check for orphan comments
			if (isOrphan) {
				Log.e("ERROR: no parent found for current comment: " + comment.getContent());
				// Removing the orphan keeps the loop moving; it is not added to childs, so it is
				// left out of the count and the final list.
				items.remove(0);
			}
		}

		// childs holds every kept comment at every level, so like states reach replies as well.
		synchronizeCommentLikes(childs);

		if (items.size() > 0)
			Log.e("ERROR: there are " + items.size() + " without a parent :-(");

		// get rid of all the orphans and move on
		ArrayList<WebServiceComment> sortedComments = new ArrayList<WebServiceComment>();
		// Produces the top-level comments in score order, each followed by its own replies sorted
		// the same way.
		sortCommentsRecursively(parents, sortedComments, 0);

		// Counts replies as well as top-level comments.
		item.setCommentCount(childs.size());
		items.clear();
		// Refills the item's own list in place, so holders of that list see the new comments.
		items.addAll(sortedComments);
		item.setFetchedAllComments();
	}

	// recursively sort for higher order of comments
	// the current level is the level of parents; the level of children will be called recursively
	private void sortCommentsRecursively(List<? extends WebServiceComment> parents,
			List<WebServiceComment> finalList, int currentLevel) {
		// sort the parents with "likeComparator"
		Collections.sort(parents, likeComparator);

		// for every parent, append the parent and call with all replies
		for (WebServiceComment parent : parents) {
			// Depth-first: each parent precedes its whole subtree.
			finalList.add(parent);
			sortCommentsRecursively(((ProComment) parent).tmpReplies, finalList, currentLevel + 1);
		}
	}

	/**
	 * Orders by net score, highest first: a comment at 10 up and 2 down (score 8) precedes one at
	 * 5 up and 0 down (5), since -8 < -5. Collections.sort is stable, so equal scores keep their
	 * order.
	 */
	final static Comparator<WebServiceComment> likeComparator = new Comparator<WebServiceComment>() {
		private int getScore(WebServiceComment parent) {
			// negated score, so better comments come first
			return -(((ProComment) parent).getVoteUp() - ((ProComment) parent).getVoteDown());
		}

		@Override
		/** Compare by score. The higher the score/higher the likes, the smaller the value of List's WebServiceComment - 
		 * the more to the top, the ealier. */
		public int compare(WebServiceComment lhs, WebServiceComment rhs) {
			return getScore(lhs) - getScore(rhs);
		}
	};
	
	@Override
	public void postComment(WebServiceItem item, WebServiceComment parent, String content,
			CommentPostRunnable runnable) {
		// The runnable is posted back to the calling thread on every path; it reports success only
		// when the server returns the comments.
		final Handler handler = new Handler();

		// start new thread with Handler to make the real post of comment on
		// pr0gramm
		Thread thread = new Thread(new Runnable() {
			@Override
			public void run() {
				// Reset first so that every early exit reports failure.
				runnable.setSuccessful(false);

				// A false result from the base class is logged as a post attempt without being
				// logged in.
				if (!preparePostComment(item, content)) {
					Log.d("ERROR: postComment without being logged in");
					handler.post(runnable);
					return;
				}
				int parentId;
				try {
					// A null parent posts a top-level comment with parent id 0.
					parentId = (parent == null ? 0 : Integer
							.valueOf(parent.getId()));
					// The server answers with the item's full comment list, which replaces the
					// current comments.
					JSONArray comments = jsonApi.postComment(
							Integer.valueOf(item.getId()), parentId, content,
							((ProgrammUserApi) WebServiceUserApi
									.getInstance(application)).getId());

					if (comments == null) {
						Log.e("could not post comment");
						handler.post(runnable);
						return;
					} else {
						Log.d("comment was posted successfully, updating all comments");
						// overwrite old comments
						// post to stuff so other threads don't interfere while
						// editing comment count or comments ;-)
						synchronized (item) {
							item.getComments().clear();
							addCommentsToItem((ProItem)item, comments);
						}
						runnable.setSuccessful(true);
						handler.post(runnable);
					}
				} catch (Exception e) {
					// Any exception, e.g. a non-numeric id, is reported as a failed post.
					handler.post(runnable);
					return;
				}
			}
		});
		thread.start();
	}
	
	@Override
	public List<WebServiceComment> getNextCommentsForItem(WebServiceItem item,
			WebServiceComment previousComment) {
		// All comments arrive at once, so this returns the whole list rather than a next page, or
		// null when the base class says it cannot proceed.
		boolean canWork = prepareGetNextCommentsForItem(item, previousComment,
				item.getComments().size());
		if (!canWork)
			return null;

		return item.getComments();
	}

	@Override
	public WebServiceComment getCommentById(WebServiceItem item, String id) {
		// Linear scan by id; null when nothing matches.
		Iterator<WebServiceComment> iterator = ((ProItem) item).getComments().iterator();
		while (iterator.hasNext()) {
			WebServiceComment comment = iterator.next();
			if (comment.getId().equals(id))
				return comment;
		}
		return null;
	}

	protected ProComment convertJsonCommentToProComment(JSONObject commentJson) {
		ProComment comment = new ProComment();
		comment.setContent((String) commentJson.get("content"));
		// "created" is given in seconds
		comment.setCreated(new Date(((Integer) commentJson
				.get("created")).intValue() * 1000L));
		// Ids are stored as strings so they compare with the "0" and parent checks in
		// addCommentsToItem.
		comment.setId(String.valueOf(commentJson.get("id")));
		comment.setName((String) commentJson.get("name"));
		comment.setParent(String.valueOf(commentJson.get("parent")));
		comment.setMark((Integer) commentJson.get("mark"));
		comment.setVoteDown((Integer) commentJson.get("down"));
		comment.setVoteUp((Integer) commentJson.get("up"));
		return comment;
	}
	
	/**
	 * Fetches the next items for the current query and returns the whole item
	 * list, or null if nothing could be fetched.
	 */
	@Override
	public synchronized List<WebServiceItem> getNextItemsInfo(int count) {
		// prepare query checking update progress and possible return null
		boolean canReturnWithoutError = prepareGetNextItemsInfo(count);
		// A false result from the base class means no fetch should happen.
		if (!canReturnWithoutError)
			return null;

		// Locks the current list object; sortItemsInFavoriteMode may later swap it for a new one.
		synchronized (items) {
			// Always requests NUMBER_OF_ITEMS_PER_REQUEST items, whatever count was passed.
			JSONArray nextRawItems = jsonApi.getNextItemsInfo(NUMBER_OF_ITEMS_PER_REQUEST, query);
			getItemCount();

			// A failed request ends the update with the item list unchanged.
			if (nextRawItems == null) {
				finishGetNextItemsInfo();
				return null;
			}

			for (int i = 0; i < nextRawItems.size(); ++i) {
				JSONObject jsonRawItem = (JSONObject) nextRawItems.get(i);
				// Skipped or invalid items come back as null, and addNoDupl drops them as well as
				// items already in the list.
				addNoDupl(convertJsonItemToProItem(jsonRawItem));
			}
			
			if (items != null) {
				if (items.size() > 0) {
					// The last item's id becomes the cursor for the next page, e.g. if the last
					// item has id 5000, the next request continues from 5000.
					int newCurrentId = Integer.valueOf((isFeaturedQueryMode && !isInFavoriteMode) ?
							((ProItem)items.getLast()).getPromotedId(): items.getLast().getId());
					jsonApi.setCurrentId(newCurrentId);
					
					// Like states are reapplied to the whole list, so newly added items get theirs
					// too.
					synchronizeItemLikes();
				}
			}

			isUpdateInProgress = false;
			// set the end boolean
			if (jsonApi.hasReachedEnd())
				isReachedEnd = true;
			// isReachedEnd is only ever set here, never reset.
			finishGetNextItemsInfo();
		}
		// Returns the whole accumulated list, not just the new page.
		return items;
	}
	
	private boolean addNoDupl(ProItem proItem) {
		if (proItem == null)
			return false;
		
		// Duplicate detection depends on ProItem's equals.
		boolean contains = items.contains(proItem);
		if (!contains) {
			items.add(proItem);
			return true;
		}
		return false;
	}

	static protected final int sourceMaxLength = 6;

	/* return null if post is a gif or webm that should be skipped, or if its urls are invalid */
	protected ProItem convertJsonItemToProItem(JSONObject rawItem) {
		// Preferences are read for each item, with gifs and videos shown by default.
		final boolean showGifs = PreferenceManager
				.getDefaultSharedPreferences(application.getApplicationContext())
				.getBoolean("showGifs", true);
		// A gif is recognized only by the suffix of its image path.
		if (!showGifs && ((String) rawItem.get("image")).endsWith("gif")) {
			Log.d("skipping gif");
			return null;
		}

		ProItem proItem = new ProItem();
		// set id 
		proItem.setId(String.valueOf((Integer) rawItem.get("id")));
		try {
			// If "promoted" is not an Integer the cast fails and the promoted id is left unset.
			proItem.setPromotedId(String.valueOf((Integer) rawItem.get("promoted")));
		} catch (Exception e) {
			// nothing
		}
		// set date
		long time = (((Integer) rawItem.get("created")).intValue() * 1000L);
		Date date = new Date(time);
		proItem.setCreated(date);
		// get infos: name, rest
		proItem.setTitle((String) rawItem.get("title"));
		proItem.setVoteDown((Integer) rawItem.get("down"));
		proItem.setVoteUp((Integer) rawItem.get("up"));
		// comment count is unknown until the comments are fetched
		proItem.setCommentCount(-1);
		
		final boolean showVideos = PreferenceManager
				.getDefaultSharedPreferences(application.getApplicationContext())
				.getBoolean("showVideos", true);
		// This check comes after fields are set, but a skipped item is simply discarded.
		if (!showVideos && ((String) rawItem.get("image")).endsWith("webm")) {
			Log.d("skipping webm-video");
			return null;
		}
		
		try {
			// Full URLs are built by prefixing fixed hosts to the relative paths; a malformed
			// result drops the item.
			proItem.setImage(new URL("http://img.pr0gramm.com/"
					+ ((String) rawItem.get("image"))));
			proItem.setImageFilename((String) rawItem.get("image"));
			proItem.setThumb(new URL("http://thumb.pr0gramm.com/"
					+ ((String) rawItem.get("thumb"))));
		} catch (MalformedURLException e) {
			Log.e("error in image or thumb url", e);
			return null;
		}

		String source = (String) rawItem.get("source");
		// A missing or empty source becomes "upload".
		if ((source == null) || (source.length() == 0))
			source = "upload";
		proItem.setSource(source);

		ProUser user = new ProUser();
		user.setNick((String) rawItem.get("user"));
		user.setMark((Integer) rawItem.get("mark"));
		proItem.setUser(user);

		return proItem;
	}
	
	final private void updateItemLikes() {
		// Requests the whole log from id 0 each time, so the sync lists are rebuilt from scratch.
		SizedStream stream = Network.sendGetRequest("https://pr0gramm.com/api/user/sync?lastId=0");
		if (stream == null || stream.is == null)
			return;
		JSONObject likeObject = (JSONObject) JSONValue.parse(stream.is);
		if (likeObject == null)
			return;
		JSONArray likes = (JSONArray) likeObject.get("log");
		if (likes == null)
			return;

		synchronized (syncItemIdList) {
			syncItemIdList.clear();
			syncItemLikeList.clear();
			syncCommentLikes.clear();
			
			// The log is a flat array of pairs, id then action, e.g. [123, 3, 456, 10] gives item
			// 123 Plus and item 456 Favorite.
			for (int i = 0; i < likes.size(); i += 2) {
				Integer itemId = (Integer) likes.get(i);
				// direction of vote
				Integer direction = ((Integer) likes.get(i + 1));

				// Actions 1 to 3 and 10 are item votes and 4 to 6 comment votes; other codes are
				// ignored. Repeated item ids are all kept in order, while a repeated comment id
				// keeps its last status.
				ItemLikeStatus status = getLikeStatusFromInt(direction);
				CommentLikeStatus commentStatus = getCommentLikeStatusFromInt(direction);
				
				if (status != null) {
					// Stored as strings to match getId.
					syncItemIdList.add("" + itemId);
					syncItemLikeList.add(status);
				}
				if (commentStatus != null)
					syncCommentLikes.put("" + itemId, commentStatus);
			}
		}
	}
	
	private CommentLikeStatus getCommentLikeStatusFromInt(int direction) {
		switch (direction) {
		case 4:
			return CommentLikeStatus.Minus;
		case 5:
			return CommentLikeStatus.Neutral;
		case 6:
			return CommentLikeStatus.Plus;
		default:
			return null;
		}
	}

	private ItemLikeStatus getLikeStatusFromInt(int direction) {
		switch (direction) {
		case 1:
			return ItemLikeStatus.Minus;
		case 2:
			return ItemLikeStatus.Neutral;
		case 3:
			return ItemLikeStatus.Plus;
		case 10:
			return ItemLikeStatus.Favorite;
		}
		return null;
	}

	/** Set the synchronized like status on each of the given comments. */
	public void synchronizeCommentLikes(List<WebServiceComment> comments) {
		synchronized (syncCommentLikes) {
			// Nothing is done unless comment likes have been synced.
			if (comments != null && syncCommentLikes.size() != 0) {
				for (WebServiceComment comment : comments) {
					CommentLikeStatus status = syncCommentLikes.get(comment.getId());
					if (status != null)
						comment.setLikeStatus(status);
				}
			}
		}
	}
	
	/**
	 * Run through {@link org.quarorex.api.ProgrammSearchApi#syncItemIdList
	 * syncItemIdList} and determine and set the like status of all items in
	 * {@link org.quarorex.api.ProgrammSearchApi#items items}.
	 */
	public void synchronizeItemLikes() {
		synchronized (syncItemIdList) {
			if (items != null && syncItemIdList.size() != 0) {
				for (WebServiceItem item : items) {
					// The entry appended last wins, e.g. an id logged Plus and later Neutral ends
					// as Neutral.
					int indexOf = syncItemIdList.lastIndexOf(item.getId());
					if (indexOf < 0)
						continue;
					item.setLikeStatus(syncItemLikeList.get(indexOf));
				}
			
				// maybe sort the items in favorite mode
				sortItemsInFavoriteMode();
			}
		}
	}

	/** Sorts the items in the arrayList in the inverse order of favoriting. */
	private void sortItemsInFavoriteMode() {
		if (!isInFavoriteMode)
			return;

		// Walks the log from its end so the newest ids come first, and addedIds skips repeats.
		// Items not in the log are dropped from the result.
		LinkedList<WebServiceItem> finalList = new LinkedList<WebServiceItem>();
		List<String> addedIds = new ArrayList<>();
		synchronized (items) {
			for (int i = syncItemIdList.size() - 1; i >= 0 ; --i) {
				final String id = syncItemIdList.get(i);
				if (addedIds.contains(id))
					continue;

				WebServiceItem item = getItemById(id);
				if (item != null) {
					finalList.add(item);
					addedIds.add(id);
				}
			}
			// Installs a new list object, so any caller still holding the old reference keeps the
			// old order.
			items = finalList;
		}
	}
}
