/*
 * Activity that lets the user buy ad removal, adds a menu entry that starts that purchase, and
 * adds a safe-for mode setting to the parameters sent to the search API. onCreate starts the
 * billing helper, and when setup succeeds it asks for the owned items. The inventory listener sets
 * isAdFree and calls changeAds, which passes the flag to the application and refreshes the ad
 * view. The purchase listener also ends in changeAds. onDestroy disposes the helper and sets it to
 * null, which the null checks in the callbacks and the menu handler allow for.
 */
package org.quarorex.ui.programm;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.view.Menu;
import android.view.MenuItem;
import android.widget.Toast;

import org.quarorex.api.ProgrammSearchApi;
import org.quarorex.api.webservice.WebServiceUserApi;
import org.quarorex.app.Pr0grammApplication;
import org.quarorex.billing.IabHelper;
import org.quarorex.billing.IabResult;
import org.quarorex.billing.Inventory;
import org.quarorex.billing.Purchase;
import org.quarorex.ui.webservice.activities.OverviewActivity;
import org.quarorex.util.Log;

/**
 * this subclass to allow a place to store pro grammer specific parameters -- no we don't have multiple inheritance
 * 
 */
public class ProgrammOverviewActivity extends OverviewActivity {
	// helper object for Google Play payment
	private IabHelper mHelper;

	/**
	 * Product key looked up in the inventory, compared with the SKU of a finished purchase and
	 * passed to launchPurchaseFlow.
	 */
	private final String purchaseKey = "TODO";
	private final String removeAdsText = "Remove ads";
	final boolean debugAds = false;

	private static final String base64PublicAppKey = "TODO";
	/**
	 * Menu id of the added item; every selected item also goes to the superclass first, so this id
	 * must not match one it handles.
	 */
	private static final int MENU_REMOVE_ADS = 0x1AD5;
	private static final int PURCHASE_REQUEST_CODE = 10001;

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		initialize();
		mHelper = new IabHelper(this, base64PublicAppKey);
		mHelper.startSetup(new IabHelper.OnIabSetupFinishedListener() {
			@Override
			public void onIabSetupFinished(IabResult result) {
				// The helper can already be disposed and set to null by onDestroy when setup
				// reports back.
				if (result.isSuccess() && mHelper != null)
					mHelper.queryInventoryAsync(mGotInventoryListener);
			}
		});
	}

	/**
	 * Stays false until an inventory query succeeds, so ads show until then.
	 */
	boolean isAdFree = false;

	// Listener that's called when we finish querying the items we own
	IabHelper.QueryInventoryFinishedListener mGotInventoryListener = new IabHelper.QueryInventoryFinishedListener() {
		@Override
		public void onQueryInventoryFinished(IabResult result, Inventory inventory) {
			if (result.isFailure()) {
				Log.d("Billing: inventory error: " + result);
			} else {
				Log.d("Billing: successfully got inventory");
				// True only if the owned items include the purchase key.
				isAdFree = inventory.hasPurchase(purchaseKey);
				if (isAdFree) {
					Log.d("user purchased it");
				}
				changeAds();
			}

		}
	};

	// Callback for when a purchase is finished
	IabHelper.OnIabPurchaseFinishedListener mPurchaseFinishedListener = new IabHelper.OnIabPurchaseFinishedListener() {
		@Override
		public void onIabPurchaseFinished(IabResult result, Purchase info) {
			if (result.isFailure()) {
				Log.d("Billing: Error purchasing: " + result);
			} else if (info.getSku().equals(purchaseKey)) {
				Log.d("Billing: Purchase was successful");
			}
			// Runs whether the purchase failed or succeeded, and applies the current isAdFree
			// value.
			changeAds();
		}
	};

	/**
	 * The application keeps the inverse flag, so isAdFree true means showAds false; the ad view is
	 * then shown or hidden to match.
	 */
	final void changeAds() {
		((Pr0grammApplication) application).setShowAds(!isAdFree);
		setAdViewVisibility();
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		boolean defRet = super.onCreateOptionsMenu(menu);
		menu.add(Menu.NONE, MENU_REMOVE_ADS, Menu.NONE, removeAdsText);
		return defRet;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// The superclass result is what gets returned; the purchase flow is started in addition to
		// it.
		boolean defRet = super.onOptionsItemSelected(item);
		if (item.getItemId() == MENU_REMOVE_ADS && mHelper != null)
			mHelper.launchPurchaseFlow(this, purchaseKey, PURCHASE_REQUEST_CODE, mPurchaseFinishedListener);
		return defRet;
	}

	@Override
	protected void addAppSpecificParamsForApi() {
		// safe for n work mode
		super.addAppSpecificParamsForApi();
		SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(this);
		// The setting is stored as a string; without a stored value the default is the SFW mode
		// number.
		String safeForStrWanted = prefs.getString("safeForMode2",
				"" + ProgrammSearchApi.SafeForMode.SFW.getModeNumber());
		// Integer.valueOf throws NumberFormatException if the stored string is not a number.
		final ProgrammSearchApi.SafeForMode safeFor = ProgrammSearchApi.SafeForMode
				.fromInt(Integer.valueOf(safeForStrWanted));
		Log.d("according to settings we set the safe for mode to " + safeFor);
		// The parsed enum goes into the inherited params map under the same key as the preference.
		params.put("safeForMode2", safeFor);
	}

	@Override
	public void onLoginFailure() {
		Toast.makeText(this, "Cannot log you in! Do you have an account? Internet problems? :-(", Toast.LENGTH_LONG)
				.show();
	}

	@Override
	public void onLoginSuccessful() {
		Toast.makeText(this, "Welcome " + WebServiceUserApi.getInstance(application).getUsername(), Toast.LENGTH_SHORT)
				.show();
		// The welcome toast is shown before the superclass handles the login.
		super.onLoginSuccessful();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
		if (mHelper != null) {
			mHelper.dispose();
		}
		// Set to null in any case, so later callbacks see that billing is gone.
		mHelper = null;
	}
}
