/*
 * Holds a Facebook access token and its expiry string, and stores them in the private "facebook"
 * SharedPreferences. isTokenValid checks the token against the Graph API. Callers either construct
 * it with empty values and call load() before use, or construct it with fresh values and call
 * save().
 */
package com.valrolia.candycamera.facebook;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;

import java.io.IOException;
import java.net.MalformedURLException;

import org.json.JSONException;
import org.json.JSONObject;

public class FacebookSession {
  private Context context;
  private String expireTime;
  private String accessToken;

  protected FacebookSession(Context context, String expireTime, String accessToken) {
    this.context = context;
    this.expireTime = expireTime;
    this.accessToken = accessToken;
  }
  
  public String getAccessToken() {
    return accessToken;
  }

  public void save() {
    SharedPreferences.Editor editor = context.getSharedPreferences("facebook", Context.MODE_PRIVATE).edit();
    editor.putString("accessToken", accessToken);
    editor.putString("expireTime", expireTime);
    // commit() writes synchronously, so a load() on another instance right afterward sees both
    // values.
    editor.commit();
  }

  public void load() {
    SharedPreferences prefs = context.getSharedPreferences("facebook", Context.MODE_PRIVATE); 
    // Missing keys read back as empty strings, never null.
    accessToken = prefs.getString("accessToken", "");
    expireTime = prefs.getString("expireTime", "");
  }

  public boolean isTokenValid() {
    boolean valid = false;

    Bundle params = new Bundle();
    params.putString("format", "json");
    params.putString("access_token", getAccessToken());

    try {
      String resp = HttpUtil.openRequest("https://graph.facebook.com/me/feed", "GET", params, null);
      JSONObject obj = new JSONObject(resp);
      // The token counts as valid only when the response has no error field and does have a data
      // field. A URL, I/O or JSON exception is caught and leaves valid false. SessionCheckTask
      // calls this from its background thread.
      if (obj.isNull("error") && ! obj.isNull("data")) {
        valid = true;
      }
    } catch (MalformedURLException e) {
    } catch (IOException e) {
    } catch (JSONException e) {
    }

    return valid;
  }
}
