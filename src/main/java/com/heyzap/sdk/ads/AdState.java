/*
 * Lifecycle of an ad fetch: no ad (idle or failed), request in flight, or loaded.
 */
package com.heyzap.sdk.ads;

public enum AdState {
  NONE,
  LOADING,
  LOADED
}
