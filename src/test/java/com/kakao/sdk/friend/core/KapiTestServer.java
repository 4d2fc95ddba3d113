/*
 * Runs one HTTPS server per JVM on the loopback address and records the path, query and
 * Authorization, KA and Transaction-Id headers of each request. It answers every path with a JSON
 * body and status that tests can set. get() creates the server lazily after resetting OkHttp's
 * platform. The constructor generates an EC key pair with keytool, uses the same PKCS12 file as
 * both the server's key store and the JVM trust store, and publishes the bound port through
 * kakao.kapi.host. Tests fill bodies and codes before calling the SDK, use await() to drive the
 * main looper until their callback fires, then read last() to check what arrived.
 */
package com.kakao.sdk.friend.core;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.security.KeyStore;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.function.BooleanSupplier;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * The kapi host of the picker tests: HTTPS on 127.0.0.1 (the SDK builds https://kapi URLs) with a
 * certificate made here by keytool and trusted through javax.net.ssl.trustStore. kakao.kapi.host
 * points at it. Each path answers a set status and body; requests are recorded.
 */
public final class KapiTestServer {
    /** One recorded request. */
    public static final class Req {
        /**
         * Each header field is null when the request lacked that header, because getFirst returns
         * null for an absent name; query is null when the URI has none.
         */
        public final String path, query, auth, ka, transactionId;

        Req(HttpExchange x) {
            path = x.getRequestURI().getPath();
            query = x.getRequestURI().getQuery();
            auth = x.getRequestHeaders().getFirst("Authorization");
            ka = x.getRequestHeaders().getFirst("KA");
            transactionId = x.getRequestHeaders().getFirst("Transaction-Id");
        }
    }

    /**
     * Built once by get() and shared by every test in the JVM, so bodies and codes left behind by
     * one test stay visible to later ones.
     */
    private static KapiTestServer instance;
    /**
     * Keyed by request path without the query; a path with no entry answers "{}" with status 200.
     * Concurrent maps, because the handler reads them on the server thread while a test writes
     * them.
     */
    public final Map<String, String> bodies = new ConcurrentHashMap<>();
    public final Map<String, Integer> codes = new ConcurrentHashMap<>();
    /**
     * Only ever appended to, so an index taken from size() stays valid while the server adds more
     * entries.
     */
    public final List<Req> requests = new CopyOnWriteArrayList<>();

    /**
     * Synchronized so that callers arriving at the same time cannot build two servers.
     */
    public static synchronized KapiTestServer get() throws Exception {
        // OkHttp keeps the platform it found first in the sandbox (Conscrypt, when an earlier test ran
        // with it on): plain JSSE is the one that trusts the test certificate
        okhttp3.internal.platform.Platform.Companion.resetForTests(new okhttp3.internal.platform.Platform());
        // The platform reset above runs on every call, but the server and its system properties
        // are set up only the first time.
        if (instance == null) instance = new KapiTestServer();
        return instance;
    }

    private KapiTestServer() throws Exception {
        File ks = File.createTempFile("kapi", ".p12");
        // Only the unique name is kept: the empty file is removed so keytool creates the key store
        // itself rather than trying to read an empty file as one.
        assertTrue(ks.delete());
        ks.deleteOnExit();
        char[] pass = "kapipass".toCharArray();
        Process keytool = new ProcessBuilder(System.getProperty("java.home") + "/bin/keytool", "-genkeypair",
                "-keystore", ks.getPath(), "-storetype", "PKCS12", "-storepass", "kapipass", "-alias", "kapi",
                "-keyalg", "EC", "-groupname", "secp256r1", "-dname", "CN=127.0.0.1", "-ext", "san=ip:127.0.0.1",
                "-validity", "2").inheritIO().start();
        // A nonzero exit means no key store was written, so the run stops here instead of starting
        // a server without a certificate.
        assertEquals(0, keytool.waitFor());
        // These properties make the default JSSE trust manager trust the generated certificate;
        // they only affect a default SSL context built after this point.
        System.setProperty("javax.net.ssl.trustStore", ks.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "kapipass");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (FileInputStream in = new FileInputStream(ks)) {
            store.load(in, pass);
        }
        // The SunJSSE provider is named explicitly so that the server does not pick up another
        // installed provider.
        KeyManagerFactory kmf = KeyManagerFactory.getInstance("SunX509", "SunJSSE");
        kmf.init(store, pass);
        SSLContext tls = SSLContext.getInstance("TLS", "SunJSSE");
        // Null trust managers and random source take the defaults, and the server requests no
        // client certificate.
        tls.init(kmf.getKeyManagers(), null, null);
        // Port 0 lets the system choose a free port, which is read back when kakao.kapi.host is
        // set.
        HttpsServer server = HttpsServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), 0), 0);
        server.setHttpsConfigurator(new HttpsConfigurator(tls));
        server.createContext("/", x -> {
            // Recorded before the response is sent, so once a callback has fired its request is
            // already in the list.
            requests.add(new Req(x));
            String path = x.getRequestURI().getPath();
            // Looked up by path alone, so requests that differ only in their query share one body
            // and status.
            byte[] body = bodies.getOrDefault(path, "{}").getBytes(StandardCharsets.UTF_8);
            x.getResponseHeaders().add("Content-Type", "application/json");
            // The exact length is sent up front; closing the body stream then completes the
            // exchange.
            x.sendResponseHeaders(codes.getOrDefault(path, 200), body.length);
            try (OutputStream out = x.getResponseBody()) {
                out.write(body);
            }
        });
        server.start();
        System.setProperty("kakao.kapi.host", "127.0.0.1:" + server.getAddress().getPort());
    }

    /**
     * Scans from the newest request backward and returns the latest whose path matches exactly,
     * ignoring the query; returns null when none match.
     */
    public Req last(String path) {
        for (int i = requests.size() - 1; i >= 0; i--) {
            if (requests.get(i).path.equals(path)) return requests.get(i);
        }
        return null;
    }

    /** Idles the main looper with real sleeps until the condition holds (10 s at most). */
    public static void await(BooleanSupplier done) throws InterruptedException {
        // Each round runs the main-looper tasks queued so far, then sleeps 25 ms so network
        // threads can progress; 400 rounds of 25 ms give the ceiling.
        for (int i = 0; i < 400 && !done.getAsBoolean(); i++) {
            shadowOf(Looper.getMainLooper()).idle();
            Thread.sleep(25);
        }
        // Checked once more after the loop, so a condition met during the final sleep still
        // passes.
        assertTrue("timed out", done.getAsBoolean());
    }
}
