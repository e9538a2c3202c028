/*
 * Shows a grid of items from a web service search API and wraps it with search, login, a
 * featured/all toggle, preloading, a slideshow and a first-start info dialog. createAndInitApi
 * builds the inherited api field on a worker thread from params, which hold the query extra and
 * the featured flag. Under a lock on that api it fetches the first batch, then
 * createAndInitAdapter attaches a LazyWebServiceGridAdapter on the handler's thread. Grid clicks
 * wait on the same lock before opening Detailed3Activity. A search appends the query to a
 * comma-joined history in the default shared preferences and starts this same activity class with
 * a "query" extra.
 */
package org.quarorex.ui.webservice.activities;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.support.v4.widget.SwipeRefreshLayout;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;
import android.view.inputmethod.EditorInfo;
import android.view.inputmethod.InputMethodManager;
import android.webkit.WebView;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.AutoCompleteTextView;
import android.widget.GridView;
import android.widget.TextView;
import android.widget.Toast;

import com.google.android.gms.analytics.HitBuilders;
import com.google.android.gms.analytics.Tracker;
import com.joanzapata.android.iconify.IconDrawable;
import com.joanzapata.android.iconify.Iconify;

import hotchemi.android.rate.AppRate;
import hotchemi.android.rate.OnClickButtonListener;

import java.net.URLDecoder;
import java.util.HashMap;

import org.quarorex.api.webservice.WebServiceSearchApi;
import org.quarorex.api.webservice.WebServiceUserApi;
import org.quarorex.ui.webservice.adapter.LazyWebServiceGridAdapter;
import org.quarorex.ui.webservice.util.LoginStateListener;
import org.quarorex.ui.webservice.util.OnlineSearchApiActivity;
import org.quarorex.ui.webservice.views.PreloadDialog;
import org.quarorex.util.DisclaimerDialog;
import org.quarorex.util.Log;
import org.quarorex.util.files.FileCacheManager;
import org.quarorex.util.images.ImageManipulator;
import org.quarorex.util.network.Network;
import org.quarorex.webservice.lib.R;

/**
 * Concrete subclasses are what get launched; onCreatePostInitialization, called at the end of
 * onCreate, is where they add their own setup.
 */
