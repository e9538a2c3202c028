/*
 * Shows one web service item in a detail screen with a sliding-up comments panel below it.
 * onCreate takes the application, a main-thread Handler and the search API from the hosting
 * Detailed3Activity; on restore it instead rebuilds the API from the saved query and looks the
 * item up by its saved id. onCreateView inflates the sliding layout and wires the detail part,
 * then the comments part. Votes and comment loading run on plain threads and post their UI updates
 * through uiHandler, while posting comments and loading info text go through API calls that take
 * callback runnables. The item must be set, through setWebServiceItem or restore, before the view
 * is created, because the wiring dereferences it throughout.
 */
package org.quarorex.ui.webservice.views;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.ColorStateList;
import android.graphics.Color;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.app.Fragment;
import android.text.Html;
import android.text.Spanned;
import android.text.method.LinkMovementMethod;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.IconButton;
import android.widget.IconTextView;
import android.widget.ListView;
import android.widget.PopupMenu;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.joanzapata.android.iconify.Iconify;
import com.sothree.slidinguppanel.SlidingUpPanelLayout;

import in.srain.cube.views.ptr.PtrClassicFrameLayout;
import in.srain.cube.views.ptr.PtrDefaultHandler;
import in.srain.cube.views.ptr.PtrFrameLayout;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.api.webservice.WebServiceSearchApi.ItemLikeStatus;
import org.quarorex.api.webservice.WebServiceUserApi;
import org.quarorex.api.webservice.objects.WebServiceItem;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.ui.webservice.activities.Detailed3Activity;
import org.quarorex.ui.webservice.adapter.LazyWebServiceCommentsAdapter;
import org.quarorex.ui.webservice.views.AnimatedTouchableMediaView.MediaType;
import org.quarorex.util.CommentPostRunnable;
import org.quarorex.util.Log;
import org.quarorex.util.ObjectRunnable;
import org.quarorex.util.files.FileCacheManager;
import org.quarorex.webservice.lib.R;

public class DetailedWebServiceItemFragment extends Fragment {
	/**
	 * Created in onCreate on the main thread; the worker threads in sendAndHandleEventsItemVote
	 * and initAdapter post every view update through it.
	 */
	Handler uiHandler;
	private IconButton btnComments;
	private IconButton btnShare;
	private IconButton btnGoogleSearch;
	private IconButton btnLiked;
	/**
	 * Filled from HTML returned by getHtmlFormattedDetailCommentViewInfo, with the markup dropped
	 * by calling toString on the Spanned result.
	 */
	IconTextView textVotes;

	private TextView textSource;
	protected ListView listComments;

	/**
	 * Root view; null until onCreateView runs, which is why onBackPressed and the comment closer
	 * check it before use.
	 */
	SlidingUpPanelLayout slidingLayout;
	protected EditText textEditComment;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Only the comments subview is set as the drag handle, so drags elsewhere in the detail
		// area do not move the panel.
		slidingLayout = (SlidingUpPanelLayout)inflater.inflate(R.layout.detailed_subview, null);
		slidingLayout.setEnableDragViewTouchEvents(true);
		slidingLayout.setDragView(slidingLayout.findViewById(R.id.detailedCommentsSubview));

		// The detail part must be wired first: the comments part registers a click listener on
		// textInfo and its callbacks call updateCommentsText on btnComments, and both views are
		// assigned in onCreateViewDetailed.
		onCreateViewDetailed(inflater, container, savedInstanceState, slidingLayout);
		onCreateViewComments(inflater, container, savedInstanceState, slidingLayout);

