// Stand-in of the NetEase Cloud Music service for running the mod here: music.163.com and
// interface.music.163.com.
package standin.netease;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonNull;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.sun.net.httpserver.HttpExchange;

import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.HexFormat;
import java.util.List;
import java.util.Map;

import javax.crypto.Cipher;
import javax.crypto.spec.SecretKeySpec;

/** The API calls the mod makes, answered from the catalog. */
final class MusicApi {
    /** The EAPI protocol's AES key and the separator of its plain text. */
    private static final byte[] EAPI_KEY = "e84fkxdk3iabkkn0".getBytes(StandardCharsets.UTF_8);
    private static final String EAPI_SEPARATOR = "-36cd479b6b5-";
    private static final SecureRandom RANDOM = new SecureRandom();

    private final Catalog catalog;

    MusicApi(Catalog catalog) {
        this.catalog = catalog;
    }

    void handle(HttpExchange exchange) throws IOException {
        String path = exchange.getRequestURI().getPath();
        Map<String, String> query = Http.query(exchange);
        switch (path) {
            case "/api/search/get/web" -> search(exchange, query);
            case "/api/song/lyric" -> lyric(exchange, query);
            case "/api/nuser/account/get" -> account(exchange);
            case "/api/user/playlist" -> userPlaylists(exchange, query);
            case "/api/v6/playlist/detail" -> playlistDetail(exchange, query);
            case "/api/song/detail", "/api/song/detail/" -> songDetail(exchange, query);
            case "/eapi/song/enhance/player/url/v1" -> playerUrl(exchange);
            case "/song/media/outer/url" -> outerUrl(exchange, query);
            case "/api/login/qrcode/unikey" -> qrKey(exchange);
            case "/api/login/qrcode/client/login" -> qrPoll(exchange, query);
            case "/login" -> phoneOpensQr(exchange, query);
            default -> Http.html(exchange, 404, "404", "页面不存在 (stand-in)");
        }
    }

    /**
     * Any type parameter is ignored, so a search here always returns songs, whereas the service
     * uses type to choose among songs, albums, artists and playlists.
     */
    private void search(HttpExchange exchange, Map<String, String> query) throws IOException {
        String word = query.getOrDefault("s", "").trim();
        if (word.isEmpty()) {
            Http.json(exchange, 200, error(400, "missing s"));
            return;
        }
        List<Catalog.Song> found = catalog.search(word);
        int offset = clamp(number(query.get("offset"), 0), 0, found.size());
        int limit = clamp(number(query.get("limit"), 30), 0, 100);
        JsonArray songs = new JsonArray();
        for (Catalog.Song song : found.subList(offset, Math.min(found.size(), offset + limit))) {
            songs.add(Catalog.songJson(song));
        }
        JsonObject result = new JsonObject();
        result.add("songs", songs);
        result.addProperty("songCount", found.size());
        result.addProperty("hasMore", offset + limit < found.size());
        JsonObject root = ok();
        root.add("result", result);
        Http.json(exchange, 200, root);
    }

    private void lyric(HttpExchange exchange, Map<String, String> query) throws IOException {
        Catalog.Song song = catalog.songs.get(id(query.get("id")));
        if (song == null) {
            Http.json(exchange, 200, error(404, "song not found"));
            return;
        }
        JsonObject root = ok();
        root.add("lrc", lyricJson(song.lrc()));
        root.add("tlyric", lyricJson(song.tlyric()));
        Http.json(exchange, 200, root);
    }

    private static JsonObject lyricJson(String text) {
        JsonObject object = new JsonObject();
        object.addProperty("version", 1);
        object.addProperty("lyric", text);
        return object;
    }

