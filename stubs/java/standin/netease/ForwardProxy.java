// Stand-in of the NetEase Cloud Music service for running the mod here: the player's own HTTP
// proxy (the one the mod's audio proxy settings point at by default), on loopback.
package standin.netease;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.UnknownHostException;
import java.nio.charset.StandardCharsets;
import java.security.SecureRandom;
import java.util.HexFormat;
import java.util.List;
import java.util.Locale;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.ExecutorService;

/**
 * A plain forwarding proxy: CONNECT tunnels (java.net.http.HttpClient's https through a proxy)
 * and absolute-URI requests (HttpURLConnection's http through a proxy). Target names resolve the
 * JVM's usual way (the stand-in hosts file), and only loopback targets are reached. What it
 * forwards is marked, so the CDN can tell it came through here: a GET carries MARK_HEADER with
 * this JVM's secret token, and a tunnel's outgoing port is remembered while it is open.
 */
final class ForwardProxy {
    static final String MARK_HEADER = "X-Standin-Proxy";
    private static final String TOKEN;
    private static final Set<Integer> TUNNEL_PORTS = ConcurrentHashMap.newKeySet();
    private static final List<String> LOG = new CopyOnWriteArrayList<>();

    static {
        byte[] token = new byte[16];
        new SecureRandom().nextBytes(token);
        TOKEN = HexFormat.of().formatHex(token);
    }

    private final ServerSocket server;
    private final ExecutorService pool;

    ForwardProxy(InetAddress address, int port, ExecutorService pool) throws IOException {
        this.pool = pool;
        server = new ServerSocket();
        server.setReuseAddress(true);
        server.bind(new InetSocketAddress(address, port), 50);
    }

    void start() {
        pool.execute(() -> {
            while (!server.isClosed()) {
                try {
                    Socket client = server.accept();
                    pool.execute(() -> serve(client));
                } catch (IOException closed) {
                    return;
                }
            }
        });
    }

    void stop() {
        try {
            server.close();
        } catch (IOException ignored) {
        }
    }

    /** True when the request reached the stand-in through this proxy. */
    static boolean cameThrough(HttpExchange exchange) {
        if (TOKEN.equals(exchange.getRequestHeaders().getFirst(MARK_HEADER))) return true;
        InetSocketAddress remote = exchange.getRemoteAddress();
        return remote.getAddress().isLoopbackAddress() && TUNNEL_PORTS.contains(remote.getPort());
    }

    /** What the proxy forwarded so far, one line each ("CONNECT host:port", "GET http://…"). */
    static List<String> log() {
        return List.copyOf(LOG);
    }

    static void clearLog() {
        LOG.clear();
    }

