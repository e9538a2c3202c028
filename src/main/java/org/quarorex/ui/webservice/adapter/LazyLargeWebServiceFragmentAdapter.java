/*
 * Feeds a pager with detail fragments for items held by a search API and grows the page count as
 * more items arrive. initialize must run before the pager asks for pages, since getItem reads the
 * api field. When a requested page passes the API's fetch check, a background thread loads the
 * next batch. It then posts back to the Handler's thread to refresh the count and notify the
 * pager.
 */
package org.quarorex.ui.webservice.adapter;

import android.content.Context;
import android.os.Handler;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentStatePagerAdapter;

import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.ui.webservice.views.DetailedWebServiceItemFragment;
import org.quarorex.util.Log;

public class LazyLargeWebServiceFragmentAdapter extends FragmentStatePagerAdapter {

    WebServiceSearchApi api;
    /**
     * Starts at zero and is set only by initialize and the posted callback, so it can lag behind
     * the API's item count until a fetch finishes.
     */
    int curCount;

    public LazyLargeWebServiceFragmentAdapter(FragmentManager fm) {
        super(fm);
        curCount = 0;
    }

    @Override
    public int getCount() {
        return curCount;
    }

    @Override
    public Fragment getItem(int pos) {

        DetailedWebServiceItemFragment fragment = new DetailedWebServiceItemFragment();
        fragment.setWebServiceSearchApi(api);
        fragment.setWebServiceItem(api.getItem(pos));

        // If the check returns false, no thread starts and the count stays unchanged.
        if(api.checkIfItemFetchIsNecessaryAndPossible(pos, api.getItemCount())) {

            Log.d("reaching end of list (" + pos + "/" + getCount() +  ") and api seems free: fetching new items");
            // fetch in the background, then update the count on the thread that created the handler
            final Handler handler = new Handler();
            Thread t = new Thread(new Runnable() {
                @Override
                public void run() {
                    // Passing the current item count asks for the batch that follows the items
                    // already held.
                    api.getNextItemsInfo(api.getItemCount());
                    handler.post(new Runnable() {
                        @Override
                        public void run() {
                            // Updating the count and calling notifyDataSetChanged together on the
                            // Handler's thread keeps getCount in step with the change notice the
                            // pager receives.
                            curCount = api.getItemCount();
                            notifyDataSetChanged();
                        }
                    });
                }
            });

            t.start();
        }

        return fragment;
    }

    // forces the pager to recreate its fragments whenever the data set changes
    @Override
    public int getItemPosition(Object object) {
        return POSITION_NONE;
    }

    public void initialize(WebServiceSearchApi api, Context context) {
        this.api = api;
        this.curCount = api.getItemCount();
    }

}
