// Stand-in of the NetEase Cloud Music service for running the mod here: the data it serves.
package standin.netease;

import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.io.IOException;
import java.net.URI;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

/**
 * Songs, accounts and playlists read from data.json of the stand-in's data directory, with the
 * MP3 and cover files they name. Every answer of the stand-in is built from this.
 */
final class Catalog {
    record Song(long id, String name, List<String> artists, String album, String picUrl, long duration,
                String mp3, String lrc, String tlyric, boolean blocked, boolean vipOnly) {
    }

    record Account(String musicU, long userId, String nickname, int vipType) {
    }

    record Playlist(long id, long userId, String name, List<Long> trackIds) {
    }

    final Path dir;
    /** The CDN address prefix; a song's audio is at cdnBase + "/" + id + ".mp3". */
    final String cdnBase;
    final Map<Long, Song> songs = new LinkedHashMap<>();
    final List<Account> accounts = new ArrayList<>();
    final Map<Long, Playlist> playlists = new LinkedHashMap<>();
    /** Cover URL paths (as in the songs' picUrl) → image files. */
    final Map<String, Path> coverFiles = new HashMap<>();

    private Catalog(Path dir, String cdnBase) {
        this.dir = dir;
        this.cdnBase = cdnBase;
    }

    static Catalog load(Path dir) throws IOException {
        JsonObject root = JsonParser.parseString(Files.readString(dir.resolve("data.json"), StandardCharsets.UTF_8))
                .getAsJsonObject();
        Catalog catalog = new Catalog(dir, root.get("cdnBase").getAsString());
        for (JsonElement element : root.getAsJsonArray("songs")) {
            JsonObject item = element.getAsJsonObject();
            List<String> artists = new ArrayList<>();
            for (JsonElement artist : item.getAsJsonArray("artists")) artists.add(artist.getAsString());
            Song song = new Song(item.get("id").getAsLong(), item.get("name").getAsString(), List.copyOf(artists),
                    item.get("album").getAsString(), item.get("picUrl").getAsString(), item.get("duration").getAsLong(),
                    item.get("mp3").getAsString(), item.get("lrc").getAsString(), item.get("tlyric").getAsString(),
                    flag(item, "blocked"), flag(item, "vipOnly"));
            catalog.songs.put(song.id(), song);
            // Only the files the data names can be served; a missing one is a data error.
            requireFile(dir, song.mp3());
            String coverPath = URI.create(song.picUrl()).getPath();
            String coverName = coverPath.substring(coverPath.lastIndexOf('/') + 1);
            catalog.coverFiles.put(coverPath, requireFile(dir, coverName));
        }
        for (JsonElement element : root.getAsJsonArray("accounts")) {
            JsonObject item = element.getAsJsonObject();
            catalog.accounts.add(new Account(item.get("musicU").getAsString(), item.get("userId").getAsLong(),
                    item.get("nickname").getAsString(), item.get("vipType").getAsInt()));
        }
        for (JsonElement element : root.getAsJsonArray("playlists")) {
            JsonObject item = element.getAsJsonObject();
            List<Long> ids = new ArrayList<>();
            for (JsonElement id : item.getAsJsonArray("trackIds")) ids.add(id.getAsLong());
            Playlist playlist = new Playlist(item.get("id").getAsLong(), item.get("userId").getAsLong(),
                    item.get("name").getAsString(), List.copyOf(ids));
            catalog.playlists.put(playlist.id(), playlist);
        }
        return catalog;
    }

    private static boolean flag(JsonObject item, String name) {
        return item.has(name) && item.get(name).getAsBoolean();
    }

    private static Path requireFile(Path dir, String name) throws IOException {
        Path file = dir.resolve(name).normalize();
        if (!file.startsWith(dir.normalize()) || !Files.isRegularFile(file)) {
            throw new IOException("stand-in data names a missing file: " + file);
        }
        return file;
    }

    Account accountByMusicU(String musicU) {
        if (musicU == null || musicU.isEmpty()) return null;
        for (Account account : accounts) {
            if (account.musicU().equals(musicU)) return account;
        }
        return null;
    }

    Account accountById(long userId) {
        for (Account account : accounts) {
            if (account.userId() == userId) return account;
        }
        return null;
    }

    /** Songs whose name or one of whose artists contains the word, ignoring case, in data order. */
    List<Song> search(String word) {
        String needle = word.toLowerCase(Locale.ROOT);
        List<Song> found = new ArrayList<>();
        for (Song song : songs.values()) {
            boolean match = song.name().toLowerCase(Locale.ROOT).contains(needle);
            for (String artist : song.artists()) match |= artist.toLowerCase(Locale.ROOT).contains(needle);
            if (match) found.add(song);
        }
        return found;
    }

    String cdnUrl(Song song) {
        return cdnBase + "/" + song.id() + ".mp3";
    }

    /** A song as the search, song detail and playlist detail calls list it. */
    static JsonObject songJson(Song song) {
        JsonObject object = new JsonObject();
        object.addProperty("id", song.id());
        object.addProperty("name", song.name());
        JsonArray artists = new JsonArray();
        for (String name : song.artists()) {
            JsonObject artist = new JsonObject();
            artist.addProperty("name", name);
            artists.add(artist);
        }
        object.add("artists", artists);
        JsonObject album = new JsonObject();
        album.addProperty("name", song.album());
        album.addProperty("picUrl", song.picUrl());
        object.add("album", album);
        object.addProperty("duration", song.duration());
        // 1 marks a song that only VIP accounts may play in full.
        object.addProperty("fee", song.vipOnly() ? 1 : 0);
        return object;
    }
}
