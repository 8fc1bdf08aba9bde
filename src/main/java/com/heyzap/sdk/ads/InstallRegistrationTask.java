/*
 * Posts the game package for install registration. The platform is tagged as amazon when
 * PlatformUtils reports it and as android otherwise. The request uses the controller's static
 * context, and InstallRegistrationCallback logs the package when the reply status is 200.
 */
package com.heyzap.sdk.ads;

import com.heyzap.http.RequestParameters;
import com.heyzap.util.APIClient;
import com.heyzap.util.PlatformUtils;

// Registers this game install with the ad server.
class InstallRegistrationTask implements Runnable {
	final AdController owner;
	final String packageName;
	
	InstallRegistrationTask(AdController controller, String packageName) {
		owner = controller;
		this.packageName = packageName;
	}

	@Override
	public void run() {
		// Create parameters for the register_new_game_install request.
		RequestParameters params = new RequestParameters();
		params.put("for_game_package", packageName);
		
		if (PlatformUtils.isAmazon()) {
			params.put("platform", "amazon");
		} else {
			params.put("platform", "android");			
		}
		
		APIClient.post(AdController.context, 
			   "https://ads.adserver.example/in_game_api/ads/register_new_game_install", 
			   params, 
			   new InstallRegistrationCallback(this));
	}

}
