package cn.renvotia.sync;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.ArrayDeque;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import net.minecraft.server.level.ServerPlayer;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.Host;

class ServerRulesTest {
    private static final Pattern START = Pattern.compile("startAtMillis=(\\d+)");
    private Host host;
    private ServerPlayer steve;
    private ServerPlayer alex;

    @BeforeEach
    void reset() {
        host = TestHost.start(true);
        host.line("stop");
        steve = host.player("Steve");
        alex = host.player("Alex");
    }

    private static String song(String id, String title, long duration) {
        return "{\"id\":\"" + id + "\",\"title\":\"" + title + "\",\"artist\":\"Band\",\"duration\":" + duration + "}";
    }

    /** Runs the action and returns what it printed. */
    private String said(Runnable action) {
        int mark = host.output().length();
        action.run();
        host.tick();
        return host.output().substring(mark);
    }

    private int select(ServerPlayer player, String json) {
        return CloudMusicSync.select(host.server(), player, json);
    }

    private boolean waitFor(int mark, String text, double seconds) {
        return host.waitUntil(() -> host.output().indexOf(text, mark) >= 0, seconds);
    }

    @Test
    void selectRefusesInvalidDuplicateAndTooFrequentPicks() {
        List<String> invalid = List.of(" ", song("1", "t".repeat(4100), 5000), song("0123", "T", 5000),
                song("12a", "T", 5000), song("1", "\\u0007", 5000));
        for (String json : invalid) {
            host.line("stop"); // also clears the pick cooldown
            String out = said(() -> assertEquals(0, select(steve, json), json));
            assertTrue(out.contains("[Steve] 歌曲资料无效"), json);
        }
        host.line("stop");
        assertEquals(1, select(steve, song("11", "A", 60000)));
        String out = said(() -> assertEquals(0, select(steve, song("12", "B", 60000))));
        assertTrue(out.contains("[Steve] 点歌过于频繁"), out);
        assertEquals(1, select(alex, song("12", "B", 60000)));
        host.waitSeconds(0.8);
        out = said(() -> select(steve, song("11", "A", 60000)));
        assertTrue(out.contains("[Steve] 这首歌已经在播放或待播队列中"), out);
        host.waitSeconds(0.8);
        out = said(() -> select(alex, song("12", "B", 60000)));
        assertTrue(out.contains("[Alex] 这首歌已经在播放或待播队列中"), out);
    }

    @Test
    void selectSanitisesMetadata() {
        String title = "a\u0007b\u00a7c" + "x".repeat(200);
        String json = "{\"id\":\"21\",\"title\":\"" + title.replace("\u0007", "\\u0007")
                + "\",\"duration\":500,\"cover\":\"http://p1.music.126.net/c.jpg?x=1\"}";
        String out = said(() -> select(steve, json));
        String cut = ("a b c" + "x".repeat(200)).substring(0, 128);
        assertTrue(out.contains("PlayPayload[songId=21, title=" + cut + ", artist=未知歌手,"), out);
        assertTrue(out.contains("coverUrl=https://p1.music.126.net/c.jpg?x=1,"), out);
        assertTrue(out.contains("durationMillis=0]"), out);
        host.line("stop");
        out = said(() -> select(steve, "{\"id\":\"22\",\"title\":\"T\",\"duration\":7200001,"
                + "\"cover\":\"https://music.126.net.evil.com/c.jpg\"}"));
        assertTrue(out.contains("coverUrl=, "), out);
        assertTrue(out.contains("durationMillis=0]"), out);
    }

    @Test
    void importPlaylistDedupesCapsAndCoolsDown() {
        select(steve, song("7", "Current", 60000));
        StringBuilder tracks = new StringBuilder("{\"tracks\":[" + song("7", "Current", 60000) + "," + song("7", "Again", 60000));
        for (int i = 100; i < 700; i++) {
            tracks.append(',').append(song(Integer.toString(i), "S" + i, 60000));
        }
        String many = tracks.append("]}").toString();
        String out = said(() -> CloudMusicSync.importPlaylist(host.server(), alex, many));
        // 500 unique entries kept: the current song is skipped, 499 are queued
        assertTrue(out.contains("[Alex] ♫ Alex 从歌单导入了 499 首歌曲，跳过 1 首"), out);
        String three = "{\"tracks\":[" + song("900", "X", 60000) + "," + song("901", "Y", 60000)
                + "," + song("902", "Z", 60000) + "]}";
        out = said(() -> CloudMusicSync.importPlaylist(host.server(), steve, three));
        // the queue is full at 500 after the first one
        assertTrue(out.contains("[Steve] ♫ Steve 从歌单导入了 1 首歌曲，跳过 2 首"), out);
        out = said(() -> CloudMusicSync.importPlaylist(host.server(), alex, three));
        assertTrue(out.contains("[Alex] 歌单导入过于频繁"), out);
    }

