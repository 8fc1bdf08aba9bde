package com.heyzap.util;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.heyzap.http.RequestParameters;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.IOException;
import java.util.UUID;

/**
 * Stand-in for the ad network's HTTP API, which can't be had here; it contacts no host. Each
 * request is answered as the network would, from its own parameters: fetch_ad with an ad whose
 * page holds the close and click links, the register_* requests with their status, and
 * add_initial_packages with nothing. Replies reach the handler on the main thread, after post
 * returns.
 */
public class APIClient {
	static final String HOST = "https://ads.adserver.example/";
	static final String PROMOTED_PACKAGE = "com.example.promotedgame";

	public static void post(Context context, String url, RequestParameters params) {
		post(context, url, params, null);
	}

	public static void post(Context context, String url, RequestParameters params,
			JsonResponseHandler handler) {
		String path = url.substring(url.lastIndexOf('/') + 1);
		Logger.log("POST", path);
		if (handler == null || path.equals("add_initial_packages")) {
			return;
		}
		JSONObject reply = null;
		Throwable failure = null;
		try {
			if (path.equals("fetch_ad")) {
				reply = ad(params);
			} else if (path.equals("register_impression") || path.equals("register_click")) {
				reply = status(params.get("impression_id") != null);
			} else if (path.equals("register_new_game_install")) {
				reply = status(params.get("for_game_package") != null);
			} else {
				failure = new IOException("404 Not Found: " + url);
			}
		} catch (JSONException e) {
			failure = e;
		}
		new Handler(Looper.getMainLooper()).post(new Reply(handler, reply, failure));
	}

	// Requests without the id they register are refused.
	static JSONObject status(boolean complete) throws JSONException {
		return new JSONObject().put("status", complete ? 200 : 400);
	}

	static JSONObject ad(RequestParameters params) throws JSONException {
		String impressionId = UUID.randomUUID().toString();
		String links = HOST + "ad/" + impressionId + "/Heyzap.";
		String page = "<html><body style=\"margin:0;background:#000;color:#fff\">"
				+ "<a href=\"" + links + "close\">Close</a>"
				+ "<a href=\"" + links + "clickAd\"><h1>Play a new game</h1></a>"
				+ "<a href=\"" + links + "clickManualAdUrl=market://details?id=" + PROMOTED_PACKAGE
				+ ":::ad_" + impressionId + "\">Get it</a>"
				+ "<a href=\"" + links + "installHeyzap\">More games</a>"
				+ "</body></html>";
		return new JSONObject()
				.put("ad_html", page)
				.put("ad_strategy", "interstitial_default")
				.put("promoted_game_package", PROMOTED_PACKAGE)
				.put("impression_id", impressionId)
				.put("click_url", HOST + "click/" + impressionId)
				.put("creative_type", params.get("creative_type"))
				.put("required_orientation", params.get("orientation"))
				.put("ad_width", "fill_parent")
				.put("ad_height", "fill_parent")
				.put("refresh_time", 300);
	}

	static class Reply implements Runnable {
		final JsonResponseHandler handler;
		final JSONObject reply;
		final Throwable failure;

		Reply(JsonResponseHandler handler, JSONObject reply, Throwable failure) {
			this.handler = handler;
			this.reply = reply;
			this.failure = failure;
		}

		@Override
		public void run() {
			if (failure != null) {
				handler.onFailure(failure);
			} else {
				handler.onSuccess(reply);
			}
		}
	}
}
