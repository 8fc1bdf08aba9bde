package com.valrolia.candycamera.facebook;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Bundle;
import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

@RunWith(RobolectricTestRunner.class)
public class HttpUtilTest {
  private HttpServer server;
  private String base;
  private volatile HttpExchange received;
  private volatile String body;

  @Before
  public void startServer() throws Exception {
    server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
    // /ok answers 200, /bad answers 400 with a Graph-style error body.
    server.createContext("/", x -> {
      received = x;
      body = new String(x.getRequestBody().readAllBytes(), StandardCharsets.ISO_8859_1);
      byte[] reply = (x.getRequestURI().getPath().equals("/ok")
          ? "{\"data\":[]}" : "{\"error\":{\"code\":190}}").getBytes();
      x.sendResponseHeaders(x.getRequestURI().getPath().equals("/ok") ? 200 : 400, reply.length);
      x.getResponseBody().write(reply);
      x.close();
    });
    server.start();
    base = "http://127.0.0.1:" + server.getAddress().getPort();
  }

  @After
  public void stopServer() {
    server.stop(0);
  }

  @Test
  public void getSendsParamsInQuery() throws Exception {
    Bundle params = new Bundle();
    params.putString("access_token", "a b&c");
    assertEquals("{\"data\":[]}", HttpUtil.openRequest(base + "/ok", "GET", params, null));
    assertEquals("GET", received.getRequestMethod());
    assertEquals("access_token=a+b%26c", received.getRequestURI().getRawQuery());
  }

  @Test
  public void postSendsMultipartAndReturnsErrorBody() throws Exception {
    Bundle params = new Bundle();
    params.putString("message", "Sweetened");
    Bundle data = new Bundle();
    data.putByteArray("candy-7.jpg", new byte[] {(byte) 0xFF, (byte) 0xD8, 0, 13, 10, 'x'});
    String resp = HttpUtil.openRequest(base + "/bad", "POST", params, data);

    assertEquals("{\"error\":{\"code\":190}}", resp);
    assertEquals("POST", received.getRequestMethod());
    String type = received.getRequestHeaders().getFirst("Content-Type");
    assertTrue(type, type.startsWith("multipart/form-data; boundary="));
    String boundary = "--" + type.substring(type.indexOf('=') + 1);
    assertTrue(body, body.startsWith(boundary + "\r\n"));
    assertTrue(body, body.endsWith(boundary + "--\r\n"));
    assertTrue(body, body.contains("name=\"message\"\r\n\r\nSweetened\r\n" + boundary));
    assertTrue(body, body.contains("name=\"candy-7.jpg\"; filename=\"candy-7.jpg\""));
    assertTrue(body, body.contains("\r\n\r\n\u00ff\u00d8\u0000\r\nx\r\n" + boundary));
  }

  @Test
  public void parsesSuccessAndErrorRedirects() {
    Bundle ok = HttpUtil.parseUrlParams(
        "fbconnect://success#access_token=AB%2Bc&expires_in=5183999");
    assertEquals("AB+c", ok.getString("access_token"));
    assertEquals("5183999", ok.getString("expires_in"));
    assertNull(ok.getString("error"));

    Bundle denied = HttpUtil.parseUrlParams(
        "fbconnect://success?error=access_denied&error_reason=user_denied#_=_");
    assertEquals("access_denied", denied.getString("error"));
    assertEquals("user_denied", denied.getString("error_reason"));
  }
}
