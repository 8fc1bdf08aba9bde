/*
 * Timer job that re-fetches the ad when it is not busy; a busy ad skips this run.
 */
package com.heyzap.sdk.ads;

import com.heyzap.util.Logger;

import java.util.TimerTask;

class RefreshAdTask extends TimerTask {

	final AdInstance ad;

	RefreshAdTask(AdInstance ad) {
		this.ad = ad;
	}

	@Override
	public void run() {
		if (!ad.isBusy()) {
			Logger.log("Refreshing ad...");
			ad.fetchAd(true);
		}
	}
}
