/*
 * Reports an ad impression. It does nothing if an earlier report succeeded; otherwise it notifies
 * the listener, passing null for the default tag, and posts the impression ID and promoted
 * package. Only ImpressionCallback sets impressionSent, after a 200 reply, so a later run after a
 * failed post notifies the listener and sends again.
 */
package com.heyzap.sdk.ads;

import com.heyzap.http.RequestParameters;
import com.heyzap.util.APIClient;
import com.heyzap.util.Logger;

class ImpressionTask implements Runnable {
	final AdInstance ad;

	ImpressionTask(AdInstance ad) {
		this.ad = ad;
	}

	@Override
	public void run() {
		if (ad.impressionSent) {
			Logger.log("Already sent impression successfully.");
			return;
		}
		
		if (ad.listener != null) {
			if (ad.tag != AdInstance.DEFAULT_TAG) {
				ad.listener.onImpression(ad.tag);		
			} else {
				ad.listener.onImpression(null);		
			}
		}
		
		Logger.log("Sending impression");
		RequestParameters params = new RequestParameters();
		params.put("impression_id", ad.impressionId);
		params.put("promoted_android_package", ad.promotedPackage);
		
		if (ad.tag != null)
			params.put("tag", ad.tag);

		
		APIClient.post(ad.context,
			   "https://ads.adserver.example/in_game_api/ads/register_impression", 
			   params,
				new ImpressionCallback(this));
	}

}
