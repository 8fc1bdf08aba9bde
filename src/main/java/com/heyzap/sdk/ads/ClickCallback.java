/*
 * Handles the server reply to a click report. When the JSON status is 200, it logs the impression
 * ID and marks the ad as clicked; other statuses and malformed replies leave the ad unchanged.
 */
package com.heyzap.sdk.ads;

import com.heyzap.util.JsonResponseHandler;
import com.heyzap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class ClickCallback extends JsonResponseHandler {
	
	final ClickTask task;
	
	ClickCallback(ClickTask task) {
		this.task = task;
	}
	
	@Override
	public void onSuccess(JSONObject response) {
		try {
			int code = response.getInt("status");
			if (code == 200) {
				Logger.log("(CLICK) [" + task.ad.tag + "] Impression ID:"
						+ task.ad.impressionId);
				task.ad.clicked = true;
			}
		} catch (JSONException jsonexception) {}
	}
	
}
