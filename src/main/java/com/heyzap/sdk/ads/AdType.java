/*
 * Enumerates the two ad formats: interstitial and banner.
 */
package com.heyzap.sdk.ads;

public enum AdType {
  INTERSTITIAL,
  BANNER
}
