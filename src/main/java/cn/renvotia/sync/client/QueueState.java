/*
 * Holds the latest queue snapshot in volatile static fields, written by update from a server
 * QueuePayload or by updateLocal and setHasPrevious for personal playback, and read by the
 * screens. The song list is only ever an immutable list replaced whole, so a reader that copies
 * the reference sees one consistent list. A snapshot that fails to parse resets everything through
 * clear().
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.net.QueuePayload;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import java.util.ArrayList;
import java.util.List;

/**
 * The client's copy of the play queue, without the current song: the server's snapshot in public
 * mode, PersonalPlayback's in personal mode.
 */
final class QueueState {
	/**
	 * Replaced as a whole, never modified in place.
	 */
	private static volatile List<Song> songs = List.of();
	/**
	 * Values 1 to 3 have names; any other value reads as sequential play.
	 */
	private static volatile int mode;
	private static volatile boolean hasPrevious;

	private QueueState() {
	}

	/** Reads {"mode","hasPrevious","songs":[{"id","title","artist","duration","requester"}]}. */
	static void update(QueuePayload payload) {
		try {
			// A missing field or wrong type throws a RuntimeException here or in the loop, which
			// the catch below handles.
			JsonObject root = JsonParser.parseString(payload.json()).getAsJsonObject();
			List<Song> parsed = new ArrayList<>();
			for (JsonElement value : root.getAsJsonArray("songs")) {
				JsonObject song = value.getAsJsonObject();
				parsed.add(new Song(song.get("id").getAsString(), song.get("title").getAsString(),
						song.get("artist").getAsString(), song.get("duration").getAsLong(),
						song.get("requester").getAsString()));
			}
			// Assigned only after every song has parsed, so a bad entry never leaves a partial
			// list.
			songs = List.copyOf(parsed);
			mode = root.get("mode").getAsInt();
			hasPrevious = root.get("hasPrevious").getAsBoolean();
		} catch (RuntimeException malformed) {
			// A malformed snapshot empties the copy rather than keeping a stale one.
			clear();
		}
	}

	/**
	 * Leaves hasPrevious as it was; setHasPrevious updates it separately.
	 */
	static void updateLocal(List<Song> local, int localMode) {
		songs = List.copyOf(local);
		mode = localMode;
	}

	static void setHasPrevious(boolean value) {
		hasPrevious = value;
	}

	static void clear() {
		songs = List.of();
		mode = 0;
		hasPrevious = false;
	}

	static List<Song> songs() {
		return songs;
	}

	static int mode() {
		return mode;
	}

	/** The server's names of modes 0 to 3. */
	static String modeName() {
		return switch (mode) {
			case 1 -> "列表循环";
			case 2 -> "单曲循环";
			case 3 -> "随机播放";
			default -> "顺序播放";
		};
	}

	static boolean hasPrevious() {
		return hasPrevious;
	}

	/**
	 * The current song is not in the list, so this means another song is queued.
	 */
	static boolean hasNext() {
		return !songs.isEmpty();
	}

	static int queuedSongs() {
		return songs.size();
	}

	static String nextTitle() {
		// Read once, so the empty check and get(0) see the same list even if it is replaced in
		// between.
		List<Song> snapshot = songs;
		return snapshot.isEmpty() ? "" : snapshot.get(0).title();
	}

	static String nextArtist() {
		List<Song> snapshot = songs;
		return snapshot.isEmpty() ? "" : snapshot.get(0).artist();
	}

	record Song(String id, String title, String artist, long duration, String requester) {
	}
}
