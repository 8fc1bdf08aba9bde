/*
 * Small blocking HTTP helpers built on HttpURLConnection and android.net.Uri. encodeParameters
 * builds the query string that openRequest appends for a GET. For any other method, openRequest
 * writes the same bundle as multipart fields, followed by the byte-array file parts.
 * parseUrlParams goes the other way and reads the key=value pairs of a redirect URL into a Bundle.
 * Nothing is kept between calls, and each request opens and disconnects its own connection.
 */
package com.valrolia.candycamera.facebook;

import android.net.Uri;
import android.os.Bundle;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.net.URLDecoder;
import java.net.URLEncoder;

/**
 * The few HTTP pieces the login dialog, the token check and the photo upload need.
 */
class HttpUtil {
  /**
   * URL-encoded key=value pairs joined by '&', e.g. {scope=publish_stream, display=touch} gives
   * "scope=publish_stream&display=touch".
   */
  static String encodeParameters(Bundle parameters) {
    StringBuilder sb = new StringBuilder();
    for (String key : parameters.keySet()) {
      // The '&' goes only before the second and later pairs. An empty bundle gives "", so a GET
      // with no params ends in a bare "?".
      if (sb.length() > 0) {
        sb.append('&');
      }
      // The one-argument encode is UTF-8 on Android, and the Charset one needs API 33.
      sb.append(URLEncoder.encode(key)).append('=')
          .append(URLEncoder.encode(parameters.getString(key)));
    }
    return sb.toString();
  }

  /**
   * The parameters of a redirect. The token arrives in the fragment and an error in the query,
   * so both are read into one bundle.
   */
  static Bundle parseUrlParams(String url) {
    Bundle values = new Bundle();
    Uri uri = Uri.parse(url);
    String[] parts = {uri.getEncodedQuery(), uri.getEncodedFragment()};
    for (String part : parts) {
      if (part == null) {
        continue;
      }
      for (String pair : part.split("&")) {
        // The limit of 2 keeps later '=' signs in the value, so "a=b=c" gives key "a" and value
        // "b=c". A bare "flag" with no '=' gives one element and is dropped.
        String[] keyValue = pair.split("=", 2);
        if (keyValue.length == 2) {
          // The fragment is read after the query, so a key that appears in both ends up with the
          // fragment's value.
          values.putString(URLDecoder.decode(keyValue[0]), URLDecoder.decode(keyValue[1]));
        }
      }
    }
    return values;
  }

  /**
   * Blocking. GET sends the params in the query. POST sends a multipart form with the params as
   * fields and each byte array in data as a file part named by its key. The body comes back also
   * for an error status, since the Graph replies carry their "error" as JSON.
   */
  static String openRequest(String url, String method, Bundle params, Bundle data)
      throws MalformedURLException, IOException {
    // For GET, data is never read. For any other method both params and data are iterated, so both
    // must be non-null.
    if ("GET".equals(method)) {
      url = url + "?" + encodeParameters(params);
    }
    String boundary = "FormBoundary7d93a2f1c05e8b46";
    HttpURLConnection conn = (HttpURLConnection) new URL(url).openConnection();
    try {
      // Any method other than GET, for example "DELETE", goes out as POST.
      if (!"GET".equals(method)) {
        conn.setRequestMethod("POST");
        conn.setDoOutput(true);
        conn.setRequestProperty("Content-Type", "multipart/form-data; boundary=" + boundary);
        OutputStream os = conn.getOutputStream();
        for (String key : params.keySet()) {
          // Each part's headers end with an empty CRLF line, and the field text follows as UTF-8.
          os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key
              + "\"\r\n\r\n" + params.getString(key) + "\r\n").getBytes("UTF-8"));
        }
        for (String key : data.keySet()) {
          os.write(("--" + boundary + "\r\nContent-Disposition: form-data; name=\"" + key
              + "\"; filename=\"" + key + "\"\r\nContent-Type: application/octet-stream\r\n\r\n")
              .getBytes("UTF-8"));
          // The bytes go out as they are, between the part's headers and its closing CRLF.
          os.write(data.getByteArray(key));
          os.write("\r\n".getBytes("UTF-8"));
        }
        // The boundary followed by "--" marks the last part and ends the form.
        os.write(("--" + boundary + "--\r\n").getBytes("UTF-8"));
        os.close();
      }

      // An error status has its body on the error stream, or none at all.
      InputStream in =
          conn.getResponseCode() >= 400 ? conn.getErrorStream() : conn.getInputStream();
      ByteArrayOutputStream body = new ByteArrayOutputStream();
      if (in != null) {
        byte[] buffer = new byte[8192];
        // Copies the stream in 8 KB chunks until read returns -1, so a body of any length is kept
        // whole.
        for (int n; (n = in.read(buffer)) != -1;) {
          body.write(buffer, 0, n);
        }
        in.close();
      }
      return body.toString("UTF-8");
    } finally {
      // Runs whether the reply was read or an IOException was thrown, so the connection is always
      // released.
      conn.disconnect();
    }
  }
}