    private void serve(Socket client) {
        Socket upstream = null;
        try (client) {
            InputStream in = client.getInputStream();
            OutputStream out = client.getOutputStream();
            String head = readHead(in);
            if (head == null) return;
            String[] lines = head.split("\r\n");
            String[] request = lines[0].split(" ");
            if (request.length != 3) {
                reply(out, "400 Bad Request");
                return;
            }
            String method = request[0];
            if ("CONNECT".equals(method)) {
                int colon = request[1].lastIndexOf(':');
                if (colon < 0) {
                    reply(out, "400 Bad Request");
                    return;
                }
                upstream = open(request[1].substring(0, colon), Integer.parseInt(request[1].substring(colon + 1)));
                if (upstream == null) {
                    reply(out, "502 Bad Gateway");
                    return;
                }
                LOG.add("CONNECT " + request[1]);
                int port = upstream.getLocalPort();
                TUNNEL_PORTS.add(port);
                try {
                    out.write("HTTP/1.1 200 Connection Established\r\n\r\n".getBytes(StandardCharsets.ISO_8859_1));
                    out.flush();
                    pipe(in, upstream.getOutputStream(), upstream.getInputStream(), out, client, upstream);
                } finally {
                    TUNNEL_PORTS.remove(port);
                }
                return;
            }
            if (!request[1].startsWith("http://")) {
                reply(out, "400 Bad Request");
                return;
            }
            URI target = URI.create(request[1]);
            upstream = open(target.getHost(), target.getPort() < 0 ? 80 : target.getPort());
            if (upstream == null) {
                reply(out, "502 Bad Gateway");
                return;
            }
            LOG.add(method + " " + request[1]);
            String path = (target.getRawPath() == null || target.getRawPath().isEmpty() ? "/" : target.getRawPath())
                    + (target.getRawQuery() == null ? "" : "?" + target.getRawQuery());
            StringBuilder forwarded = new StringBuilder(method + " " + path + " " + request[2] + "\r\n");
            long bodyLength = 0;
            boolean hasHost = false;
            for (int i = 1; i < lines.length; i++) {
                String name = lines[i].substring(0, Math.max(0, lines[i].indexOf(':'))).trim().toLowerCase(Locale.ROOT);
                if (name.startsWith("proxy-") || name.equals("connection") || name.equals("keep-alive")
                        || name.equals(MARK_HEADER.toLowerCase(Locale.ROOT))) continue;
                if (name.equals("content-length")) bodyLength = Long.parseLong(lines[i].substring(15).trim());
                hasHost |= name.equals("host");
                forwarded.append(lines[i]).append("\r\n");
            }
            if (!hasHost) forwarded.append("Host: ").append(target.getRawAuthority()).append("\r\n");
            forwarded.append("Connection: close\r\n").append(MARK_HEADER).append(": ").append(TOKEN).append("\r\n\r\n");
            OutputStream upOut = upstream.getOutputStream();
            upOut.write(forwarded.toString().getBytes(StandardCharsets.ISO_8859_1));
            copy(in, upOut, bodyLength);
            upOut.flush();
            // One request per connection: the reply says so, then the body runs to the end.
            InputStream upIn = upstream.getInputStream();
            String reply = readHead(upIn);
            if (reply == null) {
                reply(out, "502 Bad Gateway");
                return;
            }
            StringBuilder back = new StringBuilder();
            for (String line : reply.split("\r\n")) {
                String lower = line.toLowerCase(Locale.ROOT);
                if (lower.startsWith("connection:") || lower.startsWith("keep-alive:")) continue;
                back.append(line).append("\r\n");
            }
            back.append("Connection: close\r\n\r\n");
            out.write(back.toString().getBytes(StandardCharsets.ISO_8859_1));
            upIn.transferTo(out);
            out.flush();
        } catch (IOException | RuntimeException failed) {
            // The client sees the connection drop, as with a real proxy.
        } finally {
            close(upstream);
        }
    }

    /** Connects to a loopback target, or gives null for a name that is unknown or not on this machine. */
    private static Socket open(String host, int port) throws IOException {
        InetAddress address;
        try {
            address = InetAddress.getByName(host);
        } catch (UnknownHostException unknown) {
            return null;
        }
        if (!address.isLoopbackAddress()) return null;
        return new Socket(address, port);
    }

    /** Copies both ways until either side ends, then closes both. */
    private void pipe(InputStream clientIn, OutputStream upOut, InputStream upIn, OutputStream clientOut,
                      Socket client, Socket upstream) {
        pool.execute(() -> {
            try {
                clientIn.transferTo(upOut);
            } catch (IOException ignored) {
            } finally {
                close(client);
                close(upstream);
            }
        });
        try {
            upIn.transferTo(clientOut);
        } catch (IOException ignored) {
        } finally {
            close(client);
            close(upstream);
        }
    }

    /** Reads up to the blank line that ends a request or reply head, one byte at a time. */
    private static String readHead(InputStream in) throws IOException {
        ByteArrayOutputStream head = new ByteArrayOutputStream();
        int matched = 0;
        while (head.size() < 64 * 1024) {
            int next = in.read();
            if (next < 0) return null;
            head.write(next);
            matched = (next == "\r\n\r\n".charAt(matched)) ? matched + 1 : (next == '\r' ? 1 : 0);
            if (matched == 4) {
                String text = head.toString(StandardCharsets.ISO_8859_1);
                return text.substring(0, text.length() - 4);
            }
        }
        return null;
    }

    private static void copy(InputStream in, OutputStream out, long length) throws IOException {
        byte[] buffer = new byte[8192];
        while (length > 0) {
            int read = in.read(buffer, 0, (int) Math.min(buffer.length, length));
            if (read < 0) return;
            out.write(buffer, 0, read);
            length -= read;
        }
    }

    private static void reply(OutputStream out, String status) throws IOException {
        out.write(("HTTP/1.1 " + status + "\r\nContent-Length: 0\r\nConnection: close\r\n\r\n")
                .getBytes(StandardCharsets.ISO_8859_1));
        out.flush();
    }

    private static void close(Socket socket) {
        if (socket == null) return;
        try {
            socket.close();
        } catch (IOException ignored) {
        }
    }
}
