// Stand-in of the NetEase Cloud Music service for running the mod here: starts its servers.
package standin.netease;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

/**
 * Stand-in of the NetEase Cloud Music service on loopback, answering the calls the mod makes from
 * the data directory (system property {@code standin.neteaseDir}, default "stubs/netease"):
 * <ul>
 *   <li>HTTPS on 127.0.0.1:443 for music.163.com, interface.music.163.com and *.music.126.net
 *       (API, EAPI, QR login, covers, audio);</li>
 *   <li>HTTP on 127.0.0.1:80 for *.music.126.net (the audio CDN);</li>
 *   <li>a forwarding HTTP proxy on 127.0.0.1:7897 (CONNECT and absolute-URI requests).</li>
 * </ul>
 * The mod's JVM reaches it by its usual host names through {@code -Djdk.net.hosts.file=stubs/hosts}
 * and trusts it through {@code -Djavax.net.ssl.trustStore=stubs/netease/truststore.p12}
 * ({@code -Djavax.net.ssl.trustStorePassword=changeit}). Ports 80 and 443 need root.
 */
public final class NetEaseStandIn {
    public static final int HTTPS_PORT = 443;
    public static final int HTTP_PORT = 80;
    public static final int PROXY_PORT = 7897;

    private record Running(HttpsServer https, HttpServer http, ForwardProxy proxy, ExecutorService pool) {
    }

    private static Running running;
    private static volatile boolean verbose;

    private NetEaseStandIn() {
    }

    /**
     * Starts the stand-in's servers once per JVM; later calls do nothing. Throws
     * IllegalStateException when the data cannot be read or a port cannot be bound.
     */
    public static synchronized void start() {
        if (running != null) return;
        Path dir = dataDir();
        HttpsServer https = null;
        HttpServer http = null;
        ForwardProxy proxy = null;
        ExecutorService pool = Executors.newCachedThreadPool(runnable -> {
            Thread thread = new Thread(runnable, "netease-standin");
            thread.setDaemon(true);
            return thread;
        });
        try {
            Catalog catalog = Catalog.load(dir);
            MusicApi api = new MusicApi(catalog);
            Cdn cdn = new Cdn(catalog);
            InetAddress loopback = InetAddress.getByAddress("localhost", new byte[] {127, 0, 0, 1});
            https = HttpsServer.create(new InetSocketAddress(loopback, HTTPS_PORT), 50);
            https.setHttpsConfigurator(new HttpsConfigurator(sslContext(dir)));
            https.createContext("/", exchange -> route(exchange, api, cdn));
            https.setExecutor(pool);
            http = HttpServer.create(new InetSocketAddress(loopback, HTTP_PORT), 50);
            // Over plain HTTP only the CDN answers, as the mod never calls the API that way.
            http.createContext("/", exchange -> route(exchange, null, cdn));
            http.setExecutor(pool);
            proxy = new ForwardProxy(loopback, PROXY_PORT, pool);
            HttpsServer startHttps = https;
            HttpServer startHttp = http;
            ForwardProxy startProxy = proxy;
            // Started from a daemon thread, the servers' own threads are daemons and never hold the
            // JVM open.
            Thread starter = new Thread(() -> {
                startHttps.start();
                startHttp.start();
                startProxy.start();
            }, "netease-standin-start");
            starter.setDaemon(true);
            starter.start();
            starter.join();
            running = new Running(https, http, proxy, pool);
        } catch (Exception failure) {
            if (https != null) https.stop(0);
            if (http != null) http.stop(0);
            if (proxy != null) proxy.stop();
            pool.shutdownNow();
            if (failure instanceof InterruptedException) Thread.currentThread().interrupt();
            throw new IllegalStateException("NetEase stand-in cannot start (data " + dir + ", ports "
                    + HTTPS_PORT + "/" + HTTP_PORT + "/" + PROXY_PORT + "): " + failure, failure);
        }
    }

    /** Stops the servers and frees the ports; start() may run again afterwards. */
    public static synchronized void stop() {
        if (running == null) return;
        running.proxy().stop();
        running.https().stop(0);
        running.http().stop(0);
        running.pool().shutdownNow();
        running = null;
    }

    public static synchronized boolean running() {
        return running != null;
    }

    /** The data directory: system property standin.neteaseDir, else "stubs/netease". */
    public static Path dataDir() {
        return Path.of(System.getProperty("standin.neteaseDir", "stubs/netease")).toAbsolutePath().normalize();
    }

    /** Makes every QR login key made so far unknown (800), as when they expire. */
    public static void expireQrKeys() {
        QrLogin.expireAll();
    }

    /** The requests the proxy stand-in forwarded, oldest first ("CONNECT host:443", "GET http://…"). */
    public static List<String> proxyLog() {
        return ForwardProxy.log();
    }

    /** Forgets QR login keys and the proxy log, for a test that starts afresh. */
    public static void reset() {
        QrLogin.expireAll();
        ForwardProxy.clearLog();
    }

    /** Prints each request when set (main sets it). */
    public static void setVerbose(boolean value) {
        verbose = value;
    }

    static void log(HttpExchange exchange, int status) {
        if (!verbose) return;
        System.out.println("[netease] " + exchange.getRequestMethod() + " " + Http.host(exchange)
                + exchange.getRequestURI() + " -> " + status
                + (ForwardProxy.cameThrough(exchange) ? " (via proxy)" : ""));
    }

    private static void route(HttpExchange exchange, MusicApi api, Cdn cdn) throws IOException {
        String host = Http.host(exchange);
        try {
            if (api != null && (host.equals("music.163.com") || host.equals("interface.music.163.com"))) {
                api.handle(exchange);
            } else if (host.equals("music.126.net") || host.endsWith(".music.126.net")) {
                cdn.handle(exchange);
            } else {
                Http.html(exchange, 404, "404", "unknown host " + host + " (stand-in)");
            }
        } catch (IOException | RuntimeException failure) {
            System.err.println("[netease] " + exchange.getRequestURI() + " failed: " + failure);
            failure.printStackTrace();
            try {
                Http.html(exchange, 500, "500", "stand-in error");
            } catch (IOException | RuntimeException ignored) {
                exchange.close();
            }
        }
    }

    private static SSLContext sslContext(Path dir) throws Exception {
        char[] password = "changeit".toCharArray();
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = Files.newInputStream(dir.resolve("keystore.p12"))) {
            store.load(in, password);
        }
        KeyManagerFactory keys = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keys.init(store, password);
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keys.getKeyManagers(), null, null);
        return context;
    }

    /**
     * Runs the stand-in alone, printing each request, until the process is ended. Try it with
     * curl --cacert stubs/netease/cert.pem --resolve music.163.com:443:127.0.0.1 'https://music.163.com/…'
     * or from a JVM started with the hosts file and trust store flags above.
     */
    public static void main(String[] args) throws InterruptedException {
        setVerbose(true);
        start();
        System.out.println("NetEase stand-in: data " + dataDir() + "; https 127.0.0.1:" + HTTPS_PORT
                + ", http 127.0.0.1:" + HTTP_PORT + ", proxy 127.0.0.1:" + PROXY_PORT);
        Thread.currentThread().join();
    }
}
