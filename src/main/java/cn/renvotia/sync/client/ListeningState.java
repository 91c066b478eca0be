/*
 * Tracks the client's listening mode and starts or stops PersonalPlayback when it changes. With
 * server support, selecting a mode only sends a request, and the actual mode arrives through
 * update. Without support, the client switches to personal itself, on connect or on selection.
 * Each change refreshes the mode screen if it is open.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.net.ListeningActionPayload;
import cn.renvotia.sync.net.ListeningStatePayload;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

final class ListeningState {
	static final int PUBLIC = 0;
	static final int PERSONAL = 1;
	private static volatile int mode = PUBLIC;

	private ListeningState() {
	}

	/**
	 * Without server support, personal mode is forced as soon as the client connects.
	 */
	static void connected() {
		if (!ClientNetwork.supportsListeningModes()) {
			mode = PERSONAL;
			PersonalPlayback.activate();
			ListeningModeScreen.refresh();
		}
	}

	static void select(int requested) {
		if (ClientNetwork.supportsListeningModes()) {
			// The mode is not changed here; it changes when the server's reply reaches update.
			ClientNetwork.send(new ListeningActionPayload(requested, ""));
		} else if (requested == PERSONAL && mode != PERSONAL) {
			// Without server support only personal mode is available locally;
			// stop the current music before switching to it.
			MusicPlayer.stop();
			mode = PERSONAL;
			PersonalPlayback.activate();
			ListeningModeScreen.refresh();
		}
	}

	static void update(ListeningStatePayload payload) {
		int previous = mode;
		try {
			JsonObject root = JsonParser.parseString(payload.json()).getAsJsonObject();
			// A missing mode means PUBLIC, and any value other than PERSONAL also maps to PUBLIC,
			// so 2 becomes PUBLIC.
			int received = root.has("mode") ? root.get("mode").getAsInt() : PUBLIC;
			mode = received == PERSONAL ? PERSONAL : PUBLIC;
		} catch (Exception ignored) {
			// Malformed JSON falls back to PUBLIC through reset.
			reset();
		}
		// Comparing with the previous mode makes activation and deactivation fire only on a
		// change, not on repeated updates.
		if (previous == PERSONAL && mode != PERSONAL) {
			PersonalPlayback.deactivateAfterServerStop();
		}
		if (previous != PERSONAL && mode == PERSONAL) {
			PersonalPlayback.activate();
		}
		ListeningModeScreen.refresh();
	}

	static void reset() {
		if (mode == PERSONAL) {
			PersonalPlayback.deactivate();
		}
		mode = PUBLIC;
	}

	static int mode() {
		return mode;
	}

	static boolean personal() {
		return mode == PERSONAL;
	}

	static String modeName() {
		return mode == PERSONAL ? "个人播放" : "全服同步";
	}
}
