/*
 * Keeps a client-only playlist: a current track, a deque of queued tracks capped at 500 including
 * the current one, and a PlaybackHistory for going back. start builds a PlayPayload and passes it
 * to MusicPlayer only while active. tick spots the end of a song, and finished picks what follows
 * according to mode. Every queue or mode change ends in syncQueue, which mirrors the queue into
 * QueueState and refreshes the control screen. All state is static, so deactivate and activate
 * pause and resume the same session, and only reset wipes it.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.PlaybackHistory;
import cn.renvotia.sync.net.PlayPayload;
import cn.renvotia.sync.net.QueueActionPayload;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Deque;
import java.util.Iterator;
import java.util.List;
import java.util.concurrent.ThreadLocalRandom;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

final class PersonalPlayback {
    /**
     * The cap counts the queue plus the current track (see size).
     */
    private static final int MAX_QUEUE_SIZE = 500;
    private static final Deque<Track> QUEUE = new ArrayDeque<>();
    private static final PlaybackHistory<Track> HISTORY = new PlaybackHistory<>(Track::id);

    private static Track current;
    private static PlayPayload currentPayload;
    /**
     * The position in ms to resume from. It is captured on deactivate or on an external stop, so
     * activate restarts the song at that point.
     */
    private static long pausedOffset;
    /**
     * In finished, 2 replays the current song and 1 appends it back to the end of the queue; in
     * takeNext, 3 takes a random queued song. setMode rejects values outside 0 to 3.
     */
    private static int mode;
    /**
     * While false, start updates state without playing anything and tick does nothing.
     */
    private static boolean active;
    private static boolean paused;

    private PersonalPlayback() {}

    static void activate() {
        active = true;
        if (current != null) {
            // Resumes the current song at the saved offset instead of from the start.
            start(current, pausedOffset);
        } else if (!QUEUE.isEmpty()) {
            start(takeNext(), 0L);
        }
        syncQueue();
    }

    static void deactivate() {
        deactivate(true);
    }

    /**
     * Saves the position like deactivate, but does not call MusicPlayer.stop.
     */
    static void deactivateAfterServerStop() {
        deactivate(false);
    }

    static void beforeExternalStop() {
        // Records the position before other code stops the audio, so a later activate resumes
        // there.
        if (active && currentPayload != null && MusicPlayer.currentSong() != null) {
            pausedOffset = MusicPlayer.elapsedMillis();
        }
    }

    private static void deactivate(boolean stopAudio) {
        if (!active) {
            return;
        }
        active = false;
        if (currentPayload != null && MusicPlayer.currentSong() != null) {
            pausedOffset = MusicPlayer.elapsedMillis();
        }
        if (stopAudio) {
            MusicPlayer.stop();
        }
    }

    static void reset() {
        active = false;
        current = null;
        currentPayload = null;
        pausedOffset = 0L;
        mode = 0;
        paused = false;
        QUEUE.clear();
        HISTORY.clear();
    }

    static void tick() {
        if (!active || paused || current == null || currentPayload == null) {
            return;
        }
        // A song ends when its known duration has elapsed, or when the player has dropped it
        // without a failure. A failed playback leaves current in place instead of skipping.
        boolean durationEnded = current.duration > 0L && MusicPlayer.elapsedMillis() >= current.duration;
        if (durationEnded || (MusicPlayer.currentSong() == null && !MusicPlayer.playbackFailed())) {
            finished();
        }
    }

    static void add(CloudMusicAuth.TrackInfo song) {
        add(new Track(song.id(), song.title(), song.artist(), song.duration(), song.coverUrl(), requester()));
    }

    static void addAll(List<CloudMusicAuth.TrackInfo> songs) {
        int added = 0;
        for (CloudMusicAuth.TrackInfo song : songs) {
            // Duplicates and songs over the cap are skipped here without the messages that add
            // sends.
            if (size() >= MAX_QUEUE_SIZE || contains(song.id())) {
                continue;
            }
            Track track = new Track(song.id(), song.title(), song.artist(), song.duration(), song.coverUrl(), requester());
            // On an idle player the first song added starts at once and the rest queue; adding
            // three songs starts one and queues two.
            if (current == null && added == 0) {
                start(track, 0L);
            } else {
                QUEUE.addLast(track);
            }
            added++;
        }
        syncQueue();
    }

    private static void add(Track track) {
        if (contains(track.id)) {
            message("§e这首歌已经在个人播放队列中");
            return;
        }
        if (size() >= MAX_QUEUE_SIZE) {
            message("§c个人播放队列已达到 " + MAX_QUEUE_SIZE + " 首上限");
            return;
        }
        if (current == null) {
            start(track, 0L);
        } else {
            QUEUE.addLast(track);
            syncQueue();
            message("§a♫ 已加入个人播放队列：" + track.title + " - " + track.artist);
        }
    }

    static void next() {
        // With an empty queue, the current song is stopped and remembered so that previous can
        // return to it.
        if (QUEUE.isEmpty()) {
            boolean wasPlaying = current != null;
            HISTORY.remember(current);
            current = null;
            currentPayload = null;
            pausedOffset = 0L;
            paused = false;
            MusicPlayer.stop();
            syncQueue();
            message(wasPlaying ? "§7没有下一首，已停止当前歌曲" : "§7当前没有正在播放的歌曲");
            return;
        }
        // In mode 1 the skipped song goes back to the end of the queue if there is room.
        if (mode == 1 && current != null && QUEUE.size() < MAX_QUEUE_SIZE) {
            QUEUE.addLast(current);
        }
        start(takeNext(), 0L);
    }

    static void clear() {
        HISTORY.clear();
        boolean hadSongs = current != null || !QUEUE.isEmpty();
        current = null;
        currentPayload = null;
        pausedOffset = 0L;
        paused = false;
        QUEUE.clear();
        MusicPlayer.stop();
        syncQueue();
        message(hadSongs ? "§7已清空个人播放的当前歌曲和队列" : "§7个人播放队列原本就是空的");
    }

    static void queueAction(int action, int index) {
        if (action == QueueActionPayload.PREVIOUS) {
            // Asks the history for the prior song, passing the current song, the queue and a limit
            // one below the cap. A null result means there is no previous song or no room.
            Track previous = HISTORY.previous(current, QUEUE, MAX_QUEUE_SIZE - 1);
            if (previous == null) {
                message("§e没有上一首，或队列已满，请先移除一首歌曲");
                return;
            }
            // With current cleared, start passes null to the history as the outgoing song.
            current = null;
            start(previous, 0L);
            return;
        }
        if (action == QueueActionPayload.MOVE_UP || action == QueueActionPayload.MOVE_DOWN) {
            // MOVE_UP shifts the entry by -1 and MOVE_DOWN by +1; the queue is synced only when
            // the move succeeded.
            if (PlaybackHistory.move(QUEUE, index, action == QueueActionPayload.MOVE_UP ? -1 : 1)) {
                syncQueue();
            }
            return;
        }
        if (action != QueueActionPayload.PLAY_NOW && action != QueueActionPayload.REMOVE) {
            return;
        }
        if (index < 0 || index >= QUEUE.size()) {
            return;
        }
        // The deque has no index access, so the entry is found with an iterator and removed in
        // place.
        Iterator<Track> iterator = QUEUE.iterator();
        Track selected = null;
        for (int i = 0; iterator.hasNext(); i++) {
            Track track = iterator.next();
            if (i == index) {
                selected = track;
                iterator.remove();
                break;
            }
        }
        if (selected == null) {
            return;
        }
        if (action == QueueActionPayload.PLAY_NOW) {
            // Jumping ahead in mode 1 re-queues the song being left, as next does.
            if (mode == 1 && current != null && QUEUE.size() < MAX_QUEUE_SIZE) {
                QUEUE.addLast(current);
            }
            start(selected, 0L);
        } else if (action == QueueActionPayload.REMOVE) {
            syncQueue();
        } else {
            QUEUE.addFirst(selected);
        }
    }

    static void setMode(int value) {
        if (value < 0 || value > 3) {
            return;
        }
        mode = value;
        syncQueue();
    }

    static void togglePause() {
        if (current == null || MusicPlayer.currentSong() == null) {
            message("§e个人播放当前没有可以暂停的歌曲");
            return;
        }
        paused = !paused;
        MusicPlayer.setPaused(paused);
        PlaybackControlScreen.refresh();
        message(paused ? "§b♫ 已暂停个人播放" : "§b♫ 已继续个人播放");
    }

    private static void finished() {
        Track finished = current;
        current = null;
        currentPayload = null;
        pausedOffset = 0L;
        // Mode 2 restarts the same track from zero and skips queue and history handling.
        if (mode == 2 && finished != null) {
            start(finished, 0L);
            return;
        }
        if (mode == 1 && finished != null && QUEUE.size() < MAX_QUEUE_SIZE) {
            QUEUE.addLast(finished);
        }
        // current is already null here, so start will see no outgoing song. The move from the
        // finished song to the next one is therefore recorded with HISTORY.transition; when
        // nothing follows, the finished song is only remembered.
        Track next = takeNext();
        if (next == null) {
            HISTORY.remember(finished);
        } else {
            HISTORY.transition(finished, next);
        }
        if (next != null) {
            start(next, 0L);
        } else {
            syncQueue();
        }
    }

    private static void start(Track track, long offset) {
        if (track == null) {
            return;
        }
        HISTORY.transition(current, track);
        paused = false;
        current = track;
        pausedOffset = Math.max(0L, offset);
        // A fresh start is scheduled 300 ms ahead. A resume moves the start back by the offset so
        // that elapsed time continues; an offset of 65000 puts startAt 65 s in the past.
        long startAt = pausedOffset == 0L ? System.currentTimeMillis() + 300L : System.currentTimeMillis() - pausedOffset;
        long sentAt = System.currentTimeMillis();
        currentPayload = new PlayPayload(track.id, track.title, track.artist,
                "https://music.163.com/song/media/outer/url?id=" + track.id + ".mp3",
                track.cover, startAt, sentAt, track.duration);
        // While inactive the payload is still built, and activate later plays current from
        // pausedOffset.
        if (active) {
            MusicPlayer.play(currentPayload);
        }
        syncQueue();
    }

    private static Track takeNext() {
        if (QUEUE.isEmpty()) {
            return null;
        }
        // Mode 3 removes a uniformly random entry. With a single song, a plain poll gives the same
        // result.
        if (mode == 3 && QUEUE.size() != 1) {
            int target = ThreadLocalRandom.current().nextInt(QUEUE.size());
            Iterator<Track> iterator = QUEUE.iterator();
            for (int i = 0; iterator.hasNext(); i++) {
                Track track = iterator.next();
                if (i == target) {
                    iterator.remove();
                    return track;
                }
            }
            return QUEUE.pollFirst();
        }
        return QUEUE.pollFirst();
    }

    /**
     * Matches by id against the current track and every queued track.
     */
    private static boolean contains(String id) {
        return (current != null && current.id.equals(id))
                || QUEUE.stream().anyMatch(track -> track.id.equals(id));
    }

    private static int size() {
        return QUEUE.size() + (current == null ? 0 : 1);
    }

    /**
     * Only the queued tracks are copied, in play order; the current track is not part of the list.
     */
    private static void syncQueue() {
        List<QueueState.Song> songs = new ArrayList<>();
        for (Track track : QUEUE) {
            songs.add(new QueueState.Song(track.id, track.title, track.artist, track.duration, track.requester));
        }
        QueueState.updateLocal(songs, mode);
        QueueState.setHasPrevious(HISTORY.available());
        PlaybackControlScreen.refresh();
    }

    private static String requester() {
        LocalPlayer player = Minecraft.getInstance().player;
        // Falls back to a fixed label when no local player exists.
        return player == null ? "自己" : player.getName().getString();
    }

    private static void message(String text) {
        Minecraft client = Minecraft.getInstance();
        ClientMessages.send(client.player, Component.literal(text));
    }

    private record Track(String id, String title, String artist, long duration, String cover, String requester) {}
}
