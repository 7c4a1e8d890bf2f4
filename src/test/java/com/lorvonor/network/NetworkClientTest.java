/*
 * Runs requests from BaseRequest against a local HTTPS server and checks the Response.Result that
 * each kind of reply turns into, and how NetworkUtil builds the base URL from GlobalConfig. Before
 * each test, startServer brings up the server on a free loopback port and initializes
 * TivicloudController; afterwards, stopServer shuts the server down. The send helper drives one
 * request and blocks on a latch until its callback fires. The server picks its reply from the
 * request path alone, so each case in a test is chosen by the path it asks for.
 */
package com.lorvonor.network;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;

import android.app.Activity;

import app.GlobalConfig;
import app.TivicloudController;

import com.lorvonor.engine.TivicloudRunConfig;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.FileInputStream;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.security.KeyStore;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = android.app.Application.class)
public class NetworkClientTest {
    private HttpsServer server;

    @Before
    public void startServer() throws Exception {
        // The stand-in server's self-signed certificate (names service.sdk.local and the others)
        char[] password = "changeit".toCharArray();
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        // If stub.keystore is unset, FileInputStream is handed null and setup fails before any
        // test body runs.
        try (InputStream in = new FileInputStream(System.getProperty("stub.keystore"))) {
            keyStore.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(keyStore, password);
        SSLContext ssl = SSLContext.getInstance("TLS");
        // Only key managers are given, so the server presents its certificate, while the null
        // trust managers and random source leave the JDK defaults in place.
        ssl.init(keys.getKeyManagers(), null, null);
        // Port 0 lets the system pick a free port, and send reads the real one back through
        // getAddress().
        server = HttpsServer.create(new InetSocketAddress("127.0.0.1", 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(ssl));
        server.createContext("/", exchange -> {
            String path = exchange.getRequestURI().getPath();
            // Any path other than /page and /ok gets the -104 body. /missing gets that body too,
            // but with a 404 status, and the test expects the status to decide: code 5 and no
            // data.
            String body = path.equals("/page") ? "<html>list</html>"
                    : path.equals("/ok") ? "{\"code\":0,\"data\":{\"user_id\":\"1001\"}}"
                    : "{\"code\":-104,\"msg\":\"wrong password\"}";
            // The length sent in the headers is the byte count after UTF-8 encoding, not the
            // character count.
            byte[] bytes = body.getBytes("UTF-8");
            exchange.sendResponseHeaders(path.equals("/missing") ? 404 : 200, bytes.length);
            try (OutputStream out = exchange.getResponseBody()) {
                out.write(bytes);
            }
        });
        server.start();

        Activity activity = Robolectric.buildActivity(Activity.class).setup().get();
        // The controller gets the application first, and only then is initialize called with the
        // run config.
        TivicloudController.init(activity.getApplication());
        TivicloudController.initialize(new TivicloudRunConfig(activity, "1", "key", "1"));
    }

    @After
    public void stopServer() {
        // A zero delay closes the listener at once, so the next test's server starts on its own
        // new port.
        server.stop(0);
    }

    @Test
    public void eachKindOfReplyReachesTheCallbackWithItsCode() throws Exception {
        Response.Result page = send("/page");
        assertEquals(6, page.getCode());
        assertEquals("<html>list</html>", page.getData().getString("data"));

        Response.Result ok = send("/ok");
        assertEquals(0, ok.getCode());
        assertEquals("1001", ok.getData().getString("user_id"));

        Response.Result failed = send("/failed");
        assertEquals(-104, failed.getCode());
        assertEquals("wrong password", failed.getData().getString("msg"));

        Response.Result missing = send("/missing");
        assertEquals(5, missing.getCode());
        assertNull(missing.getData());
    }

    @Test
    public void anEmptyApiAddressKeepsRequestsOnTheServiceHost() {
        GlobalConfig.baseUrl = "sdk.local:8390";
        GlobalConfig.cdnUrl = new String("");   // an empty value as read from a config file
        try {
            // Here baseUrl "sdk.local:8390" comes back with https and the "service." prefix in
            // front, and the empty cdnUrl adds nothing. A fresh String is a different object from
            // the literal "", so the expected host only comes back if the emptiness check looks at
            // the content.
            assertEquals("https://service.sdk.local:8390", NetworkUtil.getBaseUrl());
        } finally {
            // cdnUrl is reset so that later tests in the same JVM see it unset.
            GlobalConfig.cdnUrl = null;
        }
    }

    /**
     * Sends with cancel(), as most of the SDK's callers do.
     */
    private Response.Result send(String path) throws InterruptedException {
        // A one-slot array carries the callback's result out, because the lambda can only capture
        // effectively final locals.
        final Response.Result[] result = new Response.Result[1];
        final CountDownLatch done = new CountDownLatch(1);
        new BaseRequest().setUrl("https://service.sdk.local:" + server.getAddress().getPort() + path)
                .setCallback(r -> {
                    result[0] = r;
                    done.countDown();
                }).cancel();
        // The return value of await is not checked: if no callback arrives within 10 s, null comes
        // back and the caller's assertion fails on it.
        done.await(10, TimeUnit.SECONDS);
        return result[0];
    }
}
