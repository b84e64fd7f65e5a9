/*
 * Runs HttpRequest against a local com.sun.net.httpserver server. One handler records each request
 * in arrived and picks the status and body by path. /text sends non-ASCII text with a UTF-8
 * charset, and adds Content-Encoding identity when the query is "identity". execute turns the
 * asynchronous listener callback into a "success:body" or "failure:code" string for the
 * assertions.
 */
package com.kepler.jd.sdk.http;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.net.ConnectivityManager;

import com.kepler.jd.login.KeplerApiManager;
import com.kepler.jd.sdk.auth.AuthPreferences;
import com.sun.net.httpserver.HttpServer;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.net.InetSocketAddress;
import java.util.Collections;
import java.util.Map;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

@RunWith(RobolectricTestRunner.class)
public class HttpRequestTest {

    private HttpServer server;
    private String base;
    /** what the last request brought: method, cookie, header, body */
    private volatile String arrived;

    @Before
    public void startSdkAndServer() throws Exception {
        Context app = RuntimeEnvironment.getApplication();
        // Marks the upgrade as just checked, so init asks no server during these tests.
        AuthPreferences.getInstance().putLong(app, "timeforStaticRes", System.currentTimeMillis());
        KeplerApiManager.init(app);

        // Port 0 lets the system pick a free port; base is built from the port actually bound.
        server = HttpServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.createContext("/", exchange -> {
            // arrived is volatile because the server's thread writes it and the test thread reads
            // it. A GET has an empty body, hence the trailing | in "GET|null|null|".
            arrived = exchange.getRequestMethod() + "|" + exchange.getRequestHeaders().getFirst("Cookie") + "|"
                    + exchange.getRequestHeaders().getFirst("X-Shop") + "|"
                    + new String(new HttpClient(null).readAll(exchange.getRequestBody()), "UTF-8");
            // Status by path: /ok and /text give 200, /created gives 201 and anything else gives
            // 404.
            int status = exchange.getRequestURI().getPath().matches("/ok|/text") ? 200
                    : exchange.getRequestURI().getPath().equals("/created") ? 201 : 404;
            byte[] body = "hello".getBytes("UTF-8");
            if (exchange.getRequestURI().getPath().equals("/text")) {
                exchange.getResponseHeaders().add("Content-Type", "text/plain; charset=UTF-8");
                if ("identity".equals(exchange.getRequestURI().getQuery())) {
                    exchange.getResponseHeaders().add("Content-Encoding", "identity");
                }
                // Non-ASCII text as UTF-8 bytes, which decode correctly only when the client uses
                // the Content-Type charset.
                body = "\u4f60\u597d".getBytes("UTF-8");
            }
            // The length passed here must match the body bytes written next.
            exchange.sendResponseHeaders(status, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        server.start();
        base = "http://127.0.0.1:" + server.getAddress().getPort();
    }

    @After
    public void stopServer() {
        server.stop(0);
    }

    /** Runs the request and answers "success:body" or "failure:code". */
    private static String execute(RequestOptions options) throws Exception {
        // A one-element array lets the anonymous listener hand its result back; the latch makes
        // the caller wait for whichever callback comes.
        final String[] result = new String[1];
        final CountDownLatch done = new CountDownLatch(1);
        new HttpRequest(options, "test", new ResponseListener() {
            @Override
            public void onSuccess(HttpResponse response) {
                result[0] = "success:" + response.getBody();
                done.countDown();
            }

            @Override
            public void onFailure(int statusCode, String errMsg) {
                result[0] = "failure:" + statusCode;
                done.countDown();
            }
        }).execute();
        // Fails the test when no callback arrives within 10 seconds, instead of hanging.
        assertTrue(done.await(10, TimeUnit.SECONDS));
        return result[0];
    }

    private static RequestOptions post(final String url) {
        return new RequestOptions() {
            public String getUrl() {
                return url;
            }

            public String getCookie() {
                return "pin=tester";
            }

            public Map<String, String> getHeaders() {
                return Collections.singletonMap("X-Shop", "42");
            }

            public String getMethod() {
                // Lower-case "post" is the value that sends the body; it reaches the server as
                // POST.
                return "post";
            }

            public byte[] getBody() {
                return "a=1&b=2".getBytes();
            }
        };
    }

    @Test
    public void getAndPostSucceedWithTheirBody() throws Exception {
        assertEquals("success:hello", execute(new ApiRequest(base + "/ok")));
        // ApiRequest's null method, cookie and body arrive as a GET with no Cookie header and an
        // empty body.
        assertEquals("GET|null|null|", arrived);

        assertEquals("success:hello", execute(post(base + "/ok")));
        // The cookie, the extra header and the body all arrive as given.
        assertEquals("POST|pin=tester|42|a=1&b=2", arrived);
    }

    @Test
    public void bodyIsDecodedByTheCharsetOfItsContentType() throws Exception {
        assertEquals("success:\u4f60\u597d", execute(new ApiRequest(base + "/text")));
        // The identity Content-Encoding must not change how the body is decoded.
        assertEquals("success:\u4f60\u597d", execute(new ApiRequest(base + "/text?identity")));
    }

    @Test
    public void onlyStatus200Succeeds() throws Exception {
        // Any status other than 200 fails. 201 is passed through as it is, while the 404 arrives
        // as -1002.
        assertEquals("failure:201", execute(new ApiRequest(base + "/created")));
        assertEquals("failure:-1002", execute(new ApiRequest(base + "/missing")));
    }

    @Test
    public void noNetworkFailsWithoutAsking() throws Exception {
        ConnectivityManager cm = (ConnectivityManager) RuntimeEnvironment.getApplication()
                .getSystemService(Context.CONNECTIVITY_SERVICE);
        // With no active network info, the request must fail before connecting.
        shadowOf(cm).setActiveNetworkInfo(null);

        assertEquals("failure:-1100", execute(new ApiRequest(base + "/ok")));
        // arrived is still null, so nothing reached the server.
        assertEquals(null, arrived);
    }
}
