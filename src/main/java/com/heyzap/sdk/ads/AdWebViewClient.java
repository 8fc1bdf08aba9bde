/*
 * Intercepts every navigation in its web view and treats Heyzap markers in the URL as commands:
 * close, install, click, or click a manual URL, each of which hides the dialog.
 */
package com.heyzap.sdk.ads;

import android.webkit.WebView;
import android.webkit.WebViewClient;

class AdWebViewClient
     extends WebViewClient {
    final AdDialog dialog;

    AdWebViewClient(AdDialog adDialog) {
        super();
        this.dialog = adDialog;
    }

    @Override
    public boolean shouldOverrideUrlLoading(WebView webView, String url) {
        if(url.contains("Heyzap.close")) {
            this.dialog.hide();
        } else if(url.contains("Heyzap.installHeyzap")) {
            this.dialog.hide();
            AdController.getInstance().installHeyzap(this.dialog.ad);
        } else if(url.contains("Heyzap.clickAd")) {
            this.dialog.ad.click(false);
            this.dialog.hide();
        } else if(url.contains("Heyzap.clickManualAdUrl=")) {
            // Format: ...Heyzap.clickManualAdUrl=<url>:::<referrer>
            int index = url.indexOf("Heyzap.clickManualAdUrl=");
            int urlIndex = index + "Heyzap.clickManualAdUrl=".length();
            int referrerIndex = url.indexOf(":::");
            String manualAdUrl = url.substring(urlIndex, referrerIndex);
            String referrer = url.substring(referrerIndex + ":::".length());
            this.dialog.ad.clickManualAdUrl(manualAdUrl, referrer, false);
            this.dialog.hide();
        }

        // True in all cases, so the web view never loads the URL itself.
        return true;
    }
}
