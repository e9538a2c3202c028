// Stand-in in stubs/: replaces the in-app billing purchase, which is not available in this
// build. The billing stand-in never creates one; it only carries a SKU.
package org.quarorex.billing;

public class Purchase {
	private final String sku;

	Purchase(String sku) {
		this.sku = sku;
	}

	public String getSku() {
		return sku;
	}
}
