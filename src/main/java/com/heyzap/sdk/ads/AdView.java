/*
 * Wraps one WebView in a FrameLayout. setAd sizes the WebView from the ad reply and loads the ad's
 * HTML with BASE_URL as the page's base, so relative links resolve against that server.
 */
package com.heyzap.sdk.ads;

import android.content.Context;
import android.view.Gravity;
import android.webkit.WebView;
import android.widget.FrameLayout;

/**
 * The ad's page in a WebView, centred in a view that fills the dialog.
 */
class AdView extends FrameLayout {
	static final String BASE_URL = "https://ads.adserver.example/";

	final WebView webView;

	AdView(Context context) {
		super(context);
		webView = new WebView(context);
		addView(webView);
	}

	void setAd(AdInstance ad) {
		// Without both sizes the page fills the view. FILL_PARENT (-1) passes through as a size.
		if (ad.hasSize) {
			// Gravity.CENTER keeps an ad smaller than the dialog in the middle of it.
			webView.setLayoutParams(new FrameLayout.LayoutParams(ad.adWidth, ad.adHeight, Gravity.CENTER));
		}
		// No history URL is given, so back navigation has no earlier entry for this page.
		webView.loadDataWithBaseURL(BASE_URL, ad.adHtml, "text/html", "utf-8", null);
	}
}
