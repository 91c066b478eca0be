/*
 * Checks that switching listening mode from the menu goes through the server and rebuilds the open
 * screen. A song is started in public mode first, so the switch to personal can be seen to stop it
 * and the switch back can be seen to hand it over again.
 */
package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.TestHost;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class ListeningModeTest {
    /** J15: the menu's 收听模式 switches through the server; back to public resumes the server's song. */
    @Test
    void listeningModeSwitchesThroughTheServer() {
        Host host = TestHost.start(true);
        host.line("/music play 星河");
        assertTrue(host.waitUntil(() -> host.minecraft().screen.widgets().stream()
                .anyMatch(widget -> widget.getMessage().getString().contains("旧唱片")), 5));
        host.line("click 旧唱片");
        assertTrue(host.waitUntil(() -> MusicPlayer.currentSong() != null, 5));

        host.line("/music");
        host.line("click 收听模式：全服同步");
        assertInstanceOf(ListeningModeScreen.class, host.minecraft().screen);
        // The button for the mode already in use is disabled.
        assertFalse(button(host, "全服同步").active);
        String out = host.line("click 个人播放");
        assertTrue(out.contains("[Steve] 已切换到个人播放"), out);
        // Nothing reaches Alex, so the switch concerns Steve only.
        assertFalse(out.contains("[Alex]"), out);
        assertTrue(ListeningState.personal());
        assertNull(MusicPlayer.currentSong()); // the server's stop ended the public song
        // The open screen was rebuilt for the new mode.
        assertTrue(button(host, "全服同步").active);
        assertFalse(button(host, "个人播放").active);
        assertTrue(host.line("screen").contains("\"当前：个人播放\""));

        host.line("click 返回");
        assertInstanceOf(MusicMenuScreen.class, host.minecraft().screen);
        host.line("click 收听模式：个人播放");
        out = host.line("click 全服同步");
        assertTrue(out.contains("[Steve] 已切换到全服同步"), out);
        assertFalse(ListeningState.personal());
        // syncPublic hands over the song the server is still playing.
        assertEquals("1901000108", MusicPlayer.currentSong().songId());
    }

    /**
     * Finds the first widget whose label starts with the text and throws if none matches; the
     * labels of the two mode buttons differ in their first word.
     */
    private static AbstractWidget button(Host host, String label) {
        return host.minecraft().screen.widgets().stream()
                .filter(widget -> widget.getMessage().getString().startsWith(label)).findFirst().orElseThrow();
    }
}
