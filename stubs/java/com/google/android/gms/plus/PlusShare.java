package com.google.android.gms.plus;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;

/**
 * Stand-in for Google Play services' PlusShare, which no registry here serves as a plain jar.
 * Its Builder makes the share intent for the Google+ app; where the app is missing, starting the
 * intent throws ActivityNotFoundException.
 */
public class PlusShare {
  public static class Builder {
    private final Intent intent = new Intent(Intent.ACTION_SEND);

    public Builder(Activity activity) {
      intent.setPackage("com.google.android.apps.plus");
    }

    public Builder setType(String type) {
      intent.setType(type);
      return this;
    }

    public Builder setText(CharSequence text) {
      intent.putExtra(Intent.EXTRA_TEXT, text);
      return this;
    }

    public Builder setStream(Uri stream) {
      intent.putExtra(Intent.EXTRA_STREAM, stream);
      return this;
    }

    public Intent getIntent() {
      return intent;
    }
  }
}
