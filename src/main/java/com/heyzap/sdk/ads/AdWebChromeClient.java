/*
 * Forwards JavaScript console output of its web view to Logger, tagged with the line number and
 * source ID.
 */
package com.heyzap.sdk.ads;

import android.webkit.WebChromeClient;
import com.heyzap.util.Logger;

class AdWebChromeClient
    extends WebChromeClient {

    final AdDialog dialog;


    AdWebChromeClient(AdDialog adDialog) {
        super();
        this.dialog = adDialog;
    }
    
    
    @Override
    public void onConsoleMessage(String message, int lineNumber, String sourceID) {
        Logger.log("Console Message", message, lineNumber, sourceID);
    }
    
}
