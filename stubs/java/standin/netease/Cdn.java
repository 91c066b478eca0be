// Stand-in of the NetEase Cloud Music service for running the mod here: the *.music.126.net audio
// CDN and cover image hosts.
package standin.netease;

import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.net.URI;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Serves the songs' MP3 files at their CDN addresses and the cover images at their picUrl paths.
 * A song marked blocked answers 403 unless the request came through the proxy stand-in.
 */
final class Cdn {
    private static final Pattern RANGE = Pattern.compile("bytes=(\\d+)-(\\d*)");

    private final Catalog catalog;
    private final String audioPrefix;

    Cdn(Catalog catalog) {
        this.catalog = catalog;
        this.audioPrefix = URI.create(catalog.cdnBase).getPath() + "/";
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        // Any query (such as the cover's ?param=128y128) is ignored.
        Path cover = catalog.coverFiles.get(path);
        if (cover != null) {
            String name = cover.getFileName().toString();
            Http.send(exchange, 200, name.endsWith(".png") ? "image/png" : "image/jpeg", Files.readAllBytes(cover));
            return;
        }
        Catalog.Song song = null;
        if (path.startsWith(audioPrefix) && path.endsWith(".mp3")) {
            String id = path.substring(audioPrefix.length(), path.length() - 4);
            if (id.matches("[1-9][0-9]{0,18}")) song = catalog.songs.get(Long.parseLong(id));
        }
        if (song == null) {
            Http.html(exchange, 404, "404 Not Found", "no such object (stand-in CDN)");
            return;
        }
        if (song.blocked() && !ForwardProxy.cameThrough(exchange)) {
            Http.html(exchange, 403, "403 Forbidden", "access denied from this network (stand-in CDN)");
            return;
        }
        audio(exchange, Files.readAllBytes(catalog.dir.resolve(song.mp3())));
    }

    /** The whole file, or one "bytes=a-b" range of it; "bytes=0-" gets a plain 200. */
    private static void audio(HttpExchange exchange, byte[] data) throws IOException {
        exchange.getResponseHeaders().set("Accept-Ranges", "bytes");
        String range = exchange.getRequestHeaders().getFirst("Range");
        Matcher matcher = range == null ? null : RANGE.matcher(range.trim());
        if (matcher == null || !matcher.matches()) {
            Http.send(exchange, 200, "audio/mpeg", data);
            return;
        }
        long start = Long.parseLong(matcher.group(1));
        long last = data.length - 1;
        long end = matcher.group(2).isEmpty() ? last : Math.min(Long.parseLong(matcher.group(2)), last);
        if (start == 0 && end == data.length - 1) {
            Http.send(exchange, 200, "audio/mpeg", data);
        } else if (start >= data.length || start > end) {
            exchange.getResponseHeaders().set("Content-Range", "bytes */" + data.length);
            Http.send(exchange, 416, null, new byte[0]);
        } else {
            exchange.getResponseHeaders().set("Content-Range", "bytes " + start + "-" + end + "/" + data.length);
            Http.send(exchange, 206, "audio/mpeg", Arrays.copyOfRange(data, (int) start, (int) end + 1));
        }
    }
}
