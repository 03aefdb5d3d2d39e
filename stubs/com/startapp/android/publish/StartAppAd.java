// Stand-in for the StartApp ads SDK: shows no ad and tells the listener so at once.
package com.startapp.android.publish;

import android.content.Context;

public class StartAppAd {
	public StartAppAd(Context context) {
	}

	/**
	 * Never shows an ad, while the SDK displays one.
	 */
	public void showAd(AdDisplayListener listener) {
		listener.adNotDisplayed(null);
	}
}
