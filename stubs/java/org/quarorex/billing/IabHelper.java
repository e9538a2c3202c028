// Stand-in in stubs/: replaces the Google Play in-app billing helper, which is not available in
// this build. It always answers "unpaid": setup succeeds, the inventory holds no purchase, and
// every purchase flow fails. Listeners are called directly on the caller's thread.
package org.quarorex.billing;

import android.app.Activity;
import android.content.Context;

public class IabHelper {

	public interface OnIabSetupFinishedListener {
		void onIabSetupFinished(IabResult result);
	}

	public interface QueryInventoryFinishedListener {
		void onQueryInventoryFinished(IabResult result, Inventory inventory);
	}

	public interface OnIabPurchaseFinishedListener {
		void onIabPurchaseFinished(IabResult result, Purchase info);
	}

	public IabHelper(Context context, String base64PublicKey) {
	}

	public void startSetup(OnIabSetupFinishedListener listener) {
		listener.onIabSetupFinished(new IabResult(true, "Setup successful (billing stand-in)"));
	}

	public void queryInventoryAsync(QueryInventoryFinishedListener listener) {
		listener.onQueryInventoryFinished(new IabResult(true, "Inventory refresh done (no purchases)"),
				new Inventory());
	}

	public void launchPurchaseFlow(Activity activity, String sku, int requestCode,
			OnIabPurchaseFinishedListener listener) {
		listener.onIabPurchaseFinished(new IabResult(false, "billing unavailable in this build"), null);
	}

	public void dispose() {
	}
}
