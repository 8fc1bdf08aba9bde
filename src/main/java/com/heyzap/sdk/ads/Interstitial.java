/*
 * Gives the interstitial fetched ahead a new AdDialog over the activity. The dialog shows the ad
 * at once when it is loaded; otherwise a progress dialog goes up and a fetch is requested.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.app.ProgressDialog;

/**
 * Shows the interstitial over an activity; ViewAndShareActivity calls show() when an ad is due.
 */
public class Interstitial {
	public static void show(Activity activity) {
		AdInstance ad = AdDialog.interstitial;
		// Null until AdSdk.start has started the SDK in this process.
		if (ad == null) {
			return;
		}
		AdDialog dialog = new AdDialog(ad, activity);
		// Set before the state check, so a load that finishes right after it still reaches this
		// dialog, and any earlier dialog stops hearing state changes.
		ad.component = dialog;
		if (ad.getState() == AdState.LOADED) {
			activity.runOnUiThread(new AdShowRunnable(dialog, activity));
		} else {
			// The dialog shows the ad when it loads (AdDialog.onStateChanged).
			ad.progress = ProgressDialog.show(activity, null, "Loading...");
			// With refresh false nothing new is posted while a fetch is already LOADING, so that
			// fetch's result is awaited instead.
			ad.fetchAd(false);
		}
	}
}
