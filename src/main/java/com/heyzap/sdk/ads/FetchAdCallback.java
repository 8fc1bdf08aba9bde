/*
 * Applies the fetch_ad server reply to the ad that FetchAdTask is loading. A successful reply is
 * ignored unless the ad is still LOADING, and a reply without ad_html drops the ad back to NONE.
 * Otherwise the creative, tracking and layout fields are copied onto the ad, the click and
 * impression flags are reset, and the state moves to LOADED before the listener gets onLoaded.
 * Both handlers hide the progress indicator, and any outcome that leaves the ad in NONE, including
 * a network failure, is reported through onFetchFailed.
 */
package com.heyzap.sdk.ads;

import android.view.ViewGroup.LayoutParams;

import com.heyzap.util.JsonResponseHandler;
import com.heyzap.util.Logger;

import org.json.JSONException;
import org.json.JSONObject;

class FetchAdCallback extends JsonResponseHandler {

	final FetchAdTask task;

	FetchAdCallback(FetchAdTask task) {
		this.task = task;
	}

	@Override
	public void onSuccess(JSONObject response) {
		try {
			try {
				// Drop the response if the ad is no longer loading.
				if (task.ad.getState() != AdState.LOADING) {
					Logger.log("Ads: dropped response because ad state was not loading");
					return;
				}

				// Don't load or show any ad if we don't have an ad_html tag.
				if (response.isNull("ad_html")) {
					task.ad.setState(AdState.NONE);
					return;
				}

				// getString throws on a missing required key, which sends control to the catch
				// block while the ad is still LOADING.
				task.ad.adHtml = response.getString("ad_html");
				task.ad.adStrategy = response.getString("ad_strategy");
				task.ad.promotedPackage = response.getString("promoted_game_package");
				task.ad.impressionId = response.getString("impression_id");
				// For optional fields, optString yields an empty string and optInt yields 0 when
				// the key is absent or not numeric.
				task.ad.clickUrl = response.optString("click_url");
				task.ad.adHeight = response.optInt("ad_height");
				task.ad.adWidth = response.optInt("ad_width");
				
				// Handle the case where the ad should stretch to fill the screen.
				if (task.ad.adHeight == 0 &&
						response.optString("ad_height").equals("fill_parent")) {
					task.ad.adHeight = LayoutParams.FILL_PARENT;
				}
				if (task.ad.adWidth == 0 &&
						response.optString("ad_width").equals("fill_parent")) {
					task.ad.adWidth = LayoutParams.FILL_PARENT;
				}
				
				// An ad has a size only when both dimensions are non-zero, for example 320 and -1,
				// but not 320 and 0.
				task.ad.hasSize = task.ad.adHeight != 0 && task.ad.adWidth != 0;
				
				task.ad.requiredOrientation = response.optString("required_orientation", null);
				task.ad.disableGlobalTouch = response.optBoolean("disable_global_touch", false);
				task.ad.backgroundOverlay = response.optInt("background_overlay", -1);
				task.ad.hideOnOrientationChange = response.optBoolean("hide_on_orientation_change", false);
				task.ad.creativeType = response.optString("creative_type", "no_creative_type");
				
				Logger.log("(FETCH) [" + task.ad.tag + "] Impression ID:"
						+ task.ad.impressionId);
				

				task.ad.clicked = false;
				task.ad.impressionSent = false;

				// refresh_time is given in seconds and stored in milliseconds, so 30 becomes
				// 30000; when the key is absent, the previous value is kept.
				if (!response.isNull("refresh_time")) {
					task.ad.refreshTime = response.getInt("refresh_time") * 1000L;
				}
				task.ad.setState(AdState.LOADED);
				if (task.ad.listener != null) {
					// The default tag is recognised by reference and passed to the listener as
					// null; other tags are passed as they are.
					if (task.ad.tag != AdInstance.DEFAULT_TAG) {
						task.ad.listener.onLoaded(task.ad.tag);						
					} else {
						task.ad.listener.onLoaded(null);
					}
				}
				
			} catch (JSONException e) {
				e.printStackTrace();
				// Resetting a still-loading ad to NONE lets the finally block report the fetch as
				// failed.
				if (task.ad.getState() == AdState.LOADING) {
					task.ad.setState(AdState.NONE);
				}
			}
		} finally { // Hide the progress indicator
			task.ad.hideProgress();
			if (task.ad.getState() == AdState.NONE) {
				task.ad.onFetchFailed();				
			}
		}
	}

	@Override
	public void onFailure(Throwable throwable) {
		throwable.printStackTrace();
		task.ad.setState(AdState.NONE);
		task.ad.hideProgress();
		task.ad.onFetchFailed();
	}
}
