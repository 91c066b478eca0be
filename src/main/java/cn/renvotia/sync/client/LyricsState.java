/*
 * Fetches timed lyrics for a song over HTTP on a background thread and parses the original and
 * translated LRC text into one time-sorted list. It then answers which previous, current and next
 * line belong to a playback time. load clears the shown lyrics first, then either serves a cached
 * list or starts a fetch whose result is published only if the same song is still loading. The
 * shown list is replaced as a whole immutable list through a volatile field, so window reads it
 * without locking.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.CloudMusicSync;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.net.URI;
import java.net.URLEncoder;
import java.net.http.HttpClient;
import java.net.http.HttpRequest;
import java.net.http.HttpResponse;
import java.nio.charset.StandardCharsets;
import java.time.Duration;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

final class LyricsState {
    /**
     * Matches tags like [1:02], [01:02.5] or [001:02:500]: one to three minute digits, one or two
     * second digits, and an optional fraction after a dot or colon.
     */
    private static final Pattern TIME = Pattern.compile("\\[(\\d{1,3}):(\\d{1,2})(?:[.:](\\d{1,3}))?]");
    /**
     * Parsed lyrics by song id. Once 128 entries are held, the whole map is emptied before the
     * next insert.
     */
    private static final Map<String, List<Line>> CACHE = new ConcurrentHashMap<>();
    private static volatile String loadingSongId = "";
    private static volatile List<Line> lines = List.of();

    private LyricsState() {
    }

    static void load(String songId) {
        // Clearing first means old lyrics vanish at once, even when the new id is rejected or its
        // fetch is still pending.
        clear();
        // Only a positive decimal id of at most 19 digits is accepted; anything else leaves no
        // lyrics.
        if (songId == null || !songId.matches("[1-9][0-9]{0,18}")) return;
        loadingSongId = songId;
        List<Line> cached = CACHE.get(songId);
        if (cached != null) {
            lines = cached;
            return;
        }
        // supplyAsync without an executor runs fetch on the common fork-join pool, and the
        // completion handler runs after it finishes.
        CompletableFuture.supplyAsync(() -> fetch(songId)).whenComplete((loaded, error) -> {
            // Check and write hold the class lock, as clear does, so a song switched meanwhile
            // never gets this one's lyrics.
            synchronized (LyricsState.class) {
                // Ignore results for a song that is no longer the one being loaded
                if (!songId.equals(loadingSongId)) return;
                if (error != null) {
                    CloudMusicSync.LOGGER.warn("读取网易云歌词失败：{}", songId, error);
                    lines = List.of();
                } else {
                    if (CACHE.size() >= 128) CACHE.clear();
                    CACHE.put(songId, loaded);
                    lines = loaded;
                }
            }
        });
    }

    static synchronized void clear() {
        loadingSongId = "";
        lines = List.of();
    }

    static Window window(long elapsedMillis) {
        // The volatile field is read once, so a concurrent swap cannot mix two songs' lines in one
        // window.
        List<Line> snapshot = lines;
        if (snapshot.isEmpty()) return null;
        int current = -1;
        // Finds the last line whose time is at or before elapsedMillis, which depends on parse
        // having sorted the list. For times 0, 5000 and 9000 at 6000 ms, current is 1, previous is
        // the 0 ms line and next is the 9000 ms line.
        for (int i = 0; i < snapshot.size(); i++) {
            if (snapshot.get(i).timeMillis() > elapsedMillis) break;
            current = i;
        }
        // Before the first timestamp, a note symbol stands in for the current line and the first
        // lyric is shown as next.
        if (current < 0) return new Window("", "♪", snapshot.get(0).text());
        String previous = current > 0 ? snapshot.get(current - 1).text() : "";
        String next = current + 1 < snapshot.size() ? snapshot.get(current + 1).text() : "";
        return new Window(previous, snapshot.get(current).text(), next);
    }

    private static List<Line> fetch(String songId) {
        try {
            // The id is already limited to digits, so encoding leaves it unchanged.
            URI uri = URI.create("https://music.163.com/api/song/lyric?id="
                    + URLEncoder.encode(songId, StandardCharsets.UTF_8) + "&lv=-1&kv=-1&tv=-1");
            HttpRequest.Builder request = HttpRequest.newBuilder(uri)
                    .timeout(Duration.ofSeconds(15))
                    .header("User-Agent", "Mozilla/5.0 CloudMusicSync/1.0")
                    .header("Referer", "https://music.163.com/");
            String cookie = CloudMusicAuth.localCookieHeader();
            // The local cookie header is attached only when it is non-blank.
            if (!cookie.isBlank()) request.header("Cookie", cookie);
            HttpClient.Builder client = HttpClient.newBuilder()
                    .connectTimeout(Duration.ofSeconds(10))
                    .followRedirects(HttpClient.Redirect.NORMAL);
            if (AudioProxySettings.enabled()) client.proxy(AudioProxySettings.proxySelector());
            HttpResponse<String> response = client.build().send(request.GET().build(), HttpResponse.BodyHandlers.ofString());
            // Any non-200 status, like any other failure here, surfaces as the error in load's
            // completion handler.
            if (response.statusCode() != 200) throw new IllegalStateException("HTTP " + response.statusCode());
            JsonObject root = JsonParser.parseString(response.body()).getAsJsonObject();
            // A missing, non-object or null lyric field becomes "", which parses to an empty map.
            String original = lyric(root, "lrc");
            String translated = lyric(root, "tlyric");
            return parse(original, translated);
        } catch (Exception exception) {
            throw new IllegalStateException("网易云歌词请求失败", exception);
        }
    }

    private static String lyric(JsonObject root, String name) {
        JsonObject object = root.has(name) && root.get(name).isJsonObject() ? root.getAsJsonObject(name) : null;
        return object != null && object.has("lyric") && !object.get("lyric").isJsonNull()
                ? object.get("lyric").getAsString() : "";
    }

    /**
     * Translations are joined to original lines by exact timestamp, as "original / translation"
     * when the two differ. Blank original lines are dropped, along with any translation at those
     * times. Sorting is needed because the map follows row order, which is not chronological when
     * one row carries several tags.
     */
    private static List<Line> parse(String original, String translated) {
        Map<Long, String> main = parseLrc(original);
        Map<Long, String> translation = parseLrc(translated);
        List<Line> parsed = new ArrayList<>();
        for (Map.Entry<Long, String> entry : main.entrySet()) {
            String text = clean(entry.getValue());
            if (text.isBlank()) continue;
            String translatedText = clean(translation.getOrDefault(entry.getKey(), ""));
            if (!translatedText.isBlank() && !translatedText.equals(text)) text = text + " / " + translatedText;
            parsed.add(new Line(entry.getKey(), text));
        }
        parsed.sort(Comparator.comparingLong(Line::timeMillis));
        return List.copyOf(parsed);
    }

    /**
     * A row with several tags, such as [00:10.00][01:20.00]chorus, yields one entry per time with
     * the same text. Rows without a tag are skipped, and a later row with a repeated time
     * overwrites the earlier one.
     */
    private static Map<Long, String> parseLrc(String lrc) {
        Map<Long, String> result = new LinkedHashMap<>();
        if (lrc == null || lrc.isBlank()) return result;
        for (String row : lrc.split("\\R")) {
            Matcher matcher = TIME.matcher(row);
            int lastEnd = -1;
            List<Long> times = new ArrayList<>();
            while (matcher.find()) {
                long minutes = Long.parseLong(matcher.group(1));
                long seconds = Long.parseLong(matcher.group(2));
                String fraction = matcher.group(3);
                // Fraction may be tenths, hundredths or milliseconds
                long millis = fraction == null ? 0 : switch (fraction.length()) {
                    case 1 -> Long.parseLong(fraction) * 100;
                    case 2 -> Long.parseLong(fraction) * 10;
                    default -> Long.parseLong(fraction.substring(0, 3));
                };
                // [01:02.50] gives (60 + 2) × 1000 + 500 = 62500 ms.
                times.add((minutes * 60 + seconds) * 1000 + millis);
                lastEnd = matcher.end();
            }
            if (lastEnd < 0) continue;
            // Text is whatever follows the last tag on the row.
            String text = row.substring(lastEnd).trim();
            for (long time : times) result.put(time, text);
        }
        return result;
    }

    private static String clean(String text) {
        if (text == null) return "";
        // Control characters and the § formatting sign become spaces, runs of whitespace collapse
        // to one space, and the result is cut to 240 characters.
        String clean = text.replaceAll("[\\p{Cntrl}§]", " ").replaceAll("\\s+", " ").trim();
        return clean.length() <= 240 ? clean : clean.substring(0, 240);
    }

    record Window(String previous, String current, String next) {
    }

    private record Line(long timeMillis, String text) {
    }
}
