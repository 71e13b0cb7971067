package com.zenrilor.host;

import android.content.Context;

import androidx.test.core.app.ApplicationProvider;

import com.zenrilor.messages.improved.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.net.SocketAddress;
import java.net.URI;
import java.security.KeyStore;
import java.util.List;
import java.util.Locale;
import java.util.Map;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManagerFactory;

import server.BackendServer;

/**
 * The app's server stand-in (stubs/server) for the host and the tests: started on the port of
 * the app's base-URL resource (R.string.domain, http://localhost:8086), with the hosts the code
 * names routed to it through JVM settings: a ProxySelector sends the *.example hosts (file hosts,
 * blog feed, second-number API) to its port, which answers proxy-style requests and ends TLS for
 * the https ones; the trust store settings accept its certificate. The system property places.url
 * points the Places stand-in at it.
 */
public final class Backend {

    private static BackendServer server;
    private static ProxySelector previous;

    private Backend() {
    }

    /** Starts the server on the port of the app's base-URL resource. */
    public static synchronized BackendServer start() throws IOException {
        return start(appPort());
    }

    /**
     * Starts it on this port (0: a free one). On another port than the resource's, requests to
     * the resource's localhost port are routed to it as well, but only for clients that follow
     * the JVM's ProxySelector (HttpURLConnection, Glide, OkHttp); loopj and Apache clients go to
     * the resource's port itself.
     */
    public static synchronized BackendServer start(int port) throws IOException {
        stop();
        server = BackendServer.start(port);
        route(appPort());
        System.setProperty("places.url", "http://localhost:" + appPort() + "/maps/api/place/");
        return server;
    }

    public static synchronized void stop() {
        if (server != null) server.stop();
        server = null;
        if (previous != null) ProxySelector.setDefault(previous);
        previous = null;
    }

    public static synchronized BackendServer server() {
        return server;
    }

    /** The pushes the server queued for the app's push token, which the app keeps as "fcm_token". */
    public static List<Map<String, String>> takePushes(Context context) {
        String token = context.getSharedPreferences("crushh-data-messaging-pref", Context.MODE_PRIVATE).getString("fcm_token", "");
        return BackendServer.takePushes(token);
    }

    private static int appPort() {
        Context app = ApplicationProvider.getApplicationContext();
        return URI.create(app.getString(R.string.domain)).getPort();
    }

    private static void route(int appPort) {
        previous = ProxySelector.getDefault();
        ProxySelector fallback = previous;
        ProxySelector.setDefault(new ProxySelector() {
            @Override
            public List<Proxy> select(URI uri) {
                BackendServer s = server;
                String host = uri.getHost() == null ? "" : uri.getHost().toLowerCase(Locale.ROOT);
                boolean local = (host.equals("localhost") || host.equals("127.0.0.1")) && uri.getPort() == appPort;
                if (s != null && (host.endsWith(".example") || local && s.port() != appPort)) {
                    return List.of(new Proxy(Proxy.Type.HTTP, new InetSocketAddress(InetAddress.getLoopbackAddress(), s.port())));
                }
                return fallback != null ? fallback.select(uri) : List.of(Proxy.NO_PROXY);
            }

            @Override
            public void connectFailed(URI uri, SocketAddress address, IOException e) {
            }
        });
        File keystore = BackendServer.keystore();
        if (keystore == null) return;
        System.setProperty("javax.net.ssl.trustStore", keystore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", "backend");
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        try (InputStream in = new FileInputStream(keystore)) {
            KeyStore store = KeyStore.getInstance("PKCS12");
            store.load(in, "backend".toCharArray());
            TrustManagerFactory tmf = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            tmf.init(store);
            SSLContext ssl = SSLContext.getInstance("TLS");
            ssl.init(null, tmf.getTrustManagers(), null);
            HttpsURLConnection.setDefaultSSLSocketFactory(ssl.getSocketFactory());
        } catch (Exception e) {
            System.out.println("[host] https hosts not trusted: " + e);
        }
    }
}
