/*
 * Robolectric tests of the ad SDK as the camera app drives it. Starting MainActivity registers the
 * install and loads an interstitial, and opening ViewAndShareActivity shows that interstitial when
 * it is due. Links and touches in its WebView click or close it, and FetchAdCallback applies the
 * reply rules. Tests read SDK activity back from the log through logged and read ad state from the
 * static AdDialog.interstitial, so a second start in the same test sees what the first left
 * behind.
 */
package com.heyzap.sdk.ads;

import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.provider.Settings;
import android.view.MotionEvent;
import android.webkit.WebView;
import com.valrolia.candycamera.MainActivity;
import com.valrolia.candycamera.ViewAndShareActivity;
import java.lang.reflect.Proxy;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;
import org.json.JSONObject;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowLooper;

@RunWith(RobolectricTestRunner.class)
public class AdSdkTest {
  final Application app = RuntimeEnvironment.getApplication();

  @Before
  public void setUp() {
    // A fixed ANDROID_ID before each test gives the SDK the same device id on every run.
    Settings.Secure.putString(app.getContentResolver(), Settings.Secure.ANDROID_ID, "test-device");
  }

  static boolean logged(String text) {
    // A match is any message under the tag that contains text as a substring. ShadowLog.clear
    // limits later checks to what is logged after it.
    for (ShadowLog.LogItem item : ShadowLog.getLogsForTag("Heyzap")) {
      if (item.msg.contains(text)) return true;
    }
    return false;
  }

  void startApp() {
    Robolectric.buildActivity(MainActivity.class).setup();
    // Idling the main looper runs the work the activity posted during setup, such as the SDK start
    // and the ad fetch.
    ShadowLooper.idleMainLooper();
  }

  ViewAndShareActivity viewer() {
    Intent intent = new Intent(app, ViewAndShareActivity.class).putExtra("bitmapFileName", "/none.jpg");
    // setup runs the viewer through create, start and resume, and the looper idle then lets it
    // show the interstitial.
    ViewAndShareActivity viewer = Robolectric.buildActivity(ViewAndShareActivity.class, intent).setup().get();
    ShadowLooper.idleMainLooper();
    return viewer;
  }

  @Test
  public void mainActivityStartsSdkAndRegistersTheInstallOnce() {
    startApp();
    assertTrue(logged("(INSTALL) Package: com.valrolia.candycamera"));
    assertTrue(logged("POST add_initial_packages"));
    assertEquals(AdState.LOADED, AdDialog.interstitial.getState());

    // The log is cleared so the second start is judged only by its own messages. That start must
    // log no registration, so the install record from the first start carries over.
    ShadowLog.clear();
    startApp();
    assertFalse(logged("register_new_game_install"));
    assertFalse(logged("add_initial_packages"));
    assertEquals(AdState.LOADED, AdDialog.interstitial.getState());
  }

  @Test
  public void viewerShowsTheInterstitialOnlyWhenDue() {
    startApp();
    viewer();
    // The interstitial's component is the AdDialog, whose window is the dialog that was just
    // shown.
    AdDialog dialog = (AdDialog) AdDialog.interstitial.component;
    assertSame(dialog.window, ShadowDialog.getLatestDialog());
    assertTrue(dialog.window.isShowing());
    // The ad's HTML must reach the WebView through loadDataWithBaseURL unchanged.
    assertEquals(AdDialog.interstitial.adHtml,
        shadowOf(dialog.adView.webView).getLastLoadDataWithBaseURL().data);
    assertTrue(logged("(IMPRESSION) [default]"));

    // Once dismissed, the next viewer shows no new dialog and leaves the old one hidden, because
    // the ad is not due again yet.
    dialog.window.dismiss();
    viewer();
    assertSame(dialog.window, ShadowDialog.getLatestDialog());
    assertFalse(dialog.window.isShowing());
  }

  @Test
  public void dueAdIsFetchedBehindProgressWhenNoneIsLoaded() {
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    NetworkInfo network = manager.getActiveNetworkInfo();
    // A null active network makes the SDK treat the device as offline. The saved NetworkInfo is
    // put back later for the online half of the test.
    shadowOf(manager).setActiveNetworkInfo(null);
    startApp();
    assertEquals(AdState.NONE, AdDialog.interstitial.getState());

    // Offline, the wait ends with the failed fetch.
    viewer();
    Dialog progress = ShadowDialog.getLatestDialog();
    // After the failed fetch the progress dialog is gone and no component was made.
    assertFalse(progress.isShowing());
    assertNull(AdDialog.interstitial.component);

    // Online, the ad shows once it loads and the progress is gone.
    shadowOf(manager).setActiveNetworkInfo(network);
    // Clearing the "ADS" preferences means the next viewer starts with nothing the SDK stored
    // earlier.
    app.getSharedPreferences("ADS", Context.MODE_PRIVATE).edit().clear().commit();
    viewer();
    AdDialog dialog = (AdDialog) AdDialog.interstitial.component;
    // Three dialogs were shown in all, and the loop below requires the ad window to be the only
    // one still showing.
    assertEquals(3, ShadowDialog.getShownDialogs().size());
    for (Dialog shown : ShadowDialog.getShownDialogs()) {
      assertEquals(shown == dialog.window, shown.isShowing());
    }
  }

