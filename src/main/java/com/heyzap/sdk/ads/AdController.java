/*
 * Holds the SDK's process-wide state: the application context that AdSdk.start stores and one
 * lazily made instance. Through that instance it lists the apps the user installed, and it
 * provides the install link, which reports a click on the ad's handler and then opens the store.
 * The static openUrl is the one path the ad classes use to launch store pages and links.
 */
package com.heyzap.sdk.ads;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.net.Uri;

import com.heyzap.util.Logger;

import java.util.ArrayList;
import java.util.List;

/**
 * The SDK's shared state: the application context it was started with (AdSdk.start) and what
 * the ad pages and requests need from the device.
 */
class AdController {
	// The store package the page's installHeyzap link offers. No caller names it; this is the
	// SDK's own root package.
	static final String HEYZAP_PACKAGE = "com.heyzap";

	static Context context;
	private static AdController instance;

	/**
	 * Synchronized so that threads racing on the first call still end up sharing a single
	 * instance.
	 */
	static synchronized AdController getInstance() {
		if (instance == null) {
			instance = new AdController();
		}
		return instance;
	}

	/**
	 * The packages of the apps the user installed; system apps are left out.
	 */
	List<String> getInstalledPackages() {
		List<String> names = new ArrayList<String>();
		// Flag 0 requests only the basic package info; entries without applicationInfo are skipped
		// because their system flag cannot be read.
		for (PackageInfo info : context.getPackageManager().getInstalledPackages(0)) {
			if (info.applicationInfo != null
					&& (info.applicationInfo.flags & ApplicationInfo.FLAG_SYSTEM) == 0) {
				names.add(info.packageName);
			}
		}
		return names;
	}

	// The page's install link: a click on the ad for the maker's own app, then its store page.
	void installHeyzap(AdInstance ad) {
		ad.handler.post(new ClickTask(ad, HEYZAP_PACKAGE));
		openUrl(ad.context, "market://details?id=" + HEYZAP_PACKAGE);
	}

	static void openUrl(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		// Timer threads and non-activity contexts start it in a task of its own.
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		try {
			context.startActivity(intent);
		} catch (ActivityNotFoundException e) {
			Logger.log("No app opens " + url);
		}
	}
}
