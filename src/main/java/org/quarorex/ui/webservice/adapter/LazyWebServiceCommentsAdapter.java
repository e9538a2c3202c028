/*
 * Backs a ListView that shows the comments of one WebServiceItem. getView reuses or inflates a
 * row, fills in the author, text, indentation, reply count, vote colours and avatar, and wires
 * clicks for opening the reply box, voting and posting a reply. Voting and loading more comments
 * run on new threads, and their results come back through Handlers made on the thread that called
 * getView or the click. The comment list belongs to the item and is read under a lock on the item.
 * Call setContext, setItem, setApi and setListView before the list asks for rows, because getCount
 * and getView use those fields; initialize loads the first batch.
 */
package org.quarorex.ui.webservice.adapter;

import android.content.Context;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.graphics.Rect;
import android.os.Handler;
import android.text.Html;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.BaseAdapter;
import android.widget.EditText;
import android.widget.IconButton;
import android.widget.IconTextView;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;

import java.util.List;

import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.api.webservice.WebServiceSearchApi.CommentLikeStatus;
import org.quarorex.api.webservice.WebServiceUserApi;
import org.quarorex.api.webservice.objects.WebServiceComment;
import org.quarorex.api.webservice.objects.WebServiceItem;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.util.CommentPostRunnable;
import org.quarorex.util.Log;
import org.quarorex.util.files.DownloadRunnable;
import org.quarorex.util.files.FileCacheManager;
import org.quarorex.webservice.lib.R;

public class LazyWebServiceCommentsAdapter extends BaseAdapter {

    /**
     * Passed to the api when checking for and fetching more comments; it stays null unless
     * setParentComment or the private constructor sets it.
     */
    WebServiceComment parent = null;
    ListView listView;

    Context context;

    WebServiceItem item;

    /**
     * Only the getter call runs under the item lock, and the caller gets the live list back, so
     * reads in getView that go through this method are not covered by the lock.
     */
    final List<WebServiceComment> _getComments() {
        synchronized (item) {
            return item.getComments();
        }
    }

    WebServiceSearchApi api;
    protected WebserviceApplication application;

    /**
     * Asks lv to scroll so that a rectangle built from vi's left, top, right and bottom is on
     * screen; passing false lets the scroll animate instead of jumping.
     */
    final void ensureVisible(ListView lv, View vi) {
        lv.requestChildRectangleOnScreen(vi, new Rect(vi.getLeft(), vi.getTop(), vi.getRight(), vi.getBottom()), false);
    }

    public void setParentComment(WebServiceComment parent) {
        this.parent = parent;
    }

    /**
     * Both buttons are turned grey first, so a reused row loses any earlier highlight; only the
     * button matching the current status turns white, and any other status leaves both grey.
     */
    final void refreshLikeButtons(final WebServiceComment comment, final IconButton btnVotePlus, final IconButton btnVoteMinus) {
        btnVotePlus.setTextColor(Color.GRAY);
        btnVoteMinus.setTextColor(Color.GRAY);
        switch (comment.getLikeStatus()) {
            case Plus:
                btnVotePlus.setTextColor(Color.WHITE);
                break;
            case Minus:
                btnVoteMinus.setTextColor(Color.WHITE);
                break;
        }
    }

    /**
     * Sends the vote on a new thread and always repaints the buttons from the comment's status
     * afterwards. On success it also sends an analytics event whose action joins the text with no
     * space, such as "vote commentPlus". Any exception shows a toast instead of the event.
     */
    final void sendAndHandleEventsCommentVote(final WebServiceComment comment, final CommentLikeStatus req, final IconButton btnVotePlus, final IconButton btnVoteMinus) {
        Log.d("req=" + req);
        // The Handler binds to the looper of the thread that calls this method, which for the
        // click listeners below is the UI thread, so the posted runnables may touch views.
        final Handler uiHandler = new Handler();
        new Thread(new Runnable() {

            public void run() {
                try {
                    api.likeComment(comment, req);
                    uiHandler.post(new Runnable() {

                        public void run() {
                            refreshLikeButtons(comment, btnVotePlus, btnVoteMinus);
                            application.getTracker().send(new HitBuilders.EventBuilder()
                                    .setCategory("action")
                                    .setAction("vote comment" + req.toString())
                                    .setLabel(item.getId())
                                    .build());
                        }
                    });
                } catch (Exception e) {
                    uiHandler.post(new Runnable() {

                        public void run() {
                            Toast.makeText(context, "Internet error", Toast.LENGTH_SHORT).show();
                            refreshLikeButtons(comment, btnVotePlus, btnVoteMinus);
                        }
                    });
                }
            }

        } ).start();
    }