    private void account(HttpExchange exchange) throws IOException {
        Catalog.Account account = catalog.accountByMusicU(Http.cookie(exchange, "MUSIC_U"));
        JsonObject root = ok();
        if (account == null) {
            root.add("account", JsonNull.INSTANCE);
            root.add("profile", JsonNull.INSTANCE);
        } else {
            JsonObject info = new JsonObject();
            info.addProperty("id", account.userId());
            info.addProperty("userName", "1_" + account.userId());
            info.addProperty("type", 1);
            info.addProperty("status", 0);
            info.addProperty("vipType", account.vipType());
            root.add("account", info);
            root.add("profile", profile(account));
        }
        Http.json(exchange, 200, root);
    }

    private static JsonObject profile(Catalog.Account account) {
        JsonObject profile = new JsonObject();
        profile.addProperty("userId", account.userId());
        profile.addProperty("nickname", account.nickname());
        profile.addProperty("vipType", account.vipType());
        return profile;
    }

    private void userPlaylists(HttpExchange exchange, Map<String, String> query) throws IOException {
        long uid = id(query.get("uid"));
        Catalog.Account owner = catalog.accountById(uid);
        List<Catalog.Playlist> owned = new ArrayList<>();
        for (Catalog.Playlist playlist : catalog.playlists.values()) {
            if (playlist.userId() == uid) owned.add(playlist);
        }
        int offset = clamp(number(query.get("offset"), 0), 0, owned.size());
        int limit = clamp(number(query.get("limit"), 30), 0, 1000);
        JsonArray array = new JsonArray();
        for (Catalog.Playlist playlist : owned.subList(offset, Math.min(owned.size(), offset + limit))) {
            JsonObject item = new JsonObject();
            item.addProperty("id", playlist.id());
            item.addProperty("name", playlist.name());
            item.addProperty("trackCount", playlist.trackIds().size());
            item.addProperty("userId", playlist.userId());
            if (owner != null) item.add("creator", profile(owner));
            array.add(item);
        }
        JsonObject root = ok();
        root.addProperty("more", offset + limit < owned.size());
        root.add("playlist", array);
        Http.json(exchange, 200, root);
    }

    private void playlistDetail(HttpExchange exchange, Map<String, String> query) throws IOException {
        Catalog.Playlist playlist = catalog.playlists.get(id(query.get("id")));
        if (playlist == null) {
            JsonObject root = error(404, "playlist not found");
            root.add("playlist", JsonNull.INSTANCE);
            Http.json(exchange, 200, root);
            return;
        }
        // All ids are listed; "n" caps how many full tracks come along, as the service does.
        int detailed = Math.min(playlist.trackIds().size(), Math.max(0, number(query.get("n"), 1000)));
        JsonArray trackIds = new JsonArray();
        JsonArray tracks = new JsonArray();
        for (Long id : playlist.trackIds()) {
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            trackIds.add(item);
            Catalog.Song song = catalog.songs.get(id);
            if (song != null && tracks.size() < detailed) tracks.add(Catalog.songJson(song));
        }
        JsonObject object = new JsonObject();
        object.addProperty("id", playlist.id());
        object.addProperty("name", playlist.name());
        object.addProperty("userId", playlist.userId());
        object.addProperty("trackCount", playlist.trackIds().size());
        object.add("trackIds", trackIds);
        object.add("tracks", tracks);
        JsonObject root = ok();
        root.add("playlist", object);
        Http.json(exchange, 200, root);
    }

    private void songDetail(HttpExchange exchange, Map<String, String> query) throws IOException {
        List<Long> ids;
        try {
            ids = idList(JsonParser.parseString(query.getOrDefault("ids", "")));
        } catch (RuntimeException malformed) {
            Http.json(exchange, 200, error(400, "ids must be a JSON array of song ids"));
            return;
        }
        JsonArray songs = new JsonArray();
        for (Long id : ids) {
            Catalog.Song song = catalog.songs.get(id);
            if (song != null) songs.add(Catalog.songJson(song));
        }
        JsonObject root = ok();
        root.add("songs", songs);
        Http.json(exchange, 200, root);
    }

