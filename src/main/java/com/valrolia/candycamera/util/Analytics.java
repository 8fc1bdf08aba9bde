/*
 * Static wrapper over FlurryAgent that sends events only while the shared enabled flag is set. Any
 * Flurry exception during event logging becomes a debug log. updateEnabledState clears the flag
 * when the device id matches an entry in a fixed list, so it must run before logging or session
 * start to affect them.
 */
package com.valrolia.candycamera.util;

import android.content.Context;

import com.flurry.android.FlurryAgent;

import java.util.HashMap;
import java.util.Map;

public class Analytics {
  private static boolean enabled = true;

  public static void logEvent(String name, String... args) {
    logEventInternal(name, false, args);
  }

  private static void logEventInternal(String name, boolean timed, String... args) {
    try {
      if (isEnabled()) {
        Map<String, String> pairs = new HashMap<String, String>();
        // The varargs are read as key/value pairs, e.g. ("mode","night","size","large") gives
        // {mode=night, size=large}. An odd count throws on args[i+1], and the catch below turns
        // that into a debug log with no event sent.
        for (int i = 0; i < args.length; i += 2) {
          String key = args[i];
          String value = args[i + 1];
          pairs.put(key, value);
        }
        FlurryAgent.logEvent(name, pairs, timed);
      }
    } catch (Exception ex) {
      CameraUtils.logDebug("Failed to use flurry");
    }
  }

  public static void logTimedEvent(String name, String... args) {
    logEventInternal(name, true, args);
  }

  public static void logSimpleEvent(String name) {
    try {
      if (isEnabled()) {
        FlurryAgent.logEvent(name);
      }
    } catch (Exception ex) {
      CameraUtils.logDebug("Failed to use flurry");
    }
  }

  public static void startSession(Context context) {
    if (isEnabled()) {
      FlurryAgent.onStartSession(context, "YOUR_FLURRY_API_KEY");
    }
  }

  public static void endSession(Context context) {
    if (isEnabled()) {
      FlurryAgent.onEndSession(context);
    }
  }

  public static boolean isEnabled() {
    return enabled;
  }

  public static void updateEnabledState(Context context) {
    String id = CameraUtils.getDeviceId(context);
    String [] ignore = {
        "EA3221EFC87E6ED6A8A790D2702ED559",
        "8CC95C2ADE3838A663010B87653B4895",
        "2196B59F1D6242FA62058790220CCFE3"
    };

    boolean contains = false;
    // The match is exact string equality; a null id matches nothing and leaves logging enabled.
    for (String check : ignore) {
      if (check.equals(id)) {
        contains = true;
        break;
      }
    }

    enabled = !contains;
  }
}
