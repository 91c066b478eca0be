/*
 * Checks /music playlist: without a login it refuses and opens no screen. In public mode an import
 * goes to the server, which plays it for everyone and refuses a second import within its cooldown.
 * In personal mode the songs only fill the local player. The choose helper opens the playlist
 * screen, clicks an entry and returns only the chat printed after the click.
 */
package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.TestHost;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class PlaylistImportTest {
    private Host host;

    /** J21: login required; public imports go to the server (5 s cooldown), personal ones stay local. */
    @Test
    void playlistImportNeedsLoginAndFollowsTheListeningMode() {
        host = TestHost.start(true);
        assertTrue(host.line("/music playlist").contains("[Steve] 请先使用 /music login 登录网易云账号"));
        assertNull(host.minecraft().screen);

        CloudMusicAuth.importCookie("MUSIC_U=standin_vip_01").join();
        // The first import in public mode is announced to both players and Alex receives the play
        // of its first song.
        String out = choose("我喜欢的音乐 (6 首)");
        assertTrue(out.contains("[Steve] ♫ Steve 从歌单导入了 6 首歌曲"), out);
        assertTrue(out.contains("[Alex] ♫ Steve 从歌单导入了 6 首歌曲"), out);
        assertTrue(out.contains("[Alex] <- cloudmusic_sync:play PlayPayload[songId=1901000101"), out);

        out = choose("星河全集 (13 首)");
        // A second public import right after the first hits the cooldown; only Steve is told.
        assertTrue(out.contains("[Steve] 歌单导入过于频繁"), out);
        assertFalse(out.contains("[Alex]"), out);

        ListeningState.select(ListeningState.PERSONAL);
        // select only sends the request, so the test waits until the mode has actually changed.
        assertTrue(host.waitUntil(ListeningState::personal, 2));
        int mark = host.output().length();
        out = choose("星河全集 (13 首)");
        assertTrue(out.contains("[Steve] 已将歌单 星河全集 的 13 首歌曲加入个人播放"), out);
        assertEquals("1901000101", MusicPlayer.currentSong().songId());
        // Of the 13 songs one plays and 12 stay queued.
        assertEquals(12, QueueState.queuedSongs());
        // The server saw nothing: no cooldown refusal, nothing to Alex.
        String since = host.output().substring(mark);
        assertFalse(since.contains("过于频繁") || since.contains("[Alex]"), since);
    }

    /** Opens PlaylistScreen with /music playlist, waits for the list and picks one; returns the chat. */
    private String choose(String label) {
        host.line("/music playlist");
        assertInstanceOf(PlaylistScreen.class, host.minecraft().screen);
        assertTrue(host.waitUntil(() -> host.minecraft().screen.widgets().stream()
                .anyMatch(widget -> widget.getMessage().getString().equals(label)), 5), label);
        // Output is marked before the click so that only chat caused by this choice is returned.
        int mark = host.output().length();
        host.line("click " + label);
        assertTrue(host.waitUntil(() -> !(host.minecraft().screen instanceof PlaylistScreen), 5), label);
        // The extra 0.2 s lets chat from the server arrive after the screen closes.
        host.waitSeconds(0.2);
        return host.output().substring(mark);
    }
}