    /***
     * Creates an adapter for the replies to the given parent comment,
     * sharing the api, context and item of the given adapter.
     */
    private LazyWebServiceCommentsAdapter(
            LazyWebServiceCommentsAdapter adapter,
            WebServiceComment parent) {
        api = adapter.api;
        context = adapter.context;
        this.item = adapter.item;
        this.parent = parent;
    }

    /**
     * Sets only the application; context, item, api and list view must come from the setters.
     */
    public LazyWebServiceCommentsAdapter(WebserviceApplication application) {
        this.application = application;
    }

    /**
     * A null list counts as empty, so an item whose comments have not been loaded shows no rows
     * instead of failing.
     */
    public int getCount() {
        // synchronized: the fetch thread may change the comment list
        synchronized(item) {
            if (item.getComments() == null)
                return 0;
            else
                return _getComments().size();
        }
    }

    public Object getItem(int position) {
        // synchronized: the fetch thread may change the comment list
        synchronized(item) {
            // Position must lie between zero and getCount() minus one; anything else makes the
            // list's get method throw.
            return _getComments().get(position);
        }
    }

    public long getItemId(int position) {
        // synchronized: the fetch thread may change the comment list
        synchronized(item) {
            // The id is the position itself, so a comment's id shifts when comments are added
            // ahead of it.
            return position;
        }
    }

    public View getView (final int position, View convertView, ViewGroup group) {
        // The cast relies on every row coming from comment_subview, whose root is a
        // RelativeLayout.
        RelativeLayout vi = (RelativeLayout)convertView;
        if (vi==null) {
            LayoutInflater inflater=(LayoutInflater)context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
            // With a null parent the inflater does not apply the root's layout parameters from a
            // parent.
            vi = (RelativeLayout) inflater.inflate(R.layout.comment_subview, null);
        }
        final ImageView avatarImage = (ImageView) vi.findViewById(R.id.commentSubViewAvatar);
        final IconTextView title = (IconTextView) vi.findViewById(R.id.commentSubViewName);
        final TextView subject = (TextView) vi.findViewById(R.id.commentSubViewContent);
        final TextView moreinfo = (TextView) vi.findViewById(R.id.commentSubViewReplies);

        final RelativeLayout layoutCommentExpand = (RelativeLayout)vi.findViewById(R.id.layoutCommentExpand);
        final IconButton btnVotePlus = (IconButton)vi.findViewById(R.id.commentButtonVotePlus);
        final IconButton btnVoteMinus = (IconButton)vi.findViewById(R.id.commentButtonVoteMinus);

        final EditText replyComment = (EditText)vi.findViewById(R.id.editTextReplyComment);
        final IconButton btnReplyComment = (IconButton)vi.findViewById(R.id.replyComment);
        RelativeLayout commentReplyLayout = (RelativeLayout)vi.findViewById(R.id.commentReplyLayout);

        // A recycled row that already shows this comment is returned unchanged, skipping
        // rebinding, the avatar download and the fetch check below.
        if (subject.getTag() == _getComments().get(position))
            return vi;

        final WebServiceComment comment = _getComments().get(position);

        title.setText(Html.fromHtml(api.getHtmlUserNameOfComment(comment)));
        subject.setText(comment.getContent());
        // The tag records which comment the row shows; the identity check above and the avatar
        // callback below both read it.
        subject.setTag(comment);

        // Five dp converted to whole pixels, times level*3+1. On a 2.0 density screen 5dp is 10px,
        // so a level 0 comment is indented 10px and a level 1 comment 10*4 = 40px.
        final int indentFactor = (int)TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 5, vi.getResources().getDisplayMetrics())*(comment.getLevel() * 3 + 1);
        subject.setPadding(indentFactor, subject.getPaddingTop(), subject.getPaddingRight(), subject.getPaddingBottom());
        title.setPadding(indentFactor, title.getPaddingTop(), title.getPaddingRight(), title.getPaddingBottom());
        layoutCommentExpand.setPadding(indentFactor, layoutCommentExpand.getPaddingTop(), layoutCommentExpand.getPaddingRight(), layoutCommentExpand.getPaddingBottom());