		return slidingLayout;
	}

	protected TextView additionalInfo;
	PtrFrameLayout pullToRefreshLayout;
	protected void onCreateViewComments(LayoutInflater inflater,	ViewGroup container, Bundle savedInstanceState, SlidingUpPanelLayout layout) {
		listComments = (ListView)layout.findViewById(R.id.listViewComments);
		additionalInfo = (TextView)layout.findViewById(R.id.additionalCommentInfo);
		textEditComment = (EditText)layout.findViewById(R.id.editTextComments);
		postComment = (Button)layout.findViewById(R.id.sendComments);
		textVotes = (IconTextView)layout.findViewById(R.id.detailedTextViewVotes);
		pullToRefreshLayout = (PtrClassicFrameLayout) layout.findViewById(R.id.ptr_layout_cmts);
		// Must run after pullToRefreshLayout is assigned on the previous line, since
		// setupCommentCloser installs its handler on that field.
		setupCommentCloser();

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			textEditComment.setTextColor(ColorStateList.valueOf(Color.WHITE));
		}

		postComment.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				// The text is read before the field is cleared so the typed message is what gets
				// sent; the field stays empty whether or not the post succeeds.
				String message = textEditComment.getText().toString();
				textEditComment.setText("");
				Toast.makeText(getActivity(), "Posting comment...", Toast.LENGTH_SHORT).show();

				api.postComment(item, null, message, new CommentPostRunnable() {
					@Override
					public void run() {

						// On success the event is tracked with the username as label, the keyboard
						// is hidden, the hint is reset, the count label is refreshed and a fresh
						// adapter reloads the list.
						if (isSuccessful()) {
							Toast.makeText(getActivity(), "Successfully posted", Toast.LENGTH_SHORT).show();
							application.getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("comment post").setLabel(WebServiceUserApi.getInstance(application).getUsername()).build());
							InputMethodManager imm = (InputMethodManager) getActivity().getSystemService(Context.INPUT_METHOD_SERVICE);
							imm.hideSoftInputFromWindow(textEditComment.getWindowToken(), 0);
							prepareCommentSend();
							updateCommentsText();
							initAdapter();
						} else {
							Toast.makeText(getActivity(), "Could not post your comment", Toast.LENGTH_SHORT).show();
						}
					}
				});
			}
		});

		// The input row appears only when the application allows posting and a user is logged in;
		// the container and both widgets are set together.
		boolean canPostComments = application.canPostComments() && WebServiceUserApi.getInstance(application).isLoggedIn();
		layout.findViewById(R.id.commentSendLayout).setVisibility(canPostComments ? View.VISIBLE : View.GONE);
		postComment.setVisibility(canPostComments ? View.VISIBLE : View.GONE);
		textEditComment.setVisibility(canPostComments ? View.VISIBLE : View.GONE);

		// The three API calls below are independent; each fills one text view when its callback
		// runs.
		api.getHtmlFormattedDetailCommentViewInfo(item, new ObjectRunnable<String>() {
			@Override
			public void run() {
				textVotes.setText(Html.fromHtml(getData()).toString());
			}
		});

		api.getHtmlFormattedAdditionalCommentInfoForItem(item, new ObjectRunnable<String>() {
			@Override
			public void run() {
				// A null result hides the extra comment info instead of showing empty text.
				if (getData() != null) {
					additionalInfo.setVisibility(View.VISIBLE);
					additionalInfo.setText(Html.fromHtml(getData()));
				} else {
					additionalInfo.setVisibility(View.GONE);
				}
			}
		});

		api.getHtmlFormattedAdditionalDetailInfoForItem(item, new ObjectRunnable<String>() {
			@Override
			public void run() {
				// The comment list is first loaded from this callback, so comments appear only
				// after the detail info request has answered, whether or not its data is empty.
				initAdapter();
				// Null or empty data hides textInfo; otherwise refreshInfoText first applies the
				// showTags choice, so a hidden tag line stays hidden even though its text is
				// updated.
				if (getData() != null && getData().length() != 0) {
					refreshInfoText();
					textInfo.setText(Html.fromHtml(getData()));
					updateCommentsText();
				} else {
					textInfo.setVisibility(View.GONE);
				}
			}
		});

		// Tapping the info text opens a tag dialog listing the item's tags with a field for adding
		// new ones.
		textInfo.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				LayoutInflater inflater = getActivity().getLayoutInflater();
				View dialogLayout = inflater.inflate(R.layout.tagdialog, null);
				final EditText text = (EditText) dialogLayout.findViewById(R.id.editTags);
				text.setHint("add your own tags here");

				ListView listTags = ((ListView) dialogLayout.findViewById(R.id.listViewTags));
				final ArrayAdapter<String> adapter = new ArrayAdapter<String>(getActivity(), R.layout.simple_tag_item);
				String[] tags = item.getTags();
				// The tag array is iterated directly, so getTags must not return null here.
				for (String tag : tags) {
					adapter.add(tag);
				}
				listTags.setAdapter(adapter);
				listTags.setOnItemClickListener(new AdapterView.OnItemClickListener() {
					@Override
					public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
						String s = adapter.getItem(position);
						Intent i = new Intent(getActivity(), application.getOverviewActivityClass());
						i.putExtra("query", s);
						getActivity().startActivity(i);
					}
				});

				AlertDialog.Builder alertBuilder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);
				alertBuilder.setTitle("Tags")
						.setPositiveButton("Save", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								// Without a login only a toast is shown and nothing is sent.
								if (!WebServiceUserApi.getInstance(application).isLoggedIn()) {
									Toast.makeText(getActivity(), "You need to login at first", Toast.LENGTH_SHORT).show();
								} else {
									String s = text.getText().toString();
									api.addAdditionalDetailInfoForItem(item, s, new ObjectRunnable<String>() {
										@Override
										public void run() {
											// Unlike the initial load, this update also requires
											// showTags, so with tags toggled off the info view is
											// hidden even when data arrives.
											if (getData() != null && getData().length() != 0 && showTags) {
												refreshInfoText();
												textInfo.setText(Html.fromHtml(getData()));
												updateCommentsText();
											} else {
												textInfo.setVisibility(View.GONE);
											}
										}
									});
									dialog.dismiss();
								}
							}
						})
						.setNegativeButton("Cancel", new DialogInterface.OnClickListener() {
							public void onClick(DialogInterface dialog, int id) {
								dialog.cancel();
							}
						}).setView(dialogLayout);
				alertBuilder.create().show();
			}
		});
	}

	// Pulling down the comments list collapses the comments panel.
	private void setupCommentCloser() {
		pullToRefreshLayout.setPtrHandler(new PtrDefaultHandler() {
			@Override
			public void onRefreshBegin(PtrFrameLayout frame) {
				// No data is reloaded: an expanded panel is collapsed and refreshComplete is
				// called at once so the pull indicator resets.
				Log.d("onRefreshBegin");
				if (slidingLayout != null) {
					if(slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED)
						slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				}
				pullToRefreshLayout.refreshComplete();
			}
		});
	}

	TextView textInfo;
	protected Button postComment;

	final void refreshInfoText() {
		// Visibility follows showTags alone; callers set the text separately.
		textInfo.setVisibility(showTags ? View.VISIBLE : View.GONE);
	}

	final void refreshLikeButtonText() {

		// Maps the item's like status to an icon placeholder, for example Plus gives
		// "{fa-plus-circle}"; a status matching no case keeps "circle-o". Iconify.addIcons then
		// turns the placeholder into the icon.
		String symbol = "circle-o";
		switch (item.getLikeStatus()) {
			case Minus:
				symbol = "minus-circle";
				break;
			case Neutral:
				symbol = "circle-o";
				break;
			case Plus:
				symbol = "plus-circle";
				break;
			case Favorite:
				symbol = "heart";
				break;
		}
		String s = "{fa-"+symbol+"}";
		btnLiked.setText(s);
		Iconify.addIcons(btnLiked);
	}

	final void saveItemToGallery() {
		// The toast reports only whether FileCacheManager returned true.
		if (FileCacheManager.getInstance(application).saveItemToGallery(item)) {
			Toast.makeText(getActivity(), "Saved", Toast.LENGTH_SHORT).show();
		} else {
			Toast.makeText(getActivity(), "Could not save", Toast.LENGTH_SHORT).show();
		}
	}

	final void sendAndHandleEventsItemVote(final WebServiceSearchApi.ItemLikeStatus reqLikeStatus) {
		// likeItem runs off the main thread; both outcomes refresh the button from whatever status
		// the item holds afterwards.
		new Thread(new Runnable() {
			@Override
			public void run() {
				try {
					api.likeItem(item, reqLikeStatus);
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							refreshLikeButtonText();
							// The action label embeds the requested status, for example "vote
							// Favorite", with the item id as label.
							application.getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("vote " + reqLikeStatus.toString()).setLabel(item.getId()).build());
						}
					});
				} catch (Exception e) {
					uiHandler.post(new Runnable() {
						@Override
						public void run() {
							Toast.makeText(getActivity(), "Internet error", Toast.LENGTH_SHORT).show();
							refreshLikeButtonText();
						}
					});
				}
			}
		}).start();
	}

	protected void initListView() {
	}
	protected WebserviceApplication application;
	protected void onCreateViewDetailed(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState, final SlidingUpPanelLayout layout) {
		itemView = (WebItemView)layout.findViewById(R.id.detailedWebView1);
		itemView.setWebServiceApi(api);
		// Binds the media view to the API and item before visibility is reported to it.
		itemView.setWebServiceItem(application, item);

		// Passes the visibility last recorded by setUserVisibleHint, which can be called before
		// the view exists.
		itemView.onVisibilityStateChanged(isVisible);
		textInfo = (TextView)layout.findViewById(R.id.detailedTextViewDetailInfo);
		textSource = (TextView)layout.findViewById(R.id.detailedTextViewSource);

		try {
			// A parseable source becomes a clickable link whose visible text is just the host;
			// LinkMovementMethod makes the anchor respond to taps. An unparseable source is shown
			// as plain text.
			URL url = new URL(item.getSource());
			textSource.setText(Html.fromHtml("<a href=\""+url.toExternalForm()+"\">" + url.getHost() + "</a>"));
			textSource.setMovementMethod(LinkMovementMethod.getInstance());
		} catch (MalformedURLException e) {
			textSource.setText(item.getSource());
		}
		textAuthor = (TextView)layout.findViewById(R.id.detailedTextViewAuthor);
		Spanned spanned = Html.fromHtml(api.getHtmlUserName(item));
		textAuthor.setText(spanned);
		// INVISIBLE rather than GONE, so the author slot keeps its space in the layout when
		// hidden.
		textAuthor.setVisibility(application.showAuthorInDetailView() ? View.VISIBLE : View.INVISIBLE);

		btnComments = (IconButton) layout.findViewById(R.id.detailedButtonComments);
		boolean hasComments = application.hasComments();
		// Without comment support the button is hidden and gets no listener, so the panel can then
		// only be opened by dragging.
		if (!hasComments) {
			btnComments.setVisibility(View.GONE);
		} else {
			updateCommentsText();
			btnComments.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					// Toggles the panel: any state other than expanded expands it, expanded
					// collapses it.
					if (layout.getPanelState() != SlidingUpPanelLayout.PanelState.EXPANDED) {
						layout.setPanelState(SlidingUpPanelLayout.PanelState.EXPANDED);
					} else {
						layout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
					}
				}
			});
		}

		btnShare = (IconButton) layout.findViewById(R.id.detailedButtonShare);
		btnShare.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {

				// Sharing needs the media already in the file cache; otherwise the dialog is not
				// shown at all.
				if (!FileCacheManager.getInstance(application).getFileForWebServiceItem(item, false).getFile().exists()) {
					Toast.makeText(getActivity(), "Not downloaded yet", Toast.LENGTH_LONG).show();
					return;
				}

				AlertDialog.Builder builder = new AlertDialog.Builder(getActivity(), AlertDialog.THEME_DEVICE_DEFAULT_DARK);

				String[] items;
				MediaType mediaType = itemView.getMediaType();
				// The option lists here must stay in step with the index switch in the click
				// handler: image and video offer link, media, save as 0, 1, 2, while other types
				// offer link and save as 0 and 1.
				switch (mediaType) {
					case IMAGE:
						items = new String[]{ "Share as link (recommended)", "Share as image", "Save to own gallery"};
						break;
					case VIDEO:
						items = new String[]{ "Share as link (recommended)", "Share as video", "Save to own gallery"};
						break;
					default:
						items = new String[]{ "Share as link", "Save to own gallery"};
						break;
				}
				builder.setItems(items, new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialogInterface, int itemId) {
						// The media type is read again when an option is picked and decides how
						// the index is interpreted.
						MediaType mediaType = itemView.getMediaType();
						switch (mediaType) {
							case IMAGE:
							case VIDEO:
								switch (itemId) {
									case 0:
										shareItemAsLink();
										break;
									case 1:
										shareItemAsMedia();
										break;
									case 2:
										saveItemToGallery();
										break;
								}
								break;
							default:
								switch (itemId) {
									case 0:
										shareItemAsLink();
										break;
									case 1:
										saveItemToGallery();
										break;
								}
								break;
						}
						dialogInterface.dismiss();
					}
				});

				builder.setNegativeButton("Cancel", null);
				builder.setTitle("Actions");
				builder.show();
			}
		});
		btnShare.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View view) {
				// Long-pressing share toggles whether the tag and info line is shown.
				showTags = !showTags;
				refreshInfoText();
				return true;
			}
		});

		btnGoogleSearch = (IconButton) layout.findViewById(R.id.detailedButtonGoogleSearch);
		btnGoogleSearch.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Opens the search URL built by the API in whatever app handles a view intent.
				String s = api.getGoogleSearchUrlForItem(item);
				Intent i = new Intent(Intent.ACTION_VIEW);
				i.setData(Uri.parse(s));
				startActivity(i);
			}
		});

		btnLiked = (IconButton)layout.findViewById(R.id.detailedButtonLike);
		// Voting is offered only when the application supports favorites and a user is logged in.
		btnLiked.setVisibility(application.hasFavorites() && WebServiceUserApi.getInstance(application).isLoggedIn() ? View.VISIBLE : View.GONE);
		refreshLikeButtonText();
		btnLiked.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View view) {
				PopupMenu popupMenu = new PopupMenu(getActivity(), view);
				Menu menu = popupMenu.getMenu();
				// One menu entry per status, titled by its toString; the item's current status is
				// shown checked. The click handler turns the title back into a status with
				// fromString, so the two must round-trip.
				for (WebServiceSearchApi.ItemLikeStatus status : WebServiceSearchApi.ItemLikeStatus.values()) {
					menu.add(status.toString());
					if (status.equals(item.getLikeStatus())) {
						menu.getItem(menu.size() - 1).setCheckable(true);
						menu.getItem(menu.size() - 1).setChecked(true);
					}
				}

				popupMenu.setOnMenuItemClickListener(new PopupMenu.OnMenuItemClickListener() {
					@Override
					public boolean onMenuItemClick(MenuItem menuItem) {
						WebServiceSearchApi.ItemLikeStatus reqLikeStatus = WebServiceSearchApi.ItemLikeStatus.fromString("" + menuItem.getTitle());
						sendAndHandleEventsItemVote(reqLikeStatus);
						return true;
					}
				});

				popupMenu.show();
			}
		});

		btnLiked.setOnLongClickListener(new View.OnLongClickListener() {
			@Override
			public boolean onLongClick(View v) {
				Vibrator vibrator = (Vibrator) getActivity().getSystemService(Context.VIBRATOR_SERVICE);
				// Vibrates for 60 ms as feedback for the long press.
				vibrator.vibrate(60);

				// Long press toggles the favorite: Favorite becomes Neutral, and any other status
				// becomes Favorite.
				ItemLikeStatus reqLikeStatus = item.getLikeStatus() == ItemLikeStatus.Favorite ?
						ItemLikeStatus.Neutral : ItemLikeStatus.Favorite;
				sendAndHandleEventsItemVote(reqLikeStatus);
				return true;
			}
		});

		itemView.onVisibilityStateChanged(isVisible);
		// Converts the icon placeholders of these three buttons; the like button gets its icon in
		// refreshLikeButtonText.
		Iconify.addIcons(btnComments, btnShare, btnGoogleSearch);
	}

	/**
	 * Starts true; flipped by long-pressing the share button and read by refreshInfoText and the
	 * tag save callback.
	 */
	boolean showTags = true;

	private TextView textAuthor;

	/**
	 * Null until onCreate, or until setWebServiceSearchApi is called.
	 */
	WebServiceSearchApi api = null;

	@Override
	public void onDestroy() {
		// Clears the static reference only when it still points to this instance, so a newer
		// active fragment is not lost.
		if (itemView != null)
			itemView.recycle();
		if (activeFragment == this)
			activeFragment = null;
		super.onDestroy();
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	/**
	 * Shared by every instance of this fragment.
	 */
	private static DetailedWebServiceItemFragment activeFragment = null;

	public static DetailedWebServiceItemFragment getActiveFragment() {
		return activeFragment;
	}

	@Override
	public void onSaveInstanceState(Bundle outState) {
		// Both values are read back with getString in onCreate, so they must be strings.
		outState.putSerializable("itemId", item.getId());
		outState.putSerializable("query", api.getQuery());
		super.onSaveInstanceState(outState);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		application = (WebserviceApplication) getActivity().getApplication();
		uiHandler = new Handler();

		// The cast requires the host activity to be a Detailed3Activity; on restore this API is
		// replaced by one rebuilt from the saved query.
		api = ((Detailed3Activity)getActivity()).getSearchApi();

		if (savedInstanceState != null) {
			String query = savedInstanceState.getString("query");
			api = WebServiceSearchApi.getInstance(application, query);
			String itemId = savedInstanceState.getString("itemId");
			// The restored item comes only from the rebuilt API's lookup by id, since the item
			// itself is not saved.
			item = api.getItemById(itemId);
		}
	}

	void ppp(String s) {
	}

	@Override
	public void onStart() {
		// Each start sends a screen view using the item id as the screen name.
		if (item != null) {
			Tracker t = application.getTracker();
			t.setScreenName(item.getId());
			t.send(new HitBuilders.AppViewBuilder().build());
		}
		super.onStart();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	private boolean isVisible = false;
	@Override
	public void setUserVisibleHint(boolean isVisibleToUser) {
		super.setUserVisibleHint(isVisibleToUser);
		if (item != null)
			if (isVisibleToUser) {
				Log.d("visible " + item.getImageFilename());
				// activeFragment is replaced whenever another fragment with an item becomes
				// visible. It is cleared only when this fragment is destroyed.
				activeFragment = this;
			} else {
				Log.d("invisible " + item.getImageFilename());
			}
		// Stored even before the view exists so that onCreateViewDetailed can pass it on later.
		isVisible = isVisibleToUser;
		if (itemView != null)
			itemView.onVisibilityStateChanged((isVisibleToUser));
	}

	public void setWebServiceItem(WebServiceItem item) {
		this.item = item;
	}

	public void setWebServiceSearchApi(WebServiceSearchApi api) {
		this.api = api;
	}

	WebServiceItem item;
	WebItemView itemView;

	protected LazyWebServiceCommentsAdapter adapter;
	protected AdapterView.OnItemClickListener commentOnClickListener = null;
	protected View.OnLongClickListener commentOnLongClickListener = null;

	public boolean onBackPressed() {
		// Returns true only when it collapsed an expanded panel, so the caller can treat the back
		// press as handled.
		boolean wasExpanded = false;
		if (slidingLayout != null) {
			if(slidingLayout.getPanelState() == SlidingUpPanelLayout.PanelState.EXPANDED) {
				slidingLayout.setPanelState(SlidingUpPanelLayout.PanelState.COLLAPSED);
				wasExpanded = true;
			}
		}
		return wasExpanded;
	}

	protected void initAdapter() {
		// The worker below uses this call's own adapter, even when a later call replaces the field.
		final LazyWebServiceCommentsAdapter adapter = this.adapter = new LazyWebServiceCommentsAdapter(application);
		adapter.setContext(getActivity());
		adapter.setApi(api);
		adapter.setItem(item);
		adapter.setParentComment(null);
		// initialize runs on a worker thread; attaching to the list and resetting the comment hint
		// happen afterwards on the main thread through uiHandler.
		new Thread(new Runnable() {
			@Override
			public void run() {
				adapter.initialize();
				uiHandler.post(new Runnable() {
					@Override
					public void run() {
						adapter.setListView(listComments);
						listComments.setAdapter(adapter);
						adapter.notifyDataSetChanged();
						listComments.invalidate();
						adapter.notifyDataSetChanged();
						listComments.invalidate();
						prepareCommentSend();
					}
				});
			}
		}).start();
	}

	protected void updateCommentsText() {
		// A count of zero or more is shown next to the comments icon, for example 5 gives
		// "{fa-comments} 5"; a negative count shows the clock icon.
		if (item.getCommentCount() > -1) {
			btnComments.setText("{fa-comments} " + item.getCommentCount());
		} else {
			btnComments.setText("{fa-clock-o}");
		}
	}

	protected void prepareCommentSend() {
		textEditComment.setHint("reply");
	}


	final void shareItemAsLink() {
		Intent intent = new Intent(Intent.ACTION_SEND);
		application.getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("share_as_link").setLabel(item.getId()).build());
		intent.setType("text/plain");
		// Shares the item's image URL as plain text; no cached file is needed.
		intent.putExtra(Intent.EXTRA_TEXT, item.getImage().toExternalForm());
		startActivity(Intent.createChooser(intent, "Share Image as Link"));
	}

	final void shareItemAsMedia() {
		Intent share = new Intent(Intent.ACTION_SEND);

		FileCacheManager cache = FileCacheManager.getInstance(application);
		File file = cache.getFileForWebServiceItem(item, false).getFile();
		// The cached file must exist; otherwise a toast is shown and nothing is shared.
		if (!file.exists()) {
			Toast.makeText(getActivity(), "Could not share", Toast.LENGTH_SHORT).show();
			return;
		}

		MediaType mediaType = itemView.getMediaType();
		String title;
		switch (mediaType) {
			case IMAGE:
				application.getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("share_as_image").setLabel(item.getId()).build());
				share.setType("image/*");
				title = "Share Image";
				break;
			case VIDEO:
				application.getTracker().send(new HitBuilders.EventBuilder().setCategory("action").setAction("share_as_video").setLabel(item.getId()).build());
				share.setType("video/*");
				title = "Share Video";
				break;
			// Media types other than image and video return without sharing and without a toast.
			default:
				return;
		}

		// The intent gets a file URI for a public copy made by FileCacheManager, not the cached
		// file checked above.
		File publicFileForSharing = FileCacheManager.getInstance(application).createPublicFileForSharing(item);
		share.putExtra(Intent.EXTRA_STREAM, Uri.fromFile(publicFileForSharing));
		startActivity(Intent.createChooser(share, title));
	}

}
