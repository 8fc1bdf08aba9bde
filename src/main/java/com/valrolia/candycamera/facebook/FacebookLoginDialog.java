/*
 * Shows the Facebook OAuth login page in a dialog that takes 90% of the screen, with a colored
 * title bar above a WebView. The constructor builds the login URL from the app id and a fixed
 * publish_stream scope. onCreate then builds the progress dialog, the title and the WebView, in
 * that order. LoginWebViewClient reads the listener, context, webView, titleView and
 * progressDialog fields directly. It uses them to report the outcome, update the title, show or
 * hide loading, and dismiss this dialog when login ends.
 */
package com.valrolia.candycamera.facebook;

import android.annotation.SuppressLint;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Display;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieSyncManager;
import android.webkit.WebView;
import android.widget.FrameLayout;
import android.widget.LinearLayout;
import android.widget.TextView;

public class FacebookLoginDialog extends Dialog {
  private static final FrameLayout.LayoutParams FILL_LAYOUT =
      new FrameLayout.LayoutParams(
          ViewGroup.LayoutParams.FILL_PARENT,
          ViewGroup.LayoutParams.FILL_PARENT);

  /**
   * Receives the login outcome from LoginWebViewClient; this class never calls it itself.
   */
  LoginListener listener;
  /** The context for the dialog. */
  Context context;
  /** The webview to show the login page in. */
  WebView webView;
  /** The view to indicate UI is loading. */
  ProgressDialog progressDialog;
  /** Holds the UI of the dialog. */
  private LinearLayout container;

  /** The URL of the login page to load. */
  String loginUrl;
  /** The title of the dialog. */
  TextView titleView;

  public FacebookLoginDialog(Context context, String appId, LoginListener listener) {
    super(context);
    this.context = context;
    this.listener = listener;

    String[] permissions = {"publish_stream"};
    Bundle parameters = new Bundle();
    // The array always holds one entry, so this check always passes and scope becomes
    // "publish_stream".
    if (permissions.length > 0) {
      parameters.putString("scope", TextUtils.join(",", permissions));
    }

    // CookieSyncManager needs an instance before WebView cookie syncing is used, so it is created
    // here, before onCreate builds the WebView.
    CookieSyncManager.createInstance(context);
    String endpoint = "https://m.facebook.com/dialog/oauth";
    parameters.putString("display", "touch");
    // LoginWebViewClient matches URLs on this same prefix to detect a finished login, so the two
    // values must change together.
    parameters.putString("redirect_uri", "fbconnect://success");
    parameters.putString("type", "user_agent");
    parameters.putString("client_id", appId);
    this.loginUrl = endpoint + "?" + HttpUtil.encodeParameters(parameters);
  }

  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Created before setupWebView because loadUrl can trigger onPageStarted, which calls
    // progressDialog.show().
    progressDialog = new ProgressDialog(getContext());
    progressDialog.requestWindowFeature(Window.FEATURE_NO_TITLE);
    progressDialog.setMessage("Loading...");

    container = new LinearLayout(getContext());
    container.setOrientation(LinearLayout.VERTICAL);

    // setupTitle must run first: requestWindowFeature has to be called before content is added,
    // and it places the title above the WebView in the vertical container.
    setupTitle();
    setupWebView();

    Display display = getWindow().getWindowManager().getDefaultDisplay();
    DisplayMetrics metrics = new DisplayMetrics();
    display.getMetrics(metrics);
    // The container takes 90% of each screen dimension, e.g. a 720x1280 display gives a 648x1152
    // container.
    addContentView(container, new ViewGroup.LayoutParams(
        (int) (metrics.widthPixels * .9f),
        (int) (metrics.heightPixels * .9f)));
  }

  @SuppressLint("SetJavaScriptEnabled")
  private void setupWebView() {
    webView = new WebView(getContext());
    webView.setVerticalScrollBarEnabled(false);
    webView.setHorizontalScrollBarEnabled(false);
    // The client is attached before loadUrl so that even the first redirect is intercepted.
    webView.setWebViewClient(new LoginWebViewClient(this));
    webView.getSettings().setJavaScriptEnabled(true);
    webView.loadUrl(loginUrl);
    webView.setLayoutParams(FILL_LAYOUT);
    container.addView(webView);
  }

  private void setupTitle() {
    requestWindowFeature(Window.FEATURE_NO_TITLE);
    titleView = new TextView(getContext());
    titleView.setText("Facebook Login");
    titleView.setTextColor(Color.WHITE);
    titleView.setTypeface(Typeface.DEFAULT_BOLD);
    // Opaque blue-gray bar; the padding values are raw pixels.
    titleView.setBackgroundColor(0xFF6D84B4);
    titleView.setPadding(6, 4, 4, 4);
    titleView.setCompoundDrawablePadding(6);
    titleView.setCompoundDrawablesWithIntrinsicBounds(null, null, null, null);
    container.addView(titleView);
  }
}