        // The vote colours and the reply button are set up only for a logged-in user.
        if (WebServiceUserApi.getInstance(application).isLoggedIn()) {
            refreshLikeButtons(comment, btnVotePlus, btnVoteMinus);
            btnReplyComment.setOnClickListener(new OnClickListener() {

                public void onClick(View v) {
                    String text = replyComment.getText().toString();
                    // The text is copied into a local before the field is cleared, so the post
                    // sends what was typed.
                    replyComment.setText("");
                    Toast.makeText(context, "Posting comment...", Toast.LENGTH_SHORT).show();
                    api.postComment(item, comment, text, new CommentPostRunnable() {
                        public void run() {
                            if (isSuccessful()) {
                                Toast.makeText(context, "Successfully posted", Toast.LENGTH_SHORT).show();
                                application.getTracker().send(new HitBuilders.EventBuilder()
                                        .setCategory("action")
                                        .setAction("comment post")
                                        .setLabel(WebServiceUserApi.getInstance(application).getUsername())
                                        .build());

                                InputMethodManager imm = (InputMethodManager) context.getSystemService(Context.INPUT_METHOD_SERVICE);
                                // Hide the soft keyboard again
                                imm.hideSoftInputFromWindow(replyComment.getWindowToken(), 0);

                                // notifyDataSetChanged is followed by notifyDataSetInvalidated,
                                // which tells observers the current data is no longer valid.
                                notifyDataSetChanged();
                                notifyDataSetInvalidated();
                            } else {
                                Toast.makeText(context, "Could not post your comment", Toast.LENGTH_SHORT).show();
                            }
                        }
                    });
                }
            });
        }

