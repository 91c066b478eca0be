/*
 * Drives the search screen with typed text and clicks. It checks that the 星河 results page ten at a
 * time, that the first pick starts at once for every public player, and that a later pick joins
 * the queue instead. results and button read labels from the open screen's widgets, so a screen
 * must be open when they are called.
 */
package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.TestHost;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class SearchTest {
    @Test
    void searchPagesAndPickStartsThenQueuesForEveryone() {
        Host host = TestHost.start(true);
        host.line("stop");
        host.line("/music");
        host.line("click 搜索点歌");
        assertInstanceOf(MusicSearchScreen.class, host.minecraft().screen);
        host.line("type 星河");
        host.line("click 搜索");
        assertTrue(host.waitUntil(() -> results(host).size() == 10, 5), host.output());
        assertEquals("1. 星河初见 - 星河乐团 [0:03]", results(host).get(0));
        // 上一页 is disabled on the first page, as 下一页 is on the last page, checked below.
        assertFalse(button(host, "上一页").active);

        host.line("click 下一页");
        // 13 results for 星河 give 10 rows on page one and 3 on page two, numbered on from 11 to 13.
        assertTrue(host.waitUntil(() -> results(host).size() == 3, 5), host.output());
        assertTrue(results(host).get(0).startsWith("11. 纸飞机"), results(host).toString());
        assertTrue(results(host).get(2).startsWith("13. 星河尽头"), results(host).toString());
        assertFalse(button(host, "下一页").active);
        host.line("click 上一页");
        assertTrue(host.waitUntil(() -> results(host).size() == 10, 5), host.output());

        // Nothing plays yet: the pick starts at once for every public player.
        host.line("click 夜航船");
        // The song may start after the click returns, so the test polls until the player has one.
        assertTrue(host.waitUntil(() -> MusicPlayer.currentSong() != null, 5), host.output());
        assertEquals("1901000102", MusicPlayer.currentSong().songId());
        String out = host.output();
        assertTrue(out.contains("[Alex] <- cloudmusic_sync:play PlayPayload[songId=1901000102, title=夜航船"), out);
        assertTrue(out.contains("[Alex] ♫ Steve 点播了 夜航船 - 星河乐团"), out);
        assertTrue(out.contains("[Steve] ♫ Steve 点播了 夜航船 - 星河乐团"), out);

        // A second pick while one plays (past the 750 ms cooldown) joins the queue instead.
        host.waitSeconds(1);
        host.line("click 搜索点歌");
        host.line("type 银色回声");
        host.line("click 搜索");
        assertTrue(host.waitUntil(() -> results(host).size() == 1, 5), host.output());
        String queued = host.line("click 银色回声");
        assertTrue(queued.contains("[Alex] ♫ Steve 将 银色回声 - 星河乐团 加入播放列表（第 1 首）"), queued);
        assertTrue(queued.contains("1901000103"), queued);
        // The current song stays 夜航船 (1901000102): a pick made while a song plays does not replace
        // it.
        assertEquals("1901000102", MusicPlayer.currentSong().songId());
    }

    /** Labels of the result buttons on the open search screen ("N. title - artist [m:ss]"). */
    private static List<String> results(Host host) {
        return host.minecraft().screen.widgets().stream()
                .map(widget -> widget.getMessage().getString())
                .filter(label -> label.matches("\\d+\\. .*"))
                .toList();
    }

    /**
     * Matches the whole label exactly and takes the first such widget; if none matches,
     * orElseThrow fails the test.
     */
    private static AbstractWidget button(Host host, String label) {
        return host.minecraft().screen.widgets().stream()
                .filter(widget -> widget.getMessage().getString().equals(label))
                .findFirst().orElseThrow();
    }
}