public abstract class OverviewActivity extends OnlineSearchApiActivity
    implements LoginStateListener
{
    /**
     * Replaced with a fresh instance on every createAndInitAdapter call, so a refresh or a mode
     * switch never reuses the old adapter.
     */
    protected LazyWebServiceGridAdapter adapter;
    /**
     * Reused across api rebuilds; addAppSpecificParamsForApi overwrites its keys before each
     * factory call, so stale values persist only for keys a subclass stops writing.
     */
    protected HashMap<String, Object> params = new HashMap<String, Object>();
    protected GridView gridView;
    /**
     * Assigned in setupGridRefresher during onCreate; the adapter runnable checks it for null
     * before clearing the refresh spinner.
     */
    SwipeRefreshLayout mPullToRefreshLayout;
    /**
     * Filled from the "gridPosition" entry of the saved state in onCreate and scrolled to by
     * initialize when an api already exists.
     */
    protected int initialGridPosition = 0;
    /**
     * Read from the "isFeaturedMode" preference in onCreate (default true), flipped by the
     * featured menu item and sent to the factory through params.
     */
    protected boolean isGuiInFeaturedQueryMode = true;


    /**
     * Shows the first-start dialog once per app version name; overrideMode true first deletes the
     * stored key so the FAQ menu item can show it again. A NameNotFoundException is swallowed and
     * no dialog appears.
     */
    private void checkFirstStartAndShowInfo(boolean overrideMode)
    {
        try
        {
            // The version name itself is the preference key, so a new version name such as "1.3"
            // after "1.2" finds no key and shows the dialog again.
            final String VERSION_KEY = getPackageManager().getPackageInfo(getPackageName(), 0).versionName;
            if (overrideMode)
                PreferenceManager.getDefaultSharedPreferences(this).edit()
                        .remove(VERSION_KEY).commit();

            // Only the key's presence matters; the false value stored below is never read.
            if (!PreferenceManager.getDefaultSharedPreferences(this).contains(VERSION_KEY))
            {
                AlertDialog.Builder alertDialogBuilder = new AlertDialog.Builder(this).setTitle("Welcome :-)").setPositiveButton("OK", new DialogInterface.OnClickListener()
                {
                    @Override
                    public void onClick(DialogInterface dialog, int which)
                    {
                        // Only the OK button records the key; closing the dialog another way
                        // leaves it absent, so it shows again on the next onStart.
                        dialog.dismiss();
                        SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(OverviewActivity.this).edit();
                        sharedPreferencesEditor.putBoolean(VERSION_KEY, false);
                        sharedPreferencesEditor.commit();
                    }
                });

                AlertDialog dlg = alertDialogBuilder.create();

                // The bundled HTML page is the dialog body; setView is applied to the already
                // created dialog before show.
                WebView wv = new WebView(this);
                wv.loadUrl("file:///android_asset/html/firsttime.html");
                dlg.setView(wv);

                dlg.setOnDismissListener(new DialogInterface.OnDismissListener()
                {
                    @Override
                    public void onDismiss(DialogInterface dialog)
                    {}
                });
                dlg.show();
            }
        } catch (PackageManager.NameNotFoundException e)
        {}
    }

    /**
     * Returns "" when nothing was saved yet; entries are joined with commas by performSearch.
     */
    private String getConcatenatedSearchHistory()
    {
        return PreferenceManager.getDefaultSharedPreferences(this).getString("searchHistory", "");
    }

    /**
     * Splits the history on commas for the suggestion dropdown; an empty history yields one
     * empty-string entry.
     */
    private ArrayAdapter<String> getSearchHistoryAdapter()
    {
        return new ArrayAdapter<String>(this,
                android.R.layout.simple_dropdown_item_1line, getConcatenatedSearchHistory().split(","));
    }

    /**
     * Ignores blank input, records new queries in the history, logs an analytics event and starts
     * a new instance of this class, whose addAppSpecificParamsForApi picks up the query extra.
     */
    final void performSearch(final String query)
    {
        String newSearchString = query.trim();
        if (newSearchString.length() == 0)
            return;

        // getPosition compares with equals, so the duplicate check is exact and case-sensitive
        // against the split entries.
        boolean containedOldQuery = getSearchHistoryAdapter().getPosition(newSearchString) != -1;

        if (!containedOldQuery)
        {
            // Example: history "cats" plus "dogs" becomes "cats,dogs"; with an empty history the
            // check below drops the leading comma and stores just "dogs". A query containing a
            // comma is stored whole but splits into several suggestions later.
            String newHistoryStr = getConcatenatedSearchHistory() + "," + newSearchString;
            if (getConcatenatedSearchHistory().length() == 0)
                newHistoryStr = newSearchString;
            Log.d("saving new search history="+newHistoryStr);
            SharedPreferences.Editor sharedPreferencesEditor = PreferenceManager.getDefaultSharedPreferences(this).edit();
            sharedPreferencesEditor.putString("searchHistory", newHistoryStr);
            sharedPreferencesEditor.commit();
        }

        // launch search
        Intent searchIntent = new Intent(this, getClass());
        // The query is sent already trimmed, so the history entry and the query the new instance
        // searches for are the same string.
        searchIntent.putExtra("query", newSearchString);
        application.getTracker().send(new HitBuilders.EventBuilder()
        .setCategory("action").setAction("search").setLabel(newSearchString).build());
        startActivity(searchIntent);
    }


    /**
     * A pull gesture rebuilds the api; the spinner is turned off later by the adapter runnable or
     * by the error runnable.
     */
    private void setupGridRefresher()
    {
        mPullToRefreshLayout = (SwipeRefreshLayout) findViewById(R.id.ptr_layout);
        mPullToRefreshLayout.setOnRefreshListener(new SwipeRefreshLayout.OnRefreshListener()
        {
            @Override
            public void onRefresh()
            {
                // Reruns the whole fetch, including a new factory call with the current params.
                createAndInitApi();
            }
        });
    }


    /**
     * Overridable hook; with no "query" extra a null value is stored, which HashMap allows.
     */
    protected void addAppSpecificParamsForApi()
    {
        params.put("query", getIntent().getStringExtra("query"));
        params.put("isFeaturedQueryMode", isGuiInFeaturedQueryMode);
    }

    /**
     * Initializes the adapter under the api's lock so it never overlaps a fetch holding that lock,
     * then does all view work on h's thread.
     */
    void createAndInitAdapter(final Handler h)
    {
        adapter = new LazyWebServiceGridAdapter();
        synchronized (api)
        {
            adapter.initialize(application, api);
        }

        h.post(new Runnable()
        {
            public void run()
            {
                // Example: a 1080 px screen and a best item width of 120 dip at density 3 gives
                // 360 px cells, 1080/360 = 3 columns of 360 px; with 150 dip (450 px) it is 2.4,
                // rounded to 2 columns of 540 px.
                int deviceWidth = getResources().getDisplayMetrics().widthPixels;

                // number of columns follows from the preferred item width
                float cellWidthPx = TypedValue.applyDimension(
                        TypedValue.COMPLEX_UNIT_DIP,
                        application.getBestGridItemWidthInDip(),
                        Resources.getSystem().getDisplayMetrics());
                int gridNumCols = Math.round(deviceWidth / cellWidthPx);
                // Integer division spreads the full width evenly over the rounded column count, so
                // cells end up somewhat wider or narrower than the preferred width.
                int cellWidthPxInt = deviceWidth / gridNumCols;

                // Images are scaled to square tiles with the same side as the cell width.
                ImageManipulator.setImageSideLength(cellWidthPxInt);
                adapter.setViewWidth(cellWidthPxInt);

                gridView.setNumColumns(gridNumCols);

                // The adapter gets the activity and grid before it is attached, so views it
                // creates for the grid can use them.
                adapter.setViewDependencies(OverviewActivity.this, gridView);
                gridView.setAdapter(adapter);
                // Ends the loading indicators started by initialize or by the pull-to-refresh
                // gesture.
                setProgressBarIndeterminateVisibility(false);

                if (mPullToRefreshLayout != null && mPullToRefreshLayout.isRefreshing())
                {
                    mPullToRefreshLayout.setRefreshing(false);
                }
            }
        });
    }

    /**
     * The Handler is bound to the thread that calls this method, so every UI update below is
     * posted back to that thread while the network work runs on a new thread.
     */
    void createAndInitApi()
    {
        final Handler handler = new Handler();
        new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                // Built once so every failure branch posts the same retry dialog.
                final Runnable runOnError = createRunnableOnWebsiteUnreachable();

                // Fills params before the factory reads them, so the current featured flag and
                // query are used.
                addAppSpecificParamsForApi();

                // A null result from the factory is treated like an unreachable website.
                api = application.getWebServiceFactory().createSearchApiInstance(
                        application,
                        params);

                if (api != null)
                {
                    api.setApplication(application); // reset application instance
                }
                else
                {
                    handler.post(runOnError);
                    return;
                }

                // The activity receives the api's progress callbacks.
                api.setProgressListener(OverviewActivity.this);

                // The lock is held through the initialization check, the title lookup and the
                // first fetch; item clicks and createAndInitAdapter synchronize on the same object
                // and wait for it.
                synchronized (api)
                {
                    if (!api.isInitialized())
                    {
                        handler.post(runOnError);

                        // do not throw NPEs now: return!
                        return;
                    }
                    // The "*" query leaves the title as set in onCreate.
                    if (!api.getQuery().equals("*"))
                    {
                        // URL-decoded, so "%20" and "+" show as spaces. Without showQueryInTitle
                        // the title is cleared. Read here, so the UI thread does not wait for the
                        // lock held through the fetch below.
                        final String query = application.showQueryInTitle() ? URLDecoder.decode(api.getQuery()) : "";
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                setTitle(query);
                            }
                        });
                    }

                    // init stuff
                    if (api.getItemCount() == 0)
                    {
                        api.getNextItemsInfo(0);
                    }
                }

                // Zero items for the "*" query is treated as a connection failure; for any other
                // query it means no results, so a toast is shown and this activity closes.
                if (api.getItemCount() == 0)
                {
                    if (api.getQuery().equals("*"))
                    {
                        handler.post(runOnError);
                    }
                    else
                    {
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                Toast.makeText(OverviewActivity.this, "No search results", Toast.LENGTH_LONG).show();
                                OverviewActivity.this.finish();
                            }
                        });
                    }
                }
                else
                {
                    // Items exist, so the adapter is built and its view setup is posted to
                    // handler.
                    createAndInitAdapter(handler);
                }
            }
        }).start();
    }

    /**
     * Builds the error dialog: Retry reruns createAndInitApi, "Down?!?" opens the website-check
     * dialog and Quit finishes this activity.
     */
    Runnable createRunnableOnWebsiteUnreachable()
    {
        return new Runnable()
        {
            public void run()
            {
                // Stops the progress and refresh indicators before the dialog so no spinner stays
                // visible behind it.
                onChangeProgressState(false);
                mPullToRefreshLayout.setRefreshing(false);
                new AlertDialog.Builder(OverviewActivity.this)
                        .setTitle("Error :-(")
                        .setMessage("Bad Internet connection or the Website is down")
                        .setPositiveButton("Retry", new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog, int which)
                            {
                                Toast.makeText(OverviewActivity.this, "Retrying", Toast.LENGTH_SHORT).show();
                                createAndInitApi();
                            }
                        }
                                ).setNeutralButton("Down?!?", new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog, int which)
                            {
                                AlertDialog websiteDownDialog = createWebsiteDownDialog();
                                websiteDownDialog.show();
                            }
                        }
                                ).setNegativeButton("Quit", new DialogInterface.OnClickListener()
                        {

                            public void onClick(DialogInterface dialog, int which)
                            {
                                OverviewActivity.this.finish();
                            }
                        }).create().show();
            }
        };
    }

    /**
     * Open Website starts an ACTION_VIEW intent on the application's website URL; Cancel has an
     * empty handler, and the dialog closes on the click.
     */
    AlertDialog createWebsiteDownDialog()
    {
        return new AlertDialog.Builder(this)
                .setMessage("Do you want to open your browser and check whether the website is really down?"
                        + "\nIf it is down, please do not give a bad voting for this app: I am not related to the website (I just developed this app)! So, if the website is down, I cannot change it!"
                        + "\nHowever, if the website is online, but this app does not work, please send me an email to developer@mail.example. Thanks :-)")
                .setPositiveButton("Open Website", new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {
                        startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(application.getWebsiteUrl())));
                    }
                }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
                {

                    public void onClick(DialogInterface dialog, int which)
                    {}
                }).create();
    }

    /**
     * Reuses an existing api by building the adapter straight away, or starts a background fetch
     * when there is none. If the cache manager cannot be created, a toast is shown and finish is
     * called.
     */
    public void initialize()
    {
        // display error and quit
        if (FileCacheManager.getInstance(application) == null)
        {
            Toast.makeText(this, "There is not enough space for caching. Please free some space on sd-card (if there is none, then on your phone's internal error).", Toast.LENGTH_LONG).show();
            finish();
        }

        if (api != null)
        {
            // Handler on the calling thread; createAndInitAdapter posts its view setup through it.
            Handler h = new Handler();

            // create adapter
            createAndInitAdapter(h);

            // skip to position stored in Bundle, once the grid is laid out with the adapter set on h
            gridView.post(new Runnable()
            {
                public void run()
                {
                    gridView.smoothScrollToPosition(initialGridPosition);
                    gridView.setSelection(initialGridPosition);
                }
            });
        }

        // A separate check, reached after the branch above, so this runs only when no api exists
        // yet.
        if (api == null)
        {
            setProgressBarIndeterminateVisibility(true);

            createAndInitApi();
        }
    }

    /**
     * Order matters: the layout is set before findViewById, the featured flag is read before any
     * api creation reads it through params, and the refresher exists before the subclass hook
     * runs.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        Log.d("packagename=" + getPackageName());
        super.onCreate(savedInstanceState);

        setTitle("");
        setContentView(R.layout.activity_overview);

        // The factory creates the user API instance only on its first call, so later onCreate
        // calls leave it alone.
        application.getWebServiceFactory().createUserApiInstanceOnce(application);

        // Registers the concrete subclass with the application.
        application.setOverviewActivityClass(getClass());

        // Image and network helpers are initialized before any fetch or adapter uses them.
        ImageManipulator.init(application);
        Network.init(application);

        isGuiInFeaturedQueryMode = PreferenceManager.getDefaultSharedPreferences(this)
                .getBoolean("isFeaturedMode", true);

        gridView = (GridView) findViewById(R.id.gridView);

        // Opens the tapped item in Detailed3Activity once the api is ready.
        gridView.setOnItemClickListener(new AdapterView.OnItemClickListener()
        {
            @Override
            public void onItemClick(AdapterView<?> parent, View v, final int position, long id)
            {
                Log.d("waiting for api to get ready");

                // Waits on a worker, not the UI thread, until a fetch holding the api's lock (the
                // one in createAndInitApi among them) is done, then opens the item on the UI thread.
                final WebServiceSearchApi clickedApi = api;
                // Handler on the UI thread, used to start the detail activity after the wait.
                final Handler handler = new Handler();
                new Thread(new Runnable()
                {
                    public void run()
                    {
                        // The empty block only returns once no other thread holds the api's lock.
                        synchronized (clickedApi)
                        {
                            Log.d("api is ready");
                        }
                        handler.post(new Runnable()
                        {
                            public void run()
                            {
                                // The detail screen receives the position and the query string,
                                // not the api object.
                                Intent i = new Intent(OverviewActivity.this, Detailed3Activity.class);
                                i.putExtra("currentItemPosition", position);
                                i.putExtra("query", clickedApi.getQuery());
                                startActivity(i);
                            }
                        });
                    }
                }).start();
            }
        });

        // Restores the first visible grid position saved by onSaveInstanceState.
        if (savedInstanceState != null)
        {
            initialGridPosition = savedInstanceState.getInt("gridPosition", 0);
        }

        // Passes the saved state; the login menu item calls the same method with null and true.
        WebServiceUserApi.getInstance(application).requestLogin(this, savedInstanceState, false);

        setupGridRefresher();

        // let subclasses do their own stuff
        onCreatePostInitialization();

        // Android-Rate counts this launch and, with debug off, offers the rating dialog only after
        // 3 days since install and 3 launches, reminding 3 days after "later".
        AppRate.with(this)
        .setInstallDays(3)
        .setLaunchTimes(3)
        .setRemindInterval(3)
        .setShowLaterButton(true)
        .setDebug(false)
        .setOnClickButtonListener(new OnClickButtonListener()
        {
            @Override
            public void onClickButton(int which)
            {
                // Every rating-dialog button sends the same analytics event; which is not used.
                application.getTracker().send(new HitBuilders.EventBuilder()
                .setCategory("rate").setAction("rate").setLabel("rate").build());
            }
        })
        .monitor();
        AppRate.showRateDialogIfMeetsConditions(this);

        // Shows the disclaimer on each create; the about menu item uses the overload with true.
        DisclaimerDialog.createDialog(this);
    }

    /**
     * Inflates the action bar menu, gives the fixed items Font Awesome icons in the action-bar
     * color, and lets the two helpers hide or style the featured and favorites items.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        // Inflate the menu; this adds items to the action bar if it is present.
        getMenuInflater().inflate(R.menu.activity_overview, menu);

        // set icons
        menu.findItem(R.id.menu_search).setIcon(new IconDrawable(this, Iconify.IconValue.fa_search)
        .colorRes(R.color.ab_item)
        .actionBarSize());
        menu.findItem(R.id.menu_item_faq).setIcon(new IconDrawable(this, Iconify.IconValue.fa_question)
        .colorRes(R.color.ab_item)
        .actionBarSize());
        menu.findItem(R.id.menu_item_preload).setIcon(new IconDrawable(this, Iconify.IconValue.fa_download)
        .colorRes(R.color.ab_item)
        .actionBarSize());
        menu.findItem(R.id.menu_login).setIcon(new IconDrawable(this, Iconify.IconValue.fa_user)
        .colorRes(R.color.ab_item)
        .actionBarSize());
        menu.findItem(R.id.menu_slideshow).setIcon(new IconDrawable(this, Iconify.IconValue.fa_play)
        .colorRes(R.color.ab_item)
        .actionBarSize());

        onCreateOptionsMenuFeaturedIcon(menu.findItem(R.id.menu_featured));

        onCreateOptionsMenuFavoriteIcon(menu.findItem(R.id.menu_favs));

        return true;
    }
    /**
     * Favorites appear only when the app supports them and a user is logged in;
     * onPrepareOptionsMenu calls this again so the state follows login changes.
     */
    protected void onCreateOptionsMenuFavoriteIcon( MenuItem item)
    {
        if (!application.hasFavorites()
                || !WebServiceUserApi.getInstance(application).isLoggedIn())
        {
            item.setVisible(false);
        }
        else
        {
            item.setTitle("Favorites");
            item.setIcon(new IconDrawable(this, Iconify.IconValue.fa_heart)
                    .colorRes(R.color.ab_item)
                    .actionBarSize());
        }
    }
    /**
     * Hidden when the app has no featured query; otherwise the title and icon show the current
     * mode, a filled star for promoted and an outline star for all images.
     */
    protected void onCreateOptionsMenuFeaturedIcon(MenuItem item)
    {
        if (!application.isSupportedFeaturedQuery())
        {
            item.setVisible(false);
        }
        else
        {
            item.setTitle(isGuiInFeaturedQueryMode ? "Currently: Promoted" : "Currently: All images");
            item.setIcon(new IconDrawable(this, isGuiInFeaturedQueryMode ? Iconify.IconValue.fa_star : Iconify.IconValue.fa_star_o)
            .colorRes(R.color.ab_item)
            .actionBarSize());
        }
    }

    /**
     * Removes the api instance registered under its query and deletes the persisted app state
     * before the platform teardown.
     */
    @Override
    protected void onDestroy()
    {
        // destroy api instance
        if (api != null)
        {
            WebServiceSearchApi.removeInstance(application, api.getQuery());
        }

        application.deletePersistedAppState();
        super.onDestroy();
    }

    @Override
    public void onLoginFailure()
    {
        // The username is appended only when one is known, e.g. "Could not log you in" followed by
        // a space and the name.
        Toast.makeText(this, "Could not log you in" + ((WebServiceUserApi.getInstance(application).getUsername() != null) ? " " + WebServiceUserApi.getInstance(application).getUsername() : ""), Toast.LENGTH_LONG).show();
    }

    /**
     * Sends the login analytics notice, re-runs onPrepareOptionsMenu so the Logout title and
     * favorites appear, and rebuilds the api so results reflect the logged-in user.
     */
    @Override
    public void onLoginSuccessful()
    {
        WebServiceUserApi.getInstance(application).gaNotifyLogin();

        invalidateOptionsMenu();
        createAndInitApi();
    }


    /**
     * Returns true for every item, including ids not handled below.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == R.id.menu_item_about)
        {
            DisclaimerDialog.createDialog(this, true);
        }

        else if (item.getItemId() == R.id.menu_search)
        {
            onSearchRequested();
        }
        else if (item.getItemId() == R.id.menu_item_faq)
        {
            checkFirstStartAndShowInfo(true);
        }
        else if (item.getItemId() == R.id.menu_favs)
        {
            if (!WebServiceUserApi.getInstance(application).isLoggedIn())
            {
                Toast.makeText(this, "You are not logged in", Toast.LENGTH_LONG).show();
            }
            else
            {
                // Shows the user's likes by searching for "likes:" followed by the username in a
                // new instance of this class.
                Intent searchIntent = new Intent(this, this.getClass());
                searchIntent.putExtra("query", "likes:" + WebServiceUserApi.getInstance(application).getUsername());
                startActivity(searchIntent);
            }
        }
        else if (item.getItemId() == R.id.menu_login)
        {
            if (WebServiceUserApi.getInstance(application).isLoggedIn())
            {
                // Logout runs on a separate thread; the menu is not refreshed here.
                new Thread(new Runnable()
                {

                    @Override
                    public void run()
                    {
                        WebServiceUserApi.getInstance(application).logout();
                    }
                }).start();
            }
            else
            {
                WebServiceUserApi.getInstance(application).requestLogin(this, null, true);
            }
        }
        else if (item.getItemId() == R.id.menu_item_settings)
        {
            Intent intent = new Intent(this, SettingsActivity.class);
            startActivity(intent);
        }
        else if (item.getItemId() == R.id.menu_featured)
        {
            // The flag is flipped and saved before the api rebuild, so addAppSpecificParamsForApi
            // sends the new mode.
            setFeaturedMode(!isGuiInFeaturedQueryMode);
            onCreateOptionsMenuFeaturedIcon(item);
            Toast.makeText(this,
                    "Loading " + (isGuiInFeaturedQueryMode ? "promoted" : "new") + " images",
                    Toast.LENGTH_SHORT)
                    .show();

            createAndInitApi();
        }
        else if (item.getItemId() == R.id.menu_item_preload)
        {
            // Shows the preload dialog for the current api.
            new PreloadDialog(this, api);
        }
        else if (item.getItemId() == R.id.menu_slideshow)
        {
            // The slideshow starts at the first item of the current query.
            Intent i = new Intent(this, Detailed3Activity.class);
            i.putExtra("currentItemPosition", 0);
            i.putExtra("query", api.getQuery());
            i.putExtra("isSlideshow", true);
            startActivity(i);
        }
        return true;
    }

    @Override
    protected void onPause()
    {
        // Clearing the listener while paused means login results arriving in the background are
        // not delivered to this activity.
        WebServiceUserApi.getInstance(application).setLoginStateListener(null);
        super.onPause();
    }
    /**
     * Runs before each menu display: favorites are set by the helper first, then may be hidden
     * again when login is unsupported or no one is logged in; search follows hasSearch.
     */
    @Override
    public boolean onPrepareOptionsMenu(Menu menu)
    {
        onCreateOptionsMenuFavoriteIcon(menu.findItem(R.id.menu_favs));

        if (application.hasLogin())
        {
            // modify button titles
            if (WebServiceUserApi.getInstance(application).isLoggedIn())
            {
                menu.findItem(R.id.menu_login).setTitle("Logout");
            }
            else
            {
                menu.findItem(R.id.menu_login).setTitle("Login");

                menu.findItem(R.id.menu_favs).setVisible(false);
            }
        }
        else
        {
            menu.findItem(R.id.menu_login).setVisible(false);
            menu.findItem(R.id.menu_favs).setVisible(false);
        }

        if (application.hasSearch())
        {
            menu.findItem(R.id.menu_search).setVisible(true);
        }
        else
        {
            menu.findItem(R.id.menu_search).setVisible(false);
        }
        return super.onPrepareOptionsMenu(menu);
    }

    @Override
    protected void onResume()
    {
        // Registered before the platform resume so login results while visible reach
        // onLoginSuccessful or onLoginFailure.
        WebServiceUserApi.getInstance(application).setLoginStateListener(this);
        super.onResume();
    }

    @Override
    protected void onSaveInstanceState(Bundle outState)
    {
        // save grid position
        if (gridView != null)
        {
            // Stores the first visible item, read back under "gridPosition" in onCreate.
            outState.putInt("gridPosition", gridView.getFirstVisiblePosition());
        }

        super.onSaveInstanceState(outState);
    }

    /**
     * Returns true even when search is unsupported, so the request is consumed without a dialog.
     */
    @Override
    public boolean onSearchRequested()
    {
        if (!application.hasSearch())
        {
            return true;
        }
        final AutoCompleteTextView input = new AutoCompleteTextView(this);

        // Suggestions from the history appear after one typed character.
        input.setThreshold(1);
        input.setAdapter(getSearchHistoryAdapter());

        input.setSingleLine();
        input.setImeOptions(EditorInfo.IME_ACTION_SEARCH);
        input.setOnEditorActionListener(new TextView.OnEditorActionListener()
        {
            @Override
            public boolean onEditorAction(TextView v, int actionId, KeyEvent event)
            {
                boolean handled = false;
                // Other editor actions return false and get their default handling.
                if (actionId == EditorInfo.IME_ACTION_SEARCH)
                {
                    performSearch(input.getText().toString());
                    handled = true;
                }
                return handled;
            }
        });

        AlertDialog alertDlg = new AlertDialog.Builder(this).setTitle("Search").setView(input).setPositiveButton("Search", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(input.getWindowToken(), 0);
                // Both the keyboard search action and this button lead to the same performSearch
                // call.
                performSearch(input.getText().toString());
            }
        }).setNegativeButton("Cancel", new DialogInterface.OnClickListener()
        {
            @Override
            public void onClick(DialogInterface dialog, int which)
            {
                ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE))
                        .hideSoftInputFromWindow(input.getWindowToken(), 0);
            }
        }).create();

        alertDlg.show();
        // Focus goes to the input before the keyboard is forced open, so typing lands in it.
        input.requestFocus();
        ((InputMethodManager) getSystemService(INPUT_METHOD_SERVICE)).toggleSoftInput(InputMethodManager.SHOW_FORCED, 0);

        return true;
    }

    @Override
    protected void onStart()
    {
        super.onStart();

        // Runs on every start, but the dialog only appears while the version key is absent.
        checkFirstStartAndShowInfo(false);

        Tracker tracker = application.getTracker();
        // The class literal is the base class, so every subclass reports the same screen name.
        tracker.setScreenName(OverviewActivity.class.getSimpleName());
        tracker.send(new HitBuilders.AppViewBuilder().build());
    }
    /**
     * Saves the mode under "isFeaturedMode", which onCreate reads on the next launch.
     */
    protected void setFeaturedMode(boolean isFeaturedMode)
    {
        isGuiInFeaturedQueryMode = isFeaturedMode;

        PreferenceManager.getDefaultSharedPreferences(this).edit()
        .putBoolean("isFeaturedMode", isGuiInFeaturedQueryMode).commit();
    }
    /**
     * This activity changes no loading UI here; the method body is empty.
     */
    @Override
    public void updateLoadingUiObjects(boolean isInProgress)
    {
    }
}
