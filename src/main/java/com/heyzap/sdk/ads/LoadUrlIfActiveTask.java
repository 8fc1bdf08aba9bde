/*
 * Timer job that loads the URL into the web view only if the ad has not been destroyed by the time
 * it runs.
 */
package com.heyzap.sdk.ads;

import android.webkit.WebView;

import java.util.TimerTask;

class LoadUrlIfActiveTask extends TimerTask {
	final AdInstance ad;
	final WebView webView;
	final String url;
	
	LoadUrlIfActiveTask(AdInstance ad, WebView webView, String url) {
		this.ad = ad;
		this.webView = webView;
		this.url = url;
	}

	@Override
	public void run() {
		if (!ad.destroyed.get()) {
			webView.loadUrl(url);
		}
	}
}
