/*
 * Uploads one image file with a caption to the Graph API photos endpoint on a background thread,
 * using the token saved by FacebookSession. On success it posts UploadSuccessRunnable to the UI
 * thread. An error response or any URL, I/O or JSON exception instead goes to
 * FacebookShare.onUploadFailed.
 */
package com.valrolia.candycamera.facebook;

import android.os.AsyncTask;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;
import java.util.Random;

import com.valrolia.candycamera.util.CameraUtils;

import org.json.JSONException;
import org.json.JSONObject;

class PhotoUploadTask extends AsyncTask {
  final FacebookShare share;
  private final String message;
  private final String imagePath;

  PhotoUploadTask(FacebookShare share, String message, String imagePath) {
    this.share = share;
    this.message = message;
    this.imagePath = imagePath;
  }

  @Override
  protected Object doInBackground(Object... params) {
    final Bundle parameters = new Bundle();
    parameters.putString("format", "json");
    // If no token was ever saved, this loads the empty string.
    FacebookSession session = new FacebookSession(share.activity, "", "");
    session.load();
    parameters.putString("access_token", session.getAccessToken());
    parameters.putString("message", message);

    // The image's Bundle key is "candy" plus a random int, e.g. -731 gives "candy-731.jpg"; a
    // negative value keeps its minus sign.
    final Random rng = new Random(System.currentTimeMillis());
    Bundle data = new Bundle();
    data.putByteArray(
        "candy" + rng.nextInt() + ".jpg",
        CameraUtils.readFile(share.activity, imagePath));

    try {
      String resp = HttpUtil.openRequest(
          "https://graph.facebook.com/me/photos", "POST", parameters, data);
      JSONObject resultObject = new JSONObject(resp);
      // A non-null error field counts as failure even when other fields are present.
      if (!resultObject.isNull("error")) {
        share.onUploadFailed();
      } else {
        share.activity.runOnUiThread(new UploadSuccessRunnable(this));
      }
    } catch (MalformedURLException e) {
      share.onUploadFailed();
    } catch (IOException e) {
      share.onUploadFailed();
    } catch (JSONException e) {
      share.onUploadFailed();
    }
    return null;
  }
}
