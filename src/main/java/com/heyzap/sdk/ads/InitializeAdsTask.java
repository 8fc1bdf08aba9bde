/*
 * Runnable that defers ad dialog setup, passing its stored context and listener to
 * AdDialog.initialize when run.
 */
package com.heyzap.sdk.ads;

import android.content.Context;

final class InitializeAdsTask implements Runnable {
	
	final Context context;
	final AdEventListener listener;

	InitializeAdsTask(Context context, AdEventListener listener) {
		this.context = context;
		this.listener = listener;
	}

	@Override
	public void run() {
		AdDialog.initialize(context, listener);
	}
	
}
