/*
 * Starts the ad SDK from the launch activity. It stores the application context in AdController
 * and, once per install, posts install registration and the first package report, recorded by a
 * flag in private preferences. It then posts the task that fetches the interstitial ahead.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Handler;
import android.os.Looper;

/**
 * Starts the ad SDK; MainActivity calls start() at the end of onCreate. The work is posted, so it
 * runs once the screen is up.
 */
public class AdSdk {
	static final String PREFS = "com.heyzap.sdk.ads";

	public static void start(Activity activity) {
		// The application context is stored so that the static field does not keep the activity
		// alive.
		AdController.context = activity.getApplicationContext();
		AdController controller = AdController.getInstance();
		Handler handler = new Handler(Looper.getMainLooper());

		// A new install is registered once, with the packages found on its first start.
		SharedPreferences prefs = activity.getSharedPreferences(PREFS, Context.MODE_PRIVATE);
		if (!prefs.getBoolean("installRegistered", false)) {
			handler.post(new InstallRegistrationTask(controller, activity.getPackageName()));
			handler.post(new InitialPackagesTask(controller));
			// The flag is written synchronously as soon as the tasks are posted, before they run,
			// so registration is not posted again on later starts even if it fails.
			prefs.edit().putBoolean("installRegistered", true).commit();
		}

		// The interstitial is fetched ahead, so Interstitial.show can show it at once.
		handler.post(new InitializeAdsTask(activity, null));
	}
}
