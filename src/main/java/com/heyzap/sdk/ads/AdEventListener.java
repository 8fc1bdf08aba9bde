package com.heyzap.sdk.ads;

/**
 * Event listener that receives updates whenever the state of a displayed/banner ad changes.
 */
public interface AdEventListener {
	
	/**
	 * Called when an ad is successfully loaded from the network, but not necessarily
	 * immediately displayed.
	 * 
	 * @param tag An optional tag (null if no tag was provided).
	 */
	public void onLoaded(String tag);
	
	/**
	 * Called when an ad impression is about to be sent.
	 * 
	 * @param tag An optional tag (null if no tag was provided).
	 */
	public void onImpression(String tag);
	
	/**
	 * @param tag An optional tag (null if no tag was provided).
	 */
	public void onClick(String tag);
	
	/**
	 * @param tag An optional tag (null if no tag was provided).
	 */
	public void onClose(String tag);
	
	/**
	 * @param tag An optional tag (null if no tag was provided).
	 */
	public void onFailed(String tag);
	
	/**
	 * @param tag An optional tag (null if no tag was provided).
	 */
	public void onHide(String tag);
}
