/*
 * Base class that ties a piece of an ad to its AdInstance; the onStateChanged hook does nothing
 * unless a subclass overrides it.
 */
package com.heyzap.sdk.ads;

public abstract class AdComponent {
  final AdInstance ad;

  public AdComponent(AdInstance ad) {
    this.ad = ad;
  }

  public void onStateChanged(final AdState state) {

  }
}