  @Test
  public void pageLinksAndTouchesClickOrCloseTheAd() throws Exception {
    startApp();
    ViewAndShareActivity viewer = viewer();
    List<String> links = new ArrayList<>();
    // Collects every href in the ad page, in page order.
    Matcher matcher = Pattern.compile("href=\"([^\"]*)\"").matcher(AdDialog.interstitial.adHtml);
    while (matcher.find()) links.add(matcher.group(1));
    // The first link opens nothing. The second opens the promoted game's store page, the third
    // adds a referrer built from the impression id, and the fourth opens the SDK's own store page.
    String[] expected = {null, "market://details?id=com.example.promotedgame",
        "market://details?id=com.example.promotedgame&referrer=ad_" + AdDialog.interstitial.impressionId,
        "market://details?id=com.heyzap"};
    // Only the first four links are used, so the ad page must have at least four.
    for (int i = 0; i < 4; i++) {
      ShadowLog.clear();
      AdDialog dialog = (AdDialog) AdDialog.interstitial.component;
      WebView web = dialog.adView.webView;
      // Every link is intercepted, and handling it closes the window.
      assertTrue(shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, links.get(i)));
      ShadowLooper.idleMainLooper();
      assertFalse(dialog.window.isShowing());
      // Only the first link closes the ad without logging a click.
      assertEquals(i > 0, logged("(CLICK)"));
      Intent store = shadowOf(app).getNextStartedActivity();
      // The click page's time runs out before the store opens on the promoted game.
      for (int wait = 0; i == 1 && store == null && wait < 50; wait++) {
        Thread.sleep(100);
        store = shadowOf(app).getNextStartedActivity();
      }
      assertEquals(expected[i], store == null ? null : store.getDataString());
      // The ad is shown again so the next round starts with a showing window. The component is
      // read again at the top of the loop in case it was replaced.
      Interstitial.show(viewer);
      ShadowLooper.idleMainLooper();
    }

    // A touch anywhere is a click, unless the ad takes its own touches.
    AdDialog dialog = (AdDialog) AdDialog.interstitial.component;
    ShadowLog.clear();
    // With disableGlobalTouch set, a touch at (5,5) is left to the ad and the window stays open.
    // Cleared, the same touch counts as a click and closes it.
    dialog.ad.disableGlobalTouch = true;
    dialog.adView.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    ShadowLooper.idleMainLooper();
    assertTrue(dialog.window.isShowing());
    dialog.ad.disableGlobalTouch = false;
    dialog.adView.webView.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
    ShadowLooper.idleMainLooper();
    assertFalse(dialog.window.isShowing());
    assertTrue(logged("(CLICK)"));
  }

  @Test
  public void fetchReplyRules() throws Exception {
    List<String> events = new ArrayList<>();
    // The proxy records each listener call as its method name plus its first argument, e.g.
    // "onLoaded menu".
    AdEventListener listener = (AdEventListener) Proxy.newProxyInstance(getClass().getClassLoader(),
        new Class<?>[] {AdEventListener.class}, (proxy, method, args) -> {
          events.add(method.getName() + " " + args[0]);
          return null;
        });
    Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
    AdInstance ad = new AdInstance(activity, AdType.INTERSTITIAL, "menu", listener);
    FetchAdCallback callback = new FetchAdCallback(new FetchAdTask(ad, activity));
    // org.json accepts the unquoted keys and values. fill_parent becomes -1 and refresh_time 30
    // becomes 30000 ms.
    JSONObject reply = new JSONObject("{ad_html: '<p>', ad_strategy: s, promoted_game_package: p,"
        + " impression_id: '1', ad_width: fill_parent, ad_height: 250, refresh_time: 30}");

    ad.setState(AdState.LOADING);
    callback.onSuccess(reply);
    assertEquals(AdState.LOADED, ad.getState());
    assertEquals(-1, ad.adWidth);
    assertTrue(ad.hasSize);
    assertEquals(30000L, ad.refreshTime);
    // Not LOADING: dropped.
    callback.onSuccess(reply.put("impression_id", "2"));
    assertEquals("1", ad.impressionId);
    assertEquals(Arrays.asList("onLoaded menu"), events);

    // Without refresh_time the last one stays; one size alone is no size.
    reply.remove("refresh_time");
    // With ad_height gone only ad_width is left, and a width alone gives hasSize false.
    reply.remove("ad_height");
    ad.setState(AdState.LOADING);
    callback.onSuccess(reply);
    assertEquals(30000L, ad.refreshTime);
    assertFalse(ad.hasSize);
    assertEquals("2", ad.impressionId);

    // No ad_html, or a required key missing: back to NONE, and the listener hears of it.
    events.clear();
    ad.setState(AdState.LOADING);
    // A reply without ad_html fails at once.
    callback.onSuccess(new JSONObject("{impression_id: '3'}"));
    assertEquals(AdState.NONE, ad.getState());
    ad.setState(AdState.LOADING);
    reply.remove("promoted_game_package");
    callback.onSuccess(reply);
    assertEquals(AdState.NONE, ad.getState());
    assertEquals(Arrays.asList("onFailed menu", "onFailed menu"), events);

    // Offline: no request, back to NONE, and the listener hears of it too.
    events.clear();
    ConnectivityManager manager = (ConnectivityManager) app.getSystemService(Context.CONNECTIVITY_SERVICE);
    shadowOf(manager).setActiveNetworkInfo(null);
    // run checks connectivity before sending anything, so offline it fails straight away.
    new FetchAdTask(ad, activity).run();
    assertEquals(AdState.NONE, ad.getState());
    assertEquals(Arrays.asList("onFailed menu"), events);
    // destroy releases the ad made by hand in this test.
    ad.destroy();
  }
}