    /** EAPI: decrypts params, checks path and digest, answers each id's CDN address for the account. */
    private void playerUrl(HttpExchange exchange) throws IOException {
        if (!"POST".equals(exchange.getRequestMethod())) {
            Http.json(exchange, 405, error(405, "POST only"));
            return;
        }
        String body = new String(exchange.getRequestBody().readAllBytes(), StandardCharsets.UTF_8);
        String plain;
        try {
            Cipher cipher = Cipher.getInstance("AES/ECB/PKCS5Padding");
            cipher.init(Cipher.DECRYPT_MODE, new SecretKeySpec(EAPI_KEY, "AES"));
            String params = Http.decodeForm(body).getOrDefault("params", "");
            plain = new String(cipher.doFinal(HexFormat.of().parseHex(params)), StandardCharsets.UTF_8);
        } catch (Exception undecodable) {
            Http.json(exchange, 400, error(400, "params cannot be decrypted"));
            return;
        }
        int first = plain.indexOf(EAPI_SEPARATOR);
        int last = plain.lastIndexOf(EAPI_SEPARATOR);
        if (first < 0 || last <= first) {
            Http.json(exchange, 400, error(400, "params is not path-json-digest"));
            return;
        }
        String apiPath = plain.substring(0, first);
        String json = plain.substring(first + EAPI_SEPARATOR.length(), last);
        String digest = plain.substring(last + EAPI_SEPARATOR.length());
        if (!digest.equalsIgnoreCase(md5Hex("nobody" + apiPath + "use" + json + "md5forencrypt"))) {
            Http.json(exchange, 400, error(400, "digest mismatch"));
            return;
        }
        // The encrypted path must name the endpoint that was called.
        if (!apiPath.startsWith("/api/") || !("/e" + apiPath.substring(1)).equals(exchange.getRequestURI().getPath())) {
            Http.json(exchange, 400, error(400, "params are for " + apiPath));
            return;
        }
        List<Long> ids;
        try {
            JsonElement raw = JsonParser.parseString(json).getAsJsonObject().get("ids");
            ids = idList(raw.isJsonPrimitive() ? JsonParser.parseString(raw.getAsString()) : raw);
        } catch (RuntimeException malformed) {
            Http.json(exchange, 400, error(400, "ids missing or malformed"));
            return;
        }
        Catalog.Account account = catalog.accountByMusicU(Http.cookie(exchange, "MUSIC_U"));
        JsonArray data = new JsonArray();
        for (Long id : ids) {
            Catalog.Song song = catalog.songs.get(id);
            JsonObject item = new JsonObject();
            item.addProperty("id", id);
            if (account == null || song == null) {
                item.add("url", JsonNull.INSTANCE);
                item.addProperty("code", account == null ? 401 : 404);
                item.addProperty("message", account == null ? "未登录或登录已过期" : "歌曲不存在");
                item.add("freeTrialInfo", JsonNull.INSTANCE);
            } else {
                // The address here is a fixed path built from the song id that never expires, and
                // the item lacks the bitrate and md5 fields that the service's own answer carries.
                item.addProperty("url", catalog.cdnUrl(song));
                item.addProperty("code", 200);
                item.addProperty("type", "mp3");
                item.addProperty("size", Files.size(catalog.dir.resolve(song.mp3())));
                item.addProperty("time", song.duration());
                item.addProperty("fee", song.vipOnly() ? 1 : 0);
                if (song.vipOnly() && account.vipType() == 0) {
                    // A VIP-only song gives other accounts a trial clip, marked as such.
                    JsonObject trial = new JsonObject();
                    trial.addProperty("start", 0);
                    trial.addProperty("end", Math.min(song.duration(), 2000L) / 1000);
                    item.add("freeTrialInfo", trial);
                } else {
                    item.add("freeTrialInfo", JsonNull.INSTANCE);
                }
            }
            data.add(item);
        }
        JsonObject root = ok();
        root.add("data", data);
        Http.json(exchange, 200, root);
    }

