// Stand-in for the mobile ads SDK's interstitial: there is never an ad to load or show.
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {
	private AdListener listener;

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
		this.listener = listener;
	}

	/**
	 * Fails at once with code 0, while the SDK loads in the background.
	 */
	public void loadAd(AdRequest request) {
		if (listener != null) {
			listener.onAdFailedToLoad(0);
		}
	}

	public boolean isLoaded() {
		return false;
	}

	public void show() {
	}
}
