package org.quarorex.api.webservice;

import java.io.Serializable;
import java.util.Iterator;
import java.util.LinkedList;
import java.util.List;

import org.quarorex.api.webservice.objects.WebServiceComment;
import org.quarorex.api.webservice.objects.WebServiceItem;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.CommentPostRunnable;
import org.quarorex.util.Log;
import org.quarorex.util.ObjectRunnable;
import org.quarorex.util.ProgressListener;
import org.quarorex.util.files.DownloadRunnable;

/*
 * Search API
 * 
 * use to obtain information and do actions with regard to items and 
 * their comments
 * 
 */
public abstract class WebServiceSearchApi implements Serializable {

	public enum CommentLikeStatus {
		Minus, Neutral, Plus;
		
		// returns the matching enum of a string value of an enum item.
		public static CommentLikeStatus fromString(String sCommentLikeStatus) {
			CommentLikeStatus[] values = CommentLikeStatus.values();
			for (CommentLikeStatus value : values) {
				if (sCommentLikeStatus.toLowerCase().equals(
						value.toString().toLowerCase())) {
					return value;
				}
			}
			return null;
		}
	};

	public enum ItemLikeStatus {
		Minus, Neutral, Plus, Favorite;
		
		// returns the matching enum of a string value of an enum item.
		public static ItemLikeStatus fromString(String sItemLikeStatus) {
			ItemLikeStatus[] values = ItemLikeStatus.values();
			for (ItemLikeStatus value : values) {
				if (sItemLikeStatus.toLowerCase().equals(
						value.toString().toLowerCase())) {
					return value;
				}
			}
			return null;
		}
	};

	// how many items will be obtained on first request
	public static final int NUMBER_OF_ITEMS_FIRST_REQUEST = 30;

	// number of items being requested per request
	public static final int NUMBER_OF_ITEMS_PER_REQUEST = 256;

	/*
	 * when user is getting close to current end of list of fetched items, how
	 * many items before end should more items be fetched?
	 */
	public static final int NUMBER_OF_ITEMS_BEFORE_EXTENDING = 30;

	// same as NUMBER_OF_ITEMS_BEFORE_EXTENDING for comments
	public static final int NUMBER_OF_COMMENTS_BEFORE_EXTENDING = 30;

	/**
	 * holds instance of WebserviceApplication needed to access external
	 * objects, e.g. the application context
	 */
	public transient WebserviceApplication application;

	// search query
	protected String query;

	// list of items
	protected LinkedList<WebServiceItem> items;

	// are more item info being fetched
	protected boolean isUpdateInProgress = false;

	// is initialization done?
	protected boolean isInitialized = false;

	// is end of current query reached?
	protected boolean isReachedEnd = false;

	protected transient ProgressListener progressListener = null;

	// ########## INSTANCE STUFF ##########

	/**
	 * adds instance of WebServiceSearchApi to available instances, unless
	 * an existing instance with the same query has at least as many items.
	 * 
	 * @return the instance now registered for the query
	 */
	public static final WebServiceSearchApi addAndOverwriteInstance(
			WebserviceApplication app, WebServiceSearchApi instance) {
		if (instance != null) {
			WebServiceSearchApi instanceOfList = app.getSearchApiInstances().get(
					instance.getQuery());
			if (instanceOfList == null) {
				Log.d("adding existing " + instance.getClass().getName() + " ("
						+ instance.getQuery() + ") to instances");
				app.getSearchApiInstances().put(instance.getQuery(), instance);
			} else {
				Log.d(instance.getClass().getName() + " ("
						+ instance.getQuery()
						+ ") already in instances list, comparing...");
				/*
				 * only replace the existing instance if the new one has more
				 * items
				 */
				if (instanceOfList.getItemCount() < instance.getItemCount()) {
					Log.d(instance.getClass().getName()
							+ ": existing instance has less items, updating");
					app.getSearchApiInstances()
							.put(instance.getQuery(), instance);
				} else {
					Log.d(instance.getClass().getName()
							+ ": existing instance has more items, no update, returning existing instance");
					instance = instanceOfList;
				}
			}
		}
		return instance;
	}

	/**
	 * calculates google search url for item.
	 * 
	 * @param selectedItem
	 * @return
	 */
	public final String getGoogleSearchUrlForItem(WebServiceItem selectedItem) {
		return "https://www.google.com/searchbyimage?hl=en&safe=off&site=search&image_url="
				+ selectedItem.getImage();
	}

