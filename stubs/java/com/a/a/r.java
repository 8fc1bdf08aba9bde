package com.a.a;

import android.content.Context;
import android.util.Log;

import java.util.HashMap;
import java.util.Map;

/**
 * Stand-in for the analytics service's client (com.a.a.r), which no registry serves. It keeps the
 * session and writes each event with its parameters to the log (tag "Analytics") instead of
 * sending it.
 */
public class r {
  private static final String TAG = "Analytics";
  /** The API key of the open session, null while none is open. */
  private static String session;

  public static void a(Context context, String apiKey) {
    session = apiKey;
    Log.i(TAG, "session started by " + context.getClass().getSimpleName() + ", key " + apiKey);
  }

  public static void a(Context context) {
    session = null;
    Log.i(TAG, "session ended by " + context.getClass().getSimpleName());
  }

  public static void a(String event) {
    a(event, new HashMap<String, String>(), false);
  }

  public static void a(String event, Map<String, String> parameters, boolean timed) {
    Log.i(TAG, "event " + event + " " + parameters + (timed ? " timed" : "")
        + (session == null ? " outside a session" : ""));
  }
}
