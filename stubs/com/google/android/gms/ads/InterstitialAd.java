/* Stand-in for the ad service (not rebuilt here): it never loads or shows an ad. */
package com.google.android.gms.ads;

import android.content.Context;

public class InterstitialAd {

	public InterstitialAd(Context context) {
	}

	public void setAdUnitId(String adUnitId) {
	}

	public void setAdListener(AdListener listener) {
	}

	public boolean isLoaded() {
		// Always false here; the real one reports loading.
		return false;
	}

	public void loadAd(AdRequest request) {
	}

	public void show() {
	}
}
