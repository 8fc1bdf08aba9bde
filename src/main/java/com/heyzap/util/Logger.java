/*
 * Joins its parts with single spaces into one debug-level log line under a fixed tag, so log("a",
 * 1) writes "a 1".
 */
package com.heyzap.util;

import android.util.Log;

public class Logger {
	static final String TAG = "Heyzap";

	/**
	 * Writes its parts to the debug log, separated by spaces.
	 */
	public static void log(Object... parts) {
		StringBuilder message = new StringBuilder();
		for (Object part : parts) {
			if (message.length() > 0) {
				message.append(' ');
			}
			// A null part is written as "null", and a Throwable as its toString, without a stack
			// trace.
			message.append(part);
		}
		Log.d(TAG, message.toString());
	}
}
