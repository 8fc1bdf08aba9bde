/*
 * Shows a full-screen help page, loaded from the app's bundled assets into a web view that is the
 * activity's whole content.
 */
package com.valrolia.candycamera;

import android.app.Activity;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.webkit.WebView;
import com.valrolia.candycamera.util.CameraUtils;

public class HelpActivity extends Activity {
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        CameraUtils.init(this);

        // Window features must be requested before setContentView adds content.
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);

        setContentView(createWebView());
    }

    private View createWebView() {
        final WebView webView = new WebView(this);
        webView.loadUrl("file:///android_asset/help/ui.html");
        return webView;
    }
}
