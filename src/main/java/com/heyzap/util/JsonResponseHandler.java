/*
 * Base class for JSON reply callbacks: subclasses must implement onSuccess, and failures only go
 * to the log unless onFailure is overridden.
 */
package com.heyzap.util;

import org.json.JSONObject;

/**
 * Receives an APIClient reply on the main thread: the parsed JSON, or the failure.
 */
public abstract class JsonResponseHandler {
	public abstract void onSuccess(JSONObject response);

	// Callbacks that only read successful replies leave failures to the log.
	public void onFailure(Throwable throwable) {
		Logger.log("Request failed:", throwable);
	}
}
