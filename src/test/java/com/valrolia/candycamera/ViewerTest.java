/*
 * Opens the viewer on an 8 x 8 JPEG in the cache directory and presses its four buttons by index:
 * 0 logs in and uploads, 1 shares to Google+, 2 opens the share chooser and 3 goes back.
 * AsyncTasks are routed to a paused executor, so each test decides when background work runs.
 * runBackground() drains it, then idles the main looper so the toasts and dialogs posted by the
 * results appear before the asserts. The login test follows the token check, the login dialog, the
 * token caught from the redirect and stored in preferences, and an upload that ends in the failure
 * toast.
 */
package com.valrolia.candycamera;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.graphics.drawable.BitmapDrawable;
import android.view.WindowManager;
import android.webkit.WebView;
import android.widget.ImageView;
import com.valrolia.candycamera.facebook.FacebookLoginDialog;
import java.io.File;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.util.concurrent.PausedExecutorService;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowWebView;

/** Jobs 14 to 17: the viewer and its buttons (facebook, google+, share, back). */
@RunWith(RobolectricTestRunner.class)
public class ViewerTest {
  /**
   * Holds queued tasks until runAll(); it is installed in the setup method before the activity is
   * built, so tasks started during setup also wait here.
   */
  private final PausedExecutorService background = new PausedExecutorService();
  private String path;
  private ViewAndShareActivity viewer;

  @Before
  public void openViewer() throws Exception {
    // AsyncTasks wait here until the test runs them.
    ShadowPausedAsyncTask.overrideExecutor(background);
    // The path is sent as the "bitmapFileName" extra, the key the viewer reads.
    path = Host.writeJpeg(new File(RuntimeEnvironment.getApplication().getCacheDir(), "shot.jpg"), 8, 8);
    Intent intent = new Intent(RuntimeEnvironment.getApplication(), ViewAndShareActivity.class);
    viewer = Robolectric.buildActivity(ViewAndShareActivity.class,
        intent.putExtra("bitmapFileName", path)).setup().get();
  }

  private void press(int button) {
    // Buttons are indexed in the order Host.buttons returns them; idling runs the work that the
    // click handlers post.
    Host.buttons(Host.content(viewer)).get(button).performClick();
    shadowOf(Looper.getMainLooper()).idle();
  }

  private void runBackground() {
    background.runAll();
    shadowOf(Looper.getMainLooper()).idle();
  }

  @Test
  public void showsThePictureFullScreenAndBackCloses() {
    // The fullscreen bit is tested in the window flags, ignoring the other flags.
    assertTrue((viewer.getWindow().getAttributes().flags & WindowManager.LayoutParams.FLAG_FULLSCREEN) != 0);
    ImageView image = Host.find(Host.content(viewer), ImageView.class).get(0);
    // A width of 8 shows that the drawable was decoded from the file named in the extra.
    assertEquals(8, ((BitmapDrawable) image.getDrawable()).getBitmap().getWidth());
    assertEquals(4, Host.buttons(Host.content(viewer)).size());
    press(3);
    assertTrue(viewer.isFinishing());
  }

  @Test
  public void facebookLogsInAndReportsTheFailedUpload() {
    press(0);
    assertEquals("Sharing picture...", MainActivityTest.toast());
    // The token check cannot reach the server here, so the login dialog opens.
    runBackground();
    Dialog login = null;
    // The login dialog is found by type among all the dialogs shown; the last match wins.
    for (Dialog d : ShadowDialog.getShownDialogs()) {
      if (d instanceof FacebookLoginDialog) login = d;
    }
    WebView web = Host.find(login.getWindow().getDecorView(), WebView.class).get(0);
    ShadowWebView shadowWeb = shadowOf(web);
    String url = shadowWeb.getLastLoadedUrl();
    assertTrue(url, url.startsWith("https://m.facebook.com/dialog/oauth?"));
    assertTrue(url, url.contains("redirect_uri=fbconnect%3A%2F%2Fsuccess"));
    assertTrue(url, url.contains("scope=publish_stream"));

    // The redirect carries the token in its fragment; true means the client took the URL instead
    // of loading it, and the token is then stored.
    assertTrue(shadowWeb.getWebViewClient().shouldOverrideUrlLoading(web,
        "fbconnect://success#access_token=TOKEN1&expires_in=3600"));
    assertEquals("TOKEN1", viewer.getSharedPreferences("facebook", Context.MODE_PRIVATE)
        .getString("accessToken", null));
    // Idling posts the upload start; the next runBackground runs the upload itself.
    shadowOf(Looper.getMainLooper()).idle();
    assertEquals("Uploading picture...", MainActivityTest.toast());
    runBackground();
    assertEquals("Failed to upload picture", MainActivityTest.toast());
  }

  @Test
  public void googlePlusSharesTheIntentOrTellsTheAppIsMissing() {
    press(1);
    // Started for a result and aimed at one package, so no chooser is shown.
    Intent plus = shadowOf(viewer).getNextStartedActivityForResult().intent;
    assertEquals("com.google.android.apps.plus", plus.getPackage());
    assertEquals(Intent.ACTION_SEND, plus.getAction());
    assertEquals("image/jpeg", plus.getType());
    assertEquals("Sweetened with Candy Camera.", plus.getStringExtra(Intent.EXTRA_TEXT));
    // The stream is a file URI built from the absolute path, giving three slashes after "file:".
    assertEquals(Uri.parse("file://" + path), plus.getParcelableExtra(Intent.EXTRA_STREAM));

    // Nothing is installed that takes the intent.
    shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
    press(1);
    assertEquals("You need to install the Google+ app.", MainActivityTest.toast());
  }

  @Test
  public void shareOffersTheSendChooserWithThePicture() {
    press(2);
    // Unlike the Google+ button, this wraps the send intent in a chooser and starts it without
    // asking for a result.
    Intent chooser = shadowOf(viewer).getNextStartedActivity();
    assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
    Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
    assertEquals(Intent.ACTION_SEND, send.getAction());
    assertEquals("image/jpeg", send.getType());
    assertEquals(Uri.parse("file://" + path), send.getParcelableExtra(Intent.EXTRA_STREAM));
  }
}
