/*
 * Starts an ad fetch by marking the ad LOADING. When the device is online, it posts a fetch_ad
 * request that describes the requested creative, connection, screen size, density, status bar
 * height, orientation, free storage and installed packages, and FetchAdCallback handles the reply.
 * When offline, it resets the state to NONE, hides the progress indicator and reports the failure
 * at once, with no request sent.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.graphics.Rect;
import android.os.Environment;
import android.os.StatFs;
import android.text.TextUtils;
import android.util.DisplayMetrics;
import android.view.Window;

import com.heyzap.http.RequestParameters;
import com.heyzap.util.APIClient;
import com.heyzap.util.NetworkUtils;

import java.util.List;

class FetchAdTask implements Runnable {

	final AdInstance ad;
	final Activity activity;
	
	FetchAdTask(AdInstance ad, Activity activity) {
		this.ad = ad;
		this.activity = activity;
	}

	@Override
	public void run() {
		// This is set before anything is sent, so that the reply later passes FetchAdCallback's
		// check that the ad is still LOADING.
		ad.setState(AdState.LOADING);

		// Only fetch when a network connection is available.
		if (NetworkUtils.isConnected(activity)) {
			// Create parameters for the fetch_ad request.
			RequestParameters params = new RequestParameters();
			DisplayMetrics display = ad.context.getResources().getDisplayMetrics();
			
			params.put("creative_type", ad.requestedType);
			params.put("connection_type", NetworkUtils.getConnectionType(ad.context));
			params.put("device_dpi", Float.toString(display.density));
			
			int statusBarHeight = 0;
			// When possible, grab the status bar height.
			if (ad.context instanceof Activity) {
				// This local shadows the activity field: it is the ad's own context cast to
				// Activity, not the activity the task was given.
				Activity activity = (Activity)ad.context;
				Rect rectangle= new Rect();
				Window window = activity.getWindow();
				window.getDecorView().getWindowVisibleDisplayFrame(rectangle);
				// The top edge of the visible display frame is taken as the status bar height; it
				// stays 0 when the context is not an Activity.
				statusBarHeight = rectangle.top;
			}
			params.put("device_width", Integer.toString(display.widthPixels));
			params.put("device_height", Integer.toString(display.heightPixels));
			params.put("status_bar_height", Integer.toString(statusBarHeight));

			params.put("supported_features", "chromeless,js_visibility_callback");

			String orientation;
			// Orientation comes from the pixel dimensions, so 1920x1080 gives landscape, and a
			// square screen counts as portrait.
			if (display.widthPixels > display.heightPixels) {
				orientation = "landscape";
			} else {
				orientation = "portrait";
			}
			
			if (ad.creativeId != null) {
				params.put("creative_id", ad.creativeId);
			}
			
			if (ad.randomCreativeWithType != null) {
				params.put("random_creative_with_type", ad.randomCreativeWithType);
			}
			
			params.put("ad_chrome", "true");
			params.put("orientation", orientation);
			
			if (ad.position != null) {
				params.put("position", ad.position);
			}
			
			try {
				StatFs stat = new StatFs(Environment.getExternalStorageDirectory().getPath());
				// Casting to long before multiplying keeps block size times block count from
				// overflowing int on large storage; any exception sends "0" instead.
				long bytesAvailable = stat.getBlockSize() *(long)stat.getAvailableBlocks();
				params.put("device_free_bytes", Long.toString(bytesAvailable));
			} catch (Exception e) {
				params.put("device_free_bytes", "0");
			}

			// Grab a list of the user's installed applications.
			AdController adController = AdController.getInstance();
			List<String> packages = adController.getInstalledPackages();
			// The device_packages key is left out entirely when the package list is empty.
			if (packages.size() > 0) {
				String joined = TextUtils.join(",", packages);
				params.put("device_packages", joined);
			}
			
			if (ad.tag != null) {
				params.put("tag", ad.tag);
			}
			
			APIClient.post(ad.context, 
				   "https://ads.adserver.example/in_game_api/ads/fetch_ad", 
				   params, 
				   new FetchAdCallback(this));
			
		} else {
			// No connection -- reset the state, hide the progress dialog and report the failure.
			ad.setState(AdState.NONE);
			ad.hideProgress();
			ad.onFetchFailed();
		}
	}
}
