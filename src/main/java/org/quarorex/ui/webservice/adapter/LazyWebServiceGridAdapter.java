/*
 * Supplies square grid cells for the items held by a WebServiceSearchApi and loads more items in
 * the background as the grid nears its end. initialize and setViewDependencies must be called
 * before the grid asks for data, because getCount reads api and getView uses the context and the
 * grid. getView binds each cell through its LazyImageViewHolder and then asks the api whether
 * another page is needed. If so, a thread loads it and posts a refresh to the thread that ran
 * getView.
 */
package org.quarorex.ui.webservice.adapter;

import android.content.Context;
import android.database.DataSetObserver;
import android.graphics.Color;
import android.os.Handler;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AbsListView;
import android.widget.BaseAdapter;
import android.widget.FrameLayout;
import android.widget.GridView;

import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.api.webservice.objects.WebServiceItem;
import org.quarorex.app.WebserviceApplication;
import org.quarorex.ui.webservice.views.LazyImageViewHolder;
import org.quarorex.util.Log;

/**
 * Main Adapter for Lazy Loading of the API data.
 * 
 */
public class LazyWebServiceGridAdapter extends BaseAdapter {

	WebServiceSearchApi api;

	private WebserviceApplication application;

	private Context context;

	GridView view;

	/**
	 * Edge length of each cell in pixels, used for both width and height. setViewWidth must run
	 * before the first cell is built, or new cells are sized 0 by 0.
	 */
	private int viewWidth;

	public boolean areAllItemsEnabled() {
		return true;
	}

	@Override
	public int getCount() {
		return api.getItemCount();
	}

	@Override
	public WebServiceItem getItem(int position) {
		return api.getItem(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public int getItemViewType(int position) {
		return 0;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		// Recycled cells are always FrameLayouts built below, so the cast holds. A new cell gets
		// its holder as its tag once, and every later call only rebinds that holder to the item at
		// this position.
		FrameLayout layout = (FrameLayout) convertView;
		if (layout == null) {
			layout = new FrameLayout(context);
			layout.setPadding(0, 0, 0, 0);
			AbsListView.LayoutParams params = new AbsListView.LayoutParams(viewWidth, viewWidth);
			LazyImageViewHolder viewHolder = new LazyImageViewHolder(
					layout, application);
			layout.setLayoutParams(params);
			layout.setTag(viewHolder);
			layout.setBackgroundColor(Color.WHITE);
		}

		((LazyImageViewHolder) layout.getTag()).setWebServiceItem(api.getItem(position), api);
		
		// Bound to the thread calling getView, so the background fetch can post its refresh back
		// there.
		final Handler handler = new Handler();

		// The api decides from this position and the current count whether to fetch more.
		if (api.checkIfItemFetchIsNecessaryAndPossible(position,
				api.getItemCount())) {
			Log.d("reaching end of list (" + position + "/" + getCount() + ") and api seems free: fetching new items");
			Thread backgroundFetchProcess = new Thread(new Runnable() {
				@Override
				public void run() {
					// The current count serves as the offset of the next page. On a null result no
					// refresh is posted.
					Object pageInfo = api.getNextItemsInfo(api.getItemCount());
					if (pageInfo != null) {
						handler.post(new Runnable() {
							@Override
							public void run() {
								Log.d("updating overview");
								// Runs through the handler, because adapter and view updates
								// belong on the UI thread rather than the fetch thread.
								notifyDataSetChanged();
								view.invalidateViews();
								view.invalidate();
							}
						});
					}
			}});
			backgroundFetchProcess.setPriority(Thread.MAX_PRIORITY);
			backgroundFetchProcess.start();
		}

		return layout;
	}

	@Override
	public int getViewTypeCount() {
		return 1;
	}

	@Override
	public boolean hasStableIds() {
		return true;
	}

	public void initialize(WebserviceApplication application, WebServiceSearchApi api) {

		this.api = api;
		this.application = application;

	}

	@Override
	public boolean isEmpty() {
		return false;
	}

	@Override
	public boolean isEnabled(int position) {
		return true;
	}

	@Override
	public void registerDataSetObserver(DataSetObserver observer) {
	}

	public void setViewDependencies(Context context, GridView view) {
		this.context = context;
		this.view = view;
	}

	public void setViewWidth(int viewWidth) {
		this.viewWidth = viewWidth;
	}

	@Override
	public void unregisterDataSetObserver(DataSetObserver observer) {
	}

}
