// Stand-in in stubs/: replaces the in-app billing inventory, which is not available in this
// build. It never owns a purchase.
package org.quarorex.billing;

public class Inventory {
	Inventory() {
	}

	public boolean hasPurchase(String sku) {
		return false;
	}
}
