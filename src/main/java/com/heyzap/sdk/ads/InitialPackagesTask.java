/*
 * Sends the installed package list as one comma-joined string, or an empty string when the list is
 * empty, using the controller's static context; no reply handler is given.
 */
package com.heyzap.sdk.ads;

import android.text.TextUtils;

import com.heyzap.http.RequestParameters;
import com.heyzap.util.APIClient;

import java.util.List;

class InitialPackagesTask implements Runnable {
	final AdController owner;
	
	InitialPackagesTask(AdController controller) {
		owner = controller;
	}

	@Override
	public void run() {
		List<String> packages = owner.getInstalledPackages();
		RequestParameters params = new RequestParameters();
		params.put("packages", packages.size() > 0 ? TextUtils.join(",", packages) : "");
        APIClient.post(AdController.context, "https://ads.adserver.example/in_game_api/ads/add_initial_packages", params);
	}
}
