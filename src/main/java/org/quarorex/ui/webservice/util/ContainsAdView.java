/*
 * Lets code reach a screen's ad view and apply its visibility rule.
 */
package org.quarorex.ui.webservice.util;

import com.google.android.gms.ads.AdView;

public interface ContainsAdView {

	AdView getAdView();
	
	void setAdViewVisibility();
	
}