    /** The public address: a redirect to the song's CDN address, or to /404 when there is none. */
    private void outerUrl(HttpExchange exchange, Map<String, String> query) throws IOException {
        String raw = query.getOrDefault("id", "");
        if (raw.endsWith(".mp3")) raw = raw.substring(0, raw.length() - 4);
        Catalog.Song song = catalog.songs.get(id(raw));
        // VIP-only songs have no public audio.
        String target = song == null || song.vipOnly() ? "https://music.163.com/404" : catalog.cdnUrl(song);
        exchange.getResponseHeaders().set("Location", target);
        Http.send(exchange, 302, null, new byte[0]);
    }

    private void qrKey(HttpExchange exchange) throws IOException {
        JsonObject root = ok();
        root.addProperty("unikey", QrLogin.newKey());
        Http.json(exchange, 200, root);
    }

    private void qrPoll(HttpExchange exchange, Map<String, String> query) throws IOException {
        QrLogin.Poll poll = QrLogin.poll(query.get("key"));
        JsonObject root = new JsonObject();
        root.addProperty("code", poll.code());
        switch (poll.code()) {
            case 801 -> root.addProperty("message", "等待扫码");
            case 802 -> {
                root.addProperty("message", "授权中");
                root.addProperty("nickname", poll.account().nickname());
            }
            case 803 -> {
                byte[] token = new byte[16];
                RANDOM.nextBytes(token);
                String csrf = HexFormat.of().formatHex(token);
                String musicU = "MUSIC_U=" + poll.account().musicU() + "; Path=/; HttpOnly";
                String csrfCookie = "__csrf=" + csrf + "; Path=/";
                exchange.getResponseHeaders().add("Set-Cookie", musicU);
                exchange.getResponseHeaders().add("Set-Cookie", csrfCookie);
                root.addProperty("message", "授权登陆成功");
                root.addProperty("cookie", musicU + ";" + csrfCookie);
            }
            default -> root.addProperty("message", "二维码不存在或已过期");
        }
        Http.json(exchange, 200, root);
    }

    /** What a phone does after scanning: confirms the key for the data file's first account. */
    private void phoneOpensQr(HttpExchange exchange, Map<String, String> query) throws IOException {
        // The service confirms a scan for whichever account is signed in on the scanning phone,
        // not for a fixed account picked by data order.
        Catalog.Account first = catalog.accounts.isEmpty() ? null : catalog.accounts.get(0);
        if (QrLogin.confirm(query.get("codekey"), first)) {
            Http.html(exchange, 200, "登录确认", "已为 " + first.nickname() + " 确认登录 (stand-in)");
        } else {
            Http.html(exchange, 404, "二维码已失效", "二维码不存在或已过期 (stand-in)");
        }
    }

    private static List<Long> idList(JsonElement element) {
        List<Long> ids = new ArrayList<>();
        for (JsonElement id : element.getAsJsonArray()) ids.add(id.getAsLong());
        return ids;
    }

    private static long id(String text) {
        try {
            return text == null ? -1 : Long.parseLong(text.trim());
        } catch (NumberFormatException notNumber) {
            return -1;
        }
    }

    private static int number(String text, int fallback) {
        long value = id(text);
        return value < 0 ? fallback : (int) Math.min(Integer.MAX_VALUE, value);
    }

    private static int clamp(int value, int low, int high) {
        return Math.max(low, Math.min(high, value));
    }

    private static JsonObject ok() {
        JsonObject root = new JsonObject();
        root.addProperty("code", 200);
        return root;
    }

    private static JsonObject error(int code, String message) {
        JsonObject root = new JsonObject();
        root.addProperty("code", code);
        root.addProperty("message", message);
        return root;
    }

    private static String md5Hex(String text) {
        try {
            byte[] digest = MessageDigest.getInstance("MD5").digest(text.getBytes(StandardCharsets.UTF_8));
            return HexFormat.of().formatHex(digest);
        } catch (Exception impossible) {
            throw new IllegalStateException(impossible);
        }
    }
}
