/* Stand-in for the ad service (not rebuilt here): it never loads or shows an ad. */
package com.google.android.gms.ads;

public abstract class AdListener {
	public void onAdLoaded() {
	}
}
