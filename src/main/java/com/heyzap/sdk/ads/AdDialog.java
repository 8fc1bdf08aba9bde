/*
 * Ties one ad to one activity. Interstitial.show makes the dialog the ad's component, and then
 * onStateChanged shows the ad once it is LOADED or releases it on NONE. prepare and attach build
 * the full-screen web view dialog and report the impression. hide runs AdHideRunnable on the UI
 * thread, and the dismiss that follows clears the component, tells the listener and fetches the
 * next ad.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.webkit.WebView;

/**
 * Shows an interstitial in a full-screen dialog over an activity. Interstitial.show makes one; it
 * shows the ad at once when it is loaded, or when onStateChanged reports it loaded.
 */
class AdDialog extends AdComponent implements DialogInterface.OnDismissListener {
	// The interstitial fetched ahead by initialize, which Interstitial.show shows.
	static AdInstance interstitial;

	final Activity activity;
	AdView adView;
	Dialog window;

	AdDialog(AdInstance ad, Activity activity) {
		super(ad);
		this.activity = activity;
	}

	/**
	 * Makes the interstitial and fetches it ahead. A previous one belonged to an activity that
	 * has been replaced, so it is destroyed.
	 */
	static void initialize(Context context, AdEventListener listener) {
		if (interstitial != null) {
			interstitial.destroy();
		}
		// Passing DEFAULT_TAG means listeners get null as this ad's tag.
		interstitial = new AdInstance(context, AdType.INTERSTITIAL, AdInstance.DEFAULT_TAG, listener);
		interstitial.fetchAd(false);
	}

	@Override
	public void onStateChanged(AdState state) {
		// Only a dialog still waiting reacts: it shows a loaded ad, and gives up on a failed one.
		if (window == null && ad.component == this) {
			if (state == AdState.LOADED) {
				// setState may run on any thread, so the UI work goes through runOnUiThread.
				activity.runOnUiThread(new AdShowRunnable(this, activity));
			} else if (state == AdState.NONE) {
				// Releasing the ad lets isBusy report it free again, and the failed fetch's dialog
				// stops hearing about later state changes.
				ad.component = null;
			}
		}
	}

	void prepare() {
		adView = new AdView(activity);
		WebView webView = adView.webView;
		// The page calls its visibility callbacks and may run its links from script.
		webView.getSettings().setJavaScriptEnabled(true);
		webView.setWebViewClient(new AdWebViewClient(this));
		webView.setWebChromeClient(new AdWebChromeClient(this));
		webView.setOnTouchListener(new AdTouchListener(this));
		// The translucent theme lets the activity show around an ad that is smaller than the
		// screen.
		window = new Dialog(activity, android.R.style.Theme_Translucent_NoTitleBar_Fullscreen);
		window.setContentView(adView);
		window.setOnDismissListener(this);
	}

	void attach() {
		window.show();
		ad.handler.post(new ImpressionTask(ad));
		// The page hears it is shown once the 300 ms grow is over, unless the ad is gone by then.
		ad.handler.postDelayed(new LoadUrlIfActiveTask(ad, adView.webView,
				"javascript: try{adViewShown();} catch(e) {}"), 300L);
	}

	void hide() {
		activity.runOnUiThread(new AdHideRunnable(this));
	}

	/**
	 * The dialog is gone, after the shrink (HideAnimationListener) or the back key, and the next
	 * interstitial is fetched ahead.
	 */
	@Override
	public void onDismiss(DialogInterface dialogInterface) {
		// A newer dialog may already own the ad, and this check keeps this one from clearing it.
		if (ad.component == this) {
			ad.component = null;
		}
		if (ad.listener != null) {
			ad.listener.onHide(ad.listenerTag());
		}
		// refresh true posts a fetch even while the state is still LOADED, so the next show gets a
		// fresh ad; a destroyed ad ignores the call.
		ad.fetchAd(true);
	}
}