	/**
	 * used to calculate 'username'-part of listview item
	 * 
	 * @param item
	 * @param runnable
	 */
	public abstract void getHtmlFormattedUnderlineInfoForItem(WebServiceItem item, ObjectRunnable<String> runnable);

	/**
	 * provides a formatted 'html'-string, that will be appended to a title-part
	 * of listview
	 * 
	 * @param item
	 * @param runnable
	 */
	public abstract void getHtmlFormattedAdditionalDetailInfoForItem(WebServiceItem item, ObjectRunnable<String> runnable);

	/**
	 * provides a formatted 'html'-string, that will be appended to a title-part
	 * of comments viewpager-fragment
	 * 
	 * @param item
	 * @param runnable
	 */
	public abstract void getHtmlFormattedDetailCommentViewInfo(WebServiceItem item, ObjectRunnable<String> runnable);

	public abstract void getHtmlFormattedAdditionalCommentInfoForItem(WebServiceItem item, ObjectRunnable<String> runnable);

	public abstract void addAdditionalDetailInfoForItem(WebServiceItem item, String itemid, ObjectRunnable<String> runnable);

	public boolean canFetchNextComments(WebServiceItem item,
			WebServiceComment comment, int nextCommentIndex) {
		boolean result = !item.isCommentsUpdateInProgress();
		result = result && !item.isFetchedAllComments();
		// check if next comment index reaches current max comment count
		result = result && nextCommentIndex >= item.getComments().size();
		return result;
	}

	/**
	 * checks if a refresh is necessary and if it's possble
	 * 
	 * @param currentItemIndex
	 * @return boolean
	 */
	public boolean canFetchNextItems(int currentItemIndex) {
		boolean result = !isUpdateInProgress;
		result = result && !isReachedEnd();
		// check if next item index reaches current max item count
		result = result && currentItemIndex >= getItemCount();

		return result;
	}

	/**
	 * 
	 * @param item
	 * @param comment
	 * @param nextCommentIndex
	 * @return
	 */
	public boolean checkIfCommentFetchIsNecessaryAndPossible(WebServiceItem item,
			WebServiceComment comment, int nextCommentIndex) {

		boolean result = nextCommentIndex > item.getComments().size()
				- WebServiceSearchApi.NUMBER_OF_COMMENTS_BEFORE_EXTENDING;
		result = result
				&& canFetchNextComments(item, comment, item.getComments().size());
		return result;
	}

	public boolean checkIfItemFetchIsNecessaryAndPossible(int position,
			int nextItemIndex) {
		boolean result = position > getItemCount()
				- WebServiceSearchApi.NUMBER_OF_ITEMS_BEFORE_EXTENDING;
		result = result && canFetchNextItems(nextItemIndex);
		return result;
	}

	/**
	 * fetches comments of an item, depending on number of currently available
	 * comments
	 * 
	 * @param selectedItem
	 * @return
	 */
	public abstract List<WebServiceComment> getNextCommentsForItem(
			WebServiceItem selectedItem, WebServiceComment webServiceComment);

	/**
	 * to be called prior to getting the next comments of an item.
	 */
	protected boolean prepareGetNextCommentsForItem(WebServiceItem item,
			WebServiceComment comment, int nextCommentIndex) {
		if (!canFetchNextComments(item, comment, nextCommentIndex)) {
			return false;
		}
		item.setCommentsUpdateInProgress(true);
		notifyProgressListener(true);
		return true;
	}

	protected void finishGetNextCommentsForItem(WebServiceItem item) {
		item.setCommentsUpdateInProgress(false);
		notifyProgressListener(false);
	}

	public abstract void postComment(final WebServiceItem item,
									  final WebServiceComment comment, 
									  final String text,
									  final CommentPostRunnable runnable);
	
	/**
	 * to be called prior to postComment
	 * 
	 * @param item
	 * @return
	 */
	public boolean preparePostComment(WebServiceItem item, String text) {
		final boolean result;
		
		if (!WebServiceUserApi.getInstance(application).isLoggedIn()) {
			Log.d("ERROR: postComment without being logged in");
			result = false;
		} else {
			result = true;
		}
		
		return result;
	}
	
	/**
	 * returns the index of a specific WebServiceItem
	 * @param item
	 * @return
	 */
	public int indexOf(WebServiceItem item) {
		return items.indexOf(item);
	}

