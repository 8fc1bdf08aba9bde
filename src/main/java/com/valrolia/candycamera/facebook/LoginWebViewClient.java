package com.valrolia.candycamera.facebook;

import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.valrolia.candycamera.util.CameraUtils;

class LoginWebViewClient extends WebViewClient {
  final FacebookLoginDialog dialog;

  LoginWebViewClient(FacebookLoginDialog dialog) {
    this.dialog = dialog;
  }

  @Override
  public boolean shouldOverrideUrlLoading(final WebView view, final String url) {
    if (url.startsWith("fbconnect://success")) {
      // The parameters come from the redirect URL; an error or error_type value means no token was
      // granted.
      Bundle values = HttpUtil.parseUrlParams(url);

      String error = values.getString("error");
      if (error == null) {
        error = values.getString("error_type");
      }

      // The token and the expires_in string are saved before the listener runs, so a later load()
      // inside the listener sees the new token.
      if (error == null) {
        new FacebookSession(dialog.context,
            values.getString("expires_in"),
            values.getString("access_token")).save();
        dialog.listener.onSuccess();
      } else if (error.equals("access_denied") ||
          error.equals("OAuthAccessDeniedException")) {
        dialog.listener.onFailure();
      } else {
        dialog.listener.onFailure();
      }
      dialog.dismiss();
      // Returning true keeps the WebView from trying to load the fbconnect scheme itself.
      return true;
    } else if (url.startsWith("fbconnect://cancel")) {
      dialog.listener.onFailure();
      dialog.dismiss();
      return true;
    } else if (url.contains("touch")) {
      return false;
    } else {
      CameraUtils.startActivitySafely(dialog.getContext(),
          new Intent(Intent.ACTION_VIEW, Uri.parse(url)), "No web-browser found.");
      return true;
    }
  }

  @Override
  public void onReceivedError(
      WebView view, int errorCode, String description, String failingUrl) {
    super.onReceivedError(view, errorCode, description, failingUrl);
    dialog.listener.onFailure();
    dialog.dismiss();
  }

  @Override
  public void onPageStarted(WebView view, String url, Bitmap favicon) {
    super.onPageStarted(view, url, favicon);
    dialog.progressDialog.show();
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    super.onPageFinished(view, url);
    String webTitle = dialog.webView.getTitle();
    // Only a non-empty page title replaces the "Facebook Login" text.
    if (webTitle != null && dialog.titleView != null && webTitle.length() > 0) {
      dialog.titleView.setText(webTitle);
    }
    dialog.progressDialog.dismiss();
  }

}
