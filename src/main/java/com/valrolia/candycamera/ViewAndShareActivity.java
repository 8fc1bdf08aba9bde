/*
 * Shows a saved photo full screen with a row of buttons to share it to Facebook or Google+, share
 * it to any app through a chooser, or go back. The photo path arrives as the bitmapFileName intent
 * extra and is kept in bitmapPath. A ThumbnailLoadTask loads the image into its view. Analytics
 * sessions follow onStart and onStop, and an interstitial ad is shown at most once every five
 * minutes, with the time kept in private preferences.
 */
package com.valrolia.candycamera;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.view.Window;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.google.android.gms.plus.PlusShare;
import com.valrolia.candycamera.facebook.FacebookShare;
import com.valrolia.candycamera.util.Analytics;
import com.valrolia.candycamera.util.CameraUtils;

public class ViewAndShareActivity extends Activity {
	String bitmapPath;
	
	@Override
	protected void onStart() {
		super.onStart();
		Analytics.startSession(this);
	}

	@Override
	protected void onStop() {
		super.onStop();
		Analytics.endSession(this);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		CameraUtils.init(this);
		// requestWindowFeature must come before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN);
		getWindow().addFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		
		RelativeLayout root = new RelativeLayout(this);
		Intent intent = getIntent();
		// Without an intent no image view is added, but the buttons still are.
		if (intent != null) {
			bitmapPath = intent.getStringExtra("bitmapFileName");
			root.addView(createImageView(bitmapPath));
		}
		root.addView(createButtons());
		setContentView(root);
		
		showAdIfDue();
	}

	private void showAdIfDue() {
		SharedPreferences prefs = getSharedPreferences("ADS", Context.MODE_PRIVATE);
		long now = System.currentTimeMillis();
		long last = prefs.getLong("lastAdTime", 0);
		// 5 * 60 * 1000 is 300000 ms; a missing lastAdTime reads as 0, so the first launch always
		// shows the ad.
		if (now - last > 5 * 60 * 1000) {
			com.heyzap.sdk.ads.Interstitial.show(this);
			SharedPreferences.Editor editor = prefs.edit();
			editor.putLong("lastAdTime", now);
			// The timestamp is written only after the ad call, and commit writes it synchronously.
			editor.commit();
		}
	}

	private View createButtons() {
		LinearLayout row = CameraUtils.createAlignedLayout(this, true);
		row.addView(CameraUtils.createIconButton(this, "facebook.png", false, 
				new ShareImageTask(this)));
		
		row.addView(CameraUtils.createIconButton(this, "google-plus.png", false, 
				new ShareToGooglePlusTask(this)));
		
		row.addView(CameraUtils.createIconButton(this, "share.png", 
				new ShareGenericTask(this)));

		row.addView(CameraUtils.createIconButton(this, "left.png", 
				new FinishActivityTask(this)));
		
		return row;
	}

	protected void shareToFacebook(String path) {
		Analytics.logEvent("TryingFacebookShare");
		CameraUtils.showToastOnUiThread(this, "Sharing picture...");
		FacebookShare facebook = new FacebookShare(this, "YOUR_FACEBOOK_APP_ID");
		// Sharing continues in FacebookLoginCallback once login is ensured, which receives the
		// facebook instance and the path.
		facebook.ensureLoggedIn(new FacebookLoginCallback(this, facebook, 
				path));
	}
	
	protected void shareToGooglePlus(String path) {
		Analytics.logEvent("TryingGooglePlusShare");
		Intent intent = new PlusShare.Builder(this)
         .setType("image/jpeg")
         .setText("Sweetened with Candy Camera.")
         .setStream(Uri.parse("file://" + path))
         .getIntent();
		
		intent.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		// Request code 0; the last argument is the message meant for when the Google+ app is not
		// installed.
		CameraUtils.startActivityForResultSafely(this, intent, 0, 
				"You need to install the Google+ app.");
	}
	
	private View createImageView(String bitmapFile) {
		ImageView view = new ImageView(this);
		view.setLayoutParams(new RelativeLayout.LayoutParams(
				RelativeLayout.LayoutParams.MATCH_PARENT, 
				RelativeLayout.LayoutParams.MATCH_PARENT));
		// CENTER_INSIDE scales the image down to fit without cropping and never enlarges it.
		view.setScaleType(ImageView.ScaleType.CENTER_INSIDE);
		
		// onCreate already runs on the UI thread, so runOnUiThread runs the task at once, and the
		// image loads before the view is returned.
		runOnUiThread(new ThumbnailLoadTask(this, bitmapFile, view));
		return view;
	}
	
	final void shareGeneric(String path) {
		Analytics.logEvent("TryingGenericShare");
		Intent share = new Intent(Intent.ACTION_SEND);
		share.setType("image/jpeg");
		Uri uri = Uri.parse("file://" + path);
		
		share.addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
		share.putExtra(Intent.EXTRA_STREAM, uri);
		
		// createChooser makes Android show the app picker each time rather than use a default app.
		startActivity(Intent.createChooser(share, "Share via"));
	}
}