    private static long lastStart(String out) {
        Matcher matcher = START.matcher(out);
        long start = -1;
        while (matcher.find()) {
            start = Long.parseLong(matcher.group(1));
        }
        return start;
    }

    @Test
    void pauseShiftsTheTimelineForResumeAndJoiners() {
        long start = lastStart(said(() -> select(steve, song("31", "P", 60000))));
        CloudMusicSync.togglePause(host.server(), steve);
        host.waitSeconds(1.0);
        String out = said(() -> CloudMusicSync.syncPublic(alex));
        long shifted = lastStart(out);
        assertTrue(shifted - start >= 950, out);
        int play = out.indexOf("<- cloudmusic_sync:play");
        assertTrue(play >= 0 && out.indexOf("PauseStatePayload[paused=true]") > play, out);
        CloudMusicSync.togglePause(host.server(), steve);
        host.waitSeconds(0.5);
        out = said(() -> CloudMusicSync.syncPublic(alex));
        assertTrue(lastStart(out) - start >= 950 && lastStart(out) - start < 1400, out);
        assertFalse(out.contains("PauseStatePayload"), out);
    }

    @Test
    void tickAdvancesPerPlaybackMode() {
        int mark = host.output().length();
        CloudMusicSync.setPlaybackMode(host.server(), steve, 2);
        select(steve, song("41", "A", 1000));
        assertTrue(waitFor(mark, "单曲循环：A", 6));
        mark = host.output().length();
        CloudMusicSync.setPlaybackMode(host.server(), steve, 1);
        select(alex, song("42", "B", 1000));
        assertTrue(waitFor(mark, "自动播放下一首：B", 6));
        // list loop put A back at the tail
        assertTrue(host.output().substring(mark).contains("\"songs\":[{\"id\":\"41\""));
        mark = host.output().length();
        CloudMusicSync.setPlaybackMode(host.server(), steve, 0);
        assertTrue(waitFor(mark, "自动播放下一首：A", 6));
        host.tick();
        // sequential dropped B: the queue is empty after A starts
        String out = host.output().substring(host.output().indexOf("自动播放下一首：A", mark));
        assertTrue(out.contains("\"songs\":[]"), out);
    }

    @Test
    void previousComesFromHistoryAndMoveKeepsBounds() {
        select(steve, song("51", "A", 60000));
        select(alex, song("52", "B", 60000));
        host.waitSeconds(0.8);
        select(steve, song("53", "C", 60000));
        CloudMusicSync.next(host.server(), steve);
        String out = said(() -> assertEquals(1, CloudMusicSync.queueAction(host.server(), alex, 4, 0)));
        assertTrue(out.contains("songId=51"), out);
        assertTrue(out.contains("\"songs\":[{\"id\":\"52\"") && out.indexOf("\"53\"") > out.indexOf("\"52\""), out);
        out = said(() -> assertEquals(0, CloudMusicSync.queueAction(host.server(), alex, 4, 0)));
        assertTrue(out.contains("[Alex] 没有上一首"), out);

        ArrayDeque<Integer> queue = new ArrayDeque<>(List.of(1, 2, 3));
        assertFalse(PlaybackHistory.move(queue, 0, -1));
        assertFalse(PlaybackHistory.move(queue, 2, 1));
        assertFalse(PlaybackHistory.move(queue, 0, 2));
        assertFalse(PlaybackHistory.move(queue, 3, -1));
        assertTrue(PlaybackHistory.move(queue, 2, -1));
        assertEquals(List.of(1, 3, 2), List.copyOf(queue));
    }
}
