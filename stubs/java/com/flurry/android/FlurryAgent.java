package com.flurry.android;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's client, FlurryAgent. The service can't be reached from
 * here, and the client that Maven Central serves (12.13.0) has no onStartSession(Context, String).
 * It keeps the session and writes each event with its parameters to the log (tag "Analytics")
 * instead of sending it.
 */
public class FlurryAgent {
  private static final String TAG = "Analytics";
  /** The API key of the open session, null while none is open. */
  private static String session;

  public static void onStartSession(Context context, String apiKey) {
    session = apiKey;
    Log.i(TAG, "session started by " + context.getClass().getSimpleName() + ", key " + apiKey);
  }

  public static void onEndSession(Context context) {
    session = null;
    Log.i(TAG, "session ended by " + context.getClass().getSimpleName());
  }

  public static void logEvent(String event) {
    logEvent(event, new HashMap<String, String>(), false);
  }

  public static void logEvent(String event, Map<String, String> parameters, boolean timed) {
    Log.i(TAG, "event " + event + " " + parameters + (timed ? " timed" : "")
        + (session == null ? " outside a session" : ""));
  }
}
