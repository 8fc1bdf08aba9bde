package com.heyzap.sdk.ads;

import com.heyzap.util.JsonResponseHandler;
import com.heyzap.util.Logger;

import org.json.JSONObject;

/**
 * Handles the install registration reply by logging only. A missing or non-numeric status is
 * swallowed silently.
 */
class InstallRegistrationCallback extends JsonResponseHandler {
	
	final InstallRegistrationTask task;
	
	InstallRegistrationCallback(InstallRegistrationTask task) {
		this.task = task;
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			// Grab the status code.
			int code = response.getInt("status");
			if (code == 200) {
				// Log the package that was sent to the server.
				Logger.log("(INSTALL) Package: " + task.packageName);
			}
			
		} catch (Exception e) {}
	}
}
