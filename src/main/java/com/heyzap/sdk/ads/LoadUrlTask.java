/*
 * Timer job that loads a URL into a web view when run, without checking whether the ad was
 * destroyed.
 */
package com.heyzap.sdk.ads;

import android.webkit.WebView;

import java.util.TimerTask;

class LoadUrlTask extends TimerTask {
	final AdInstance ad;
	final WebView webView;
	final String url;
	
	LoadUrlTask(AdInstance ad, WebView webView, String url) {
		this.ad = ad;
		this.webView = webView;
		this.url = url;
	}

	@Override
	public void run() {
		webView.loadUrl(url);
	}

}
