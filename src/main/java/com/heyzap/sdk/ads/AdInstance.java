/*
 * Holds one ad through its whole life: the request fields, the fields of the fetch_ad reply, its
 * state, a main-thread handler and a daemon timer. setState starts the refresh timer and passes
 * every change on to the component. The click methods report the click once and then open the
 * store or the link, either at once or after CLICK_TIMEOUT on the timer. destroy stops the timer,
 * and later fetches and refreshes then do nothing.
 */
package com.heyzap.sdk.ads;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.net.Uri;
import android.os.Handler;
import android.os.Looper;
import android.webkit.WebView;
import android.webkit.WebViewClient;

import com.heyzap.util.Logger;

import java.util.Locale;
import java.util.Timer;
import java.util.TimerTask;
import java.util.concurrent.atomic.AtomicBoolean;

/**
 * One ad: what is asked of fetch_ad, the reply FetchAdCallback stores, and its state. Fetch
 * lifecycle as in AdState: NONE, LOADING during fetch_ad, LOADED; failures return to NONE.
 */
public class AdInstance {
	// Compared by reference, so only this instance reaches listeners as a null tag.
	static final String DEFAULT_TAG = new String("default");

	// How long the click page gets before the store opens on the promoted game.
	static final long CLICK_TIMEOUT = 3000L;

	// The activity that started the SDK; fetches go through it.
	final Context context;
	final String tag;
	final String requestedType;
	final AdEventListener listener;
	// Optional fetch_ad parameters. Nothing in the app sets them, so FetchAdTask leaves them out.
	String creativeId;
	String randomCreativeWithType;
	String position;

	// Set once the ad is replaced. Timer tasks check it, since they may fire afterwards.
	final AtomicBoolean destroyed = new AtomicBoolean(false);
	/**
	 * Tasks posted to this handler run on the main thread, whichever thread posts them.
	 */
	final Handler handler = new Handler(Looper.getMainLooper());
	/**
	 * A daemon timer on its own thread, which runs the refresh task and the click timeouts.
	 */
	final Timer timer = new Timer("ad timer", true);
	TimerTask refreshTask;

	// The fetch_ad reply. The dialog uses the page, the sizes and disable_global_touch; the
	// orientation, overlay and creative type fields are kept but read by nothing here.
	String adHtml;
	String adStrategy;
	String promotedPackage;
	String impressionId;
	String clickUrl;
	int adHeight;
	int adWidth;
	boolean hasSize;
	String requiredOrientation;
	boolean disableGlobalTouch;
	int backgroundOverlay;
	boolean hideOnOrientationChange;
	String creativeType;
	// Milliseconds between refreshes; 0 until a reply gives refresh_time.
	long refreshTime;

	// Set by 200 replies, reset for each new ad.
	boolean clicked;
	boolean impressionSent;

	/**
	 * volatile, so a state set on one thread is seen by getState on another thread, such as the
	 * timer's.
	 */
	private volatile AdState state = AdState.NONE;
	// The dialog waiting for this ad or showing it; null when none is.
	AdComponent component;
	// Shown while a dialog waits for the ad; hideProgress takes it down.
	ProgressDialog progress;

	AdInstance(Context context, AdType type, String tag, AdEventListener listener) {
		this.context = context;
		// For example, INTERSTITIAL becomes "interstitial"; Locale.US keeps the result the same
		// whatever the device's language is.
		this.requestedType = type.name().toLowerCase(Locale.US);
		this.tag = tag;
		this.listener = listener;
	}

	AdState getState() {
		return state;
	}

	void setState(AdState state) {
		this.state = state;
		// A loaded ad is fetched again every refreshTime; each new one restarts the count. A
		// destroyed ad's timer is cancelled, though a reply may still arrive.
		if (state == AdState.LOADED && refreshTime > 0 && !destroyed.get()) {
			// For example, with refreshTime 30000 the first refresh comes 30 s after the load and
			// then every 30 s, until the next LOADED cancels that schedule and starts a new one.
			if (refreshTask != null) {
				refreshTask.cancel();
			}
			refreshTask = new RefreshAdTask(this);
			timer.schedule(refreshTask, refreshTime, refreshTime);
		}
		if (component != null) {
			// The component hears every state, LOADING included, and picks out the ones it reacts
			// to.
			component.onStateChanged(state);
		}
	}

	/**
	 * Posts a fetch_ad request. Without refresh, an ad that is loaded or on its way is kept.
	 */
	void fetchAd(boolean refresh) {
		if (destroyed.get()) {
			return;
		}
		if (refresh || state == AdState.NONE) {
			// The ad's context must be an Activity here, or the cast fails.
			handler.post(new FetchAdTask(this, (Activity) context));
		}
	}

	// A fetch in flight, or a dialog waiting for or showing the ad, isn't interrupted by a refresh.
	boolean isBusy() {
		return state == AdState.LOADING || component != null;
	}

	void hideProgress() {
		if (progress != null) {
			handler.post(new DismissDialogTask(this, progress));
			// The field is cleared at once so a second call posts nothing, while the dismissal
			// itself happens later on the main thread.
			progress = null;
		}
	}

	void onFetchFailed() {
		Logger.log("(FETCH FAILED) [" + tag + "]");
		if (listener != null) {
			listener.onFailed(listenerTag());
		}
	}

	// With disable_global_touch the page takes its own touches instead of the whole ad being a click.
	boolean isInteractive() {
		return disableGlobalTouch;
	}

	/**
	 * The user clicked the ad: the click is reported and the promoted game's store page opens,
	 * after the click page has been visited out of sight when the reply gave one. Every click
	 * here comes from the user, so automatic is always false and changes nothing.
	 */
	void click(Boolean automatic) {
		reportClick();
		// clickUrl must be set by the reply; an empty one skips the hidden page and opens the
		// store straight away.
		if (clickUrl.length() > 0) {
			// A client of its own keeps the page's redirects in the hidden view.
			WebView page = new WebView(context);
			page.setWebViewClient(new WebViewClient());
			handler.post(new LoadUrlTask(this, page, clickUrl));
			// The timeout fires on the timer thread, and openUrl's new-task flag lets it start the
			// store from there.
			timer.schedule(new AdTimeoutTask(this, promotedPackage), CLICK_TIMEOUT);
		} else {
			handleTimeout(context, promotedPackage);
		}
	}

	/**
	 * A click on a link the page names itself: reported like any click, then the link opens
	 * with the page's referrer as its referrer parameter.
	 */
	void clickManualAdUrl(String url, String referrer, Boolean automatic) {
		reportClick();
		AdController.openUrl(context, Uri.parse(url).buildUpon()
				.appendQueryParameter("referrer", referrer).build().toString());
	}

	// The click page has had its time: the store opens on the clicked game.
	void handleTimeout(Context context, String packageName) {
		AdController.openUrl(context, "market://details?id=" + packageName);
	}

	void destroy() {
		destroyed.set(true);
		// A cancelled Timer drops the pending refresh and click timeout and cannot schedule again,
		// which is why setState and fetchAd check destroyed.
		timer.cancel();
	}

	private void reportClick() {
		if (listener != null) {
			listener.onClick(listenerTag());
		}
		// clicked is set by a 200 reply, so each ad's click is registered once.
		if (!clicked) {
			// A null package makes the ClickTask report this ad, while installHeyzap passes the
			// SDK's own package instead.
			handler.post(new ClickTask(this, null));
		}
	}

	String listenerTag() {
		// The check compares references, so a caller that passes its own "default" string still
		// gets it back.
		return tag != DEFAULT_TAG ? tag : null;
	}
}
