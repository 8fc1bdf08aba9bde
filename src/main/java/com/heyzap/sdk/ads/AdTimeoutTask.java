/*
 * Timer job that passes a timeout for the given package to its ad when run, unless the ad has
 * already been destroyed.
 */
package com.heyzap.sdk.ads;

import java.util.TimerTask;

class AdTimeoutTask extends TimerTask {
	final AdInstance ad;
	final String packageName;
	
	AdTimeoutTask(AdInstance ad, String packageName) {
		this.ad = ad;
		this.packageName = packageName;
	}

	@Override
	public void run() {
		if (!ad.destroyed.get()) {
			ad.handleTimeout(ad.context, packageName);
		}
	}
}
