/*
 * Posts a click report for the ad's current impression, sending the strategy, promoted package and
 * impression ID, and ClickCallback records a successful reply on the ad.
 */
package com.heyzap.sdk.ads;

import com.heyzap.http.RequestParameters;
import com.heyzap.util.APIClient;

class ClickTask implements Runnable {
	final AdInstance ad;
	final String customPackage;

	ClickTask(AdInstance ad, String customPackage) {
		this.ad = ad;
		this.customPackage = customPackage;
	}

	@Override
	public void run() {
            RequestParameters params = new RequestParameters();
            params.put("ad_strategy", ad.adStrategy);
    		params.put("promoted_game_package", ad.promotedPackage);
    		// The custom package and the tag are left out of the request when null, not sent
    		// empty.
    		if (customPackage != null)
    			params.put("custom_game_package", customPackage);
    		params.put("impression_id", ad.impressionId);
    		
    		if (ad.tag != null)
    			params.put("tag", ad.tag);
    		
    		APIClient.post(ad.context,
    					"https://ads.adserver.example/in_game_api/ads/register_click", 
    					params,
    					new ClickCallback(this));
	}
}