	/**
	 * returns the object to be shown on list item with index
	 * 
	 * @param index
	 * @return null if index is out of range
	 */
	public WebServiceItem getItem(int index) {
		WebServiceItem result = null;
		try {
			result = items.get(index);
		} catch (IndexOutOfBoundsException e) {
			e.printStackTrace();
		}
		return result;
	}
	
	/**
	 * 
	 * @param id
	 * @return null if no entry found, else corresponding entry
	 */
	public WebServiceItem getItemById(String id) {
    	
    	for (Iterator<WebServiceItem> iterator = items.iterator(); iterator
				.hasNext();) {
			WebServiceItem item = iterator.next();
			
			if (item.getId().equals(id)) {
				return item;
			}
		}
    	
		return null;
    }
	
	/**
	 * @param id
	 *            id of the comment to return
	 * @return
	 */
	public abstract WebServiceComment getCommentById(WebServiceItem item, String id);

	/**
	 * returns number of items of current query
	 * 
	 * @return
	 */
	public int getItemCount() {
		return items.size();
	}

	/**
	 * returns 'true' if end of current query is reached
	 * 
	 * @return
	 */
	public boolean isReachedEnd() {
		return isReachedEnd;
	}

	public String getQuery() {
		return query;
	}

	public String getHtmlUserName(WebServiceItem item) {
		return item.getUser().getNick();
	}
	
	public String getHtmlUserNameOfComment(WebServiceComment comment) {
		return comment.getName();
	}
	/*
	 * Returns an instance of WebServiceSearchApi, given its query, if already existing.
	 */
	public static WebServiceSearchApi getInstance(WebserviceApplication app,
			String query) {

		return app.getSearchApiInstances().get(query);
	}

	// remove instance with query
	public static void removeInstance(WebserviceApplication app,
			String query) {

		Log.d("removing WebServiceSearchApi(" + query
				+ ") from available instances. #="
				+ app.getSearchApiInstances().size());
		app.removeSearchApiInstance(query);
	}

	/**
	 * sets the application instance of 'WebServiceSearchApi'.
	 * 
	 * @param app
	 */
	public final void setApplication(WebserviceApplication app) {
		application = app;
	}

	/**
	 * returns application instance set for 'WebServiceSearchApi'.
	 */
	public final WebserviceApplication getApplication() {
		return application;
	}

	protected abstract boolean initialize();

	public boolean isInitialized() {
		return isInitialized;
	}

	/**
	 * fetches new items, based on the query string.
	 * 
	 * @param currentItemIndex
	 * @return
	 */
	public abstract List<? extends WebServiceItem> getNextItemsInfo(
			int currentItemIndex);

	/**
	 * to be called prior to getting the next items info.
	 * 
	 * @param currentItemIndex
	 * @return
	 */
	protected boolean prepareGetNextItemsInfo(int currentItemIndex) {
		boolean result = true;

		if (!canFetchNextItems(currentItemIndex)) {
			result = false;
		} else {
			isUpdateInProgress = true;
			notifyProgressListener(true);
		}
		return result;
	}

	/**
	 * to be called, after getting the next items info call.
	 */
	protected void finishGetNextItemsInfo() {
		isUpdateInProgress = false;
		notifyProgressListener(false);
	}

	/**
	 * requests the video url of specified item
	 * 
	 * @param item
	 * @param runnable
	 */
	public void getVideoUrlForItem(WebServiceItem item, DownloadRunnable runnable) {
		throw new RuntimeException("getVideoUrlForItem: not implemented");
	}

	/**
	 * likes/dislikes the item
	 * 
	 * @param selectedItem
	 * @param likeStatus
	 * @throws Exception
	 */
	public ItemLikeStatus likeItem(WebServiceItem selectedItem,
			ItemLikeStatus likeStatus) throws Exception {
		selectedItem.setLikeStatus(likeStatus);
		return likeStatus;
	}

	public CommentLikeStatus likeComment(WebServiceComment selectedComment,
			CommentLikeStatus likeStatus) throws Exception {
		selectedComment.setLikeStatus(likeStatus);
		return likeStatus;
	}

	/*
	 * notifies current progress listener about change with given boolean
	 * parameter value
	 */
	protected void notifyProgressListener(boolean to) {
		if (progressListener != null) {
			progressListener.onChangeProgressState(to);
		}
	}

	public void setProgressListener(ProgressListener listener) {
		progressListener = listener;
	}

}