        subject.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                // The reply box toggles only if the application allows replies and posting and the
                // user is logged in; when it opens, the list scrolls to show the reply button.
                if (application.hasCommentReplies() && application.canPostComments() && WebServiceUserApi.getInstance(application).isLoggedIn()) {
                    layoutCommentExpand.setVisibility((layoutCommentExpand.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
                    if (layoutCommentExpand.getVisibility() == View.VISIBLE) {
                        ensureVisible(listView, btnReplyComment);
                    }
                }
            }
        });

        // Repeats the subject's toggle on the whole row, so a tap outside the text also opens or
        // closes the reply box.
        vi.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (application.hasCommentReplies() && application.canPostComments() && WebServiceUserApi.getInstance(application).isLoggedIn()) {
                    layoutCommentExpand.setVisibility((layoutCommentExpand.getVisibility() == View.GONE) ? View.VISIBLE : View.GONE);
                    if (layoutCommentExpand.getVisibility() == View.VISIBLE) {
                        ensureVisible(listView, btnReplyComment);
                    }
                }
            };
        });


        // Pressing plus again on a comment already voted Plus sends Neutral; from Neutral or Minus
        // it sends Plus.
        btnVotePlus.setOnClickListener(new OnClickListener() {

            public void onClick(View v) {
                Log.d(comment.getLikeStatus());
                if (comment.getLikeStatus() == CommentLikeStatus.Plus) {
                    sendAndHandleEventsCommentVote(comment, CommentLikeStatus.Neutral, btnVotePlus, btnVoteMinus);
                } else {
                    sendAndHandleEventsCommentVote(comment, CommentLikeStatus.Plus, btnVotePlus, btnVoteMinus);
                }
            }
        });

        // Same pattern as the plus button: Minus toggles back to Neutral, and any other status
        // sends Minus.
        btnVoteMinus.setOnClickListener(new OnClickListener() {
            public void onClick(View v) {
                if (comment.getLikeStatus() == CommentLikeStatus.Minus) {
                    sendAndHandleEventsCommentVote(comment, CommentLikeStatus.Neutral, btnVotePlus, btnVoteMinus);
                } else {
                    sendAndHandleEventsCommentVote(comment, CommentLikeStatus.Minus, btnVotePlus, btnVoteMinus);
                }
            }
        });

        // A count of 1 shows "1 reply" and 3 shows "3 replies", with the word in grey; a count of
        // zero clears the text so a reused row does not keep an old count.
        if (comment.getCountReplies()>0) {
            String text = "" + comment.getCountReplies();
            if (comment.getCountReplies() == 1)
                text += " <font color=\"#3F3F3F\">reply</font>";
            else
                text += " <font color=\"#3F3F3F\">replies</font>";

            moreinfo.setText(Html.fromHtml(text));
        } else
            moreinfo.setText("");
        if (!application.hasUserAvatar()) {
            avatarImage.setVisibility(View.GONE);
        } else {
            // The download targets the cache file that FileCacheManager gives for this comment.
            final DownloadRunnable runnable = new DownloadRunnable(FileCacheManager.getInstance(application).getFileForWebServiceComment(comment));

            runnable.addOnSuccessListener(new Runnable() {
                public void run() {
                    // Rows are recycled, so when the download finishes the file is compared with
                    // the one for the comment the row shows now. The bitmap is set only if they
                    // still match.
                    if (runnable.getFile().equals(FileCacheManager.getInstance(application).getFileForWebServiceComment((WebServiceComment) subject.getTag()).getFile())) {
                        // The file is decoded at full size straight into the ImageView.
                        avatarImage.setImageBitmap(BitmapFactory.decodeFile(runnable.getFile().getAbsolutePath()));
                    } else {
                        Log.d("CommentView: called with (old/wrong) item");
                    }
                }
            });

            // The cache manager runs the download and then the success listener above.
            FileCacheManager.getInstance(application).downloadFile(runnable);
        }

        // Made on getView's thread so the refresh after a fetch can be posted back to it.
        final Handler handler = new Handler();
        // If the api says no fetch is needed or possible for this position, the row is returned
        // without starting a thread.
        if (!api.checkIfCommentFetchIsNecessaryAndPossible(item, parent, position))
            return vi;

        new Thread(new Runnable() {
            public void run() {
                Log.d("reaching end of list (" + position + "/" + getCount()
                        + ") and api seems free: fetching new comments");
                // Unlike initialize, this fetch does not hold the item lock. The returned list is
                // only checked for null; the refresh reads the item's own list. A null result ends
                // the thread with no refresh.
                List<WebServiceComment> comments = api.getNextCommentsForItem(item, parent);

                if (comments == null) {
                    return;
                }

                handler.post(new Runnable() {
                    public void run() {
                        Log.d("updating comment listview " + _getComments().size());
                        // notifyDataSetChanged runs through the handler because adapter observers
                        // expect it on the UI thread; postInvalidate then asks the list to redraw.
                        notifyDataSetChanged();
                        listView.postInvalidate();
                    }
                });
            }
        }).start();

        return vi;
    }

    /**
     * Fetches the first batch on the caller's thread and holds the item lock, blocking until the
     * api returns. The item and the api must already be set.
     */
    public void initialize() {
        synchronized(item) {
            api.getNextCommentsForItem(item, parent);
        }
    }

    /**
     * Used to inflate rows, show toasts and look up the input method service.
     */
    public void setContext(Context context) {
        this.context = context;
    }

    /**
     * Also the lock object for every synchronized block here.
     */
    public void setItem(WebServiceItem item) {
        this.item = item;
    }

    public void setApi(WebServiceSearchApi api) {
        this.api = api;
    }

    /**
     * Used by ensureVisible and by the redraw after a background fetch.
     */
    public void setListView(ListView listView) {
        this.listView = listView;
    }
}
