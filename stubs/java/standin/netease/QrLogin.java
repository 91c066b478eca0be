// Stand-in of the NetEase Cloud Music service for running the mod here: QR login keys.
package standin.netease;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

/**
 * QR login keys and their states. A key waits (801) until its link is opened, as a phone does
 * after scanning; the next poll then answers 802 (scanned) and the one after 803 (confirmed, for
 * the data file's first account), which uses the key up. Unknown, used-up and expired keys answer
 * 800. Keys expire TTL_MILLIS after they were made.
 */
final class QrLogin {
    static final long TTL_MILLIS = 5 * 60 * 1000L;

    /** What a poll answers: the state code, and the account once confirmed (803). */
    record Poll(int code, Catalog.Account account) {
    }

    private static final class Key {
        final long createdAt = System.currentTimeMillis();
        /** 0 waiting, 1 opened on the phone (next poll 802), 2 reported scanned (next poll 803). */
        int stage;
        Catalog.Account account;
    }

    private static final Map<String, Key> KEYS = new ConcurrentHashMap<>();

    private QrLogin() {
    }

    static String newKey() {
        String key = UUID.randomUUID().toString();
        KEYS.put(key, new Key());
        return key;
    }

    static synchronized Poll poll(String key) {
        Key state = live(key);
        if (state == null) return new Poll(800, null);
        switch (state.stage) {
            case 0:
                return new Poll(801, null);
            case 1:
                state.stage = 2;
                return new Poll(802, state.account);
            default:
                KEYS.remove(key);
                return new Poll(803, state.account);
        }
    }

    /** The phone opened the key's link: confirms it for the account. False for a dead key. */
    static synchronized boolean confirm(String key, Catalog.Account account) {
        Key state = live(key);
        if (state == null || account == null) return false;
        if (state.stage == 0) {
            state.stage = 1;
            state.account = account;
        }
        return true;
    }

    /** Makes every key answer 800 from now on, as if their time had run out. */
    static void expireAll() {
        KEYS.clear();
    }

    private static Key live(String key) {
        if (key == null) return null;
        Key state = KEYS.get(key);
        if (state != null && System.currentTimeMillis() - state.createdAt > TTL_MILLIS) {
            KEYS.remove(key);
            return null;
        }
        return state;
    }
}
