/*
 * Handles the register_impression reply. A JSON status of 200 logs the impression ID and sets
 * impressionSent, which stops ImpressionTask from reporting again; anything else is ignored.
 */
package com.heyzap.sdk.ads;

import com.heyzap.util.JsonResponseHandler;
import com.heyzap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class ImpressionCallback extends JsonResponseHandler {

	final ImpressionTask task;	
	
	ImpressionCallback(ImpressionTask task) {
		this.task = task;
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			int code = response.getInt("status");
			if (code == 200) {
				Logger.log("(IMPRESSION) [" + task.ad.tag + "] Impression ID:" + task.ad.impressionId);
				task.ad.impressionSent = true;
			}
				
		} catch (JSONException e) {}
	}
}
