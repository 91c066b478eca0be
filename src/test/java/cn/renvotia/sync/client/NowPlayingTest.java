package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.CloudMusicSync;
import cn.renvotia.sync.TestHost;

import com.mojang.blaze3d.platform.NativeImage;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.SocketTimeoutException;
import java.util.List;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class NowPlayingTest {
    /** Searches from chat and clicks the result whose label starts with the given text. */
    static void pick(Host host, String query, String result) {
        host.line("/music play " + query);
        assertTrue(host.waitUntil(() -> host.minecraft().screen != null && host.minecraft().screen.widgets()
                .stream().anyMatch(w -> w.getMessage().getString().startsWith(result)), 8), result);
        host.line("click " + result);
    }

    @Test
    void coverLyricsAndHudFollowTheCurrentSong() throws Exception {
        Host host = TestHost.start(true);
        pick(host, "Morning Tea", "1. Morning Tea");
        host.waitSeconds(0.8);
        pick(host, "星河", "1. 星河初见");

        // J5: the 320x200 cover is centre-cropped (the red side bars are cut away) and scaled.
        assertTrue(host.waitUntil(() -> CoverArt.texture() != null, 8), "cover texture registered");
        NativeImage cover = host.minecraft().getTextureManager()
                .getTexture(CloudMusicSync.id("current_cover")).getPixels();
        assertEquals(64, cover.getWidth());
        assertEquals(64, cover.getHeight());
        for (int x : new int[] {0, 63}) {
            int argb = cover.getPixel(x, 32);
            boolean red = (argb >> 16 & 0xFF) > 200 && (argb >> 8 & 0xFF) < 80 && (argb & 0xFF) < 80;
            assertFalse(red, "column " + x + " still shows the cropped-away bar: " + Integer.toHexString(argb));
        }

        // J7: both elements sit before chat, the panel first.
        List<HudElementRegistry.Entry> elements = HudElementRegistry.elements();
        assertEquals(List.of(CloudMusicSync.id("now_playing"), CloudMusicSync.id("lyrics")),
                elements.stream().map(HudElementRegistry.Entry::id).toList());
        assertTrue(elements.stream().allMatch(e -> e.before().equals(VanillaHudElements.CHAT)));

        // J7 + J6: about one second into the song (lyric lines at 0, 0.91, 1.82, 2.73 s).
        assertTrue(host.waitUntil(() -> MusicPlayer.elapsedMillis() >= 1000, 8), "song started");
        String hud = host.line("hud");
        for (String part : List.of("blit cloudmusic_sync:current_cover", "\"♫ Morning Tea  [全服同步]\"",
                "\"Lin Yu\"", "\"0:01 / 0:04\"", "\"下一首：星河初见 - 星河乐团\"",
                "\"Sunlight on the table / 桌上的阳光\"", "\"Morning tea for two / 两个人的早茶\"")) {
            assertTrue(hud.contains(part), part + " missing in\n" + hud);
        }

        // J6: window edges: before the first line, mid-song, after the last line.
        assertEquals(new LyricsState.Window("", "♪", "Steam above the cup / 杯子上的热气"), LyricsState.window(-1));
        assertEquals(new LyricsState.Window("Steam above the cup / 杯子上的热气",
                "Sunlight on the table / 桌上的阳光", "Morning tea for two / 两个人的早茶"), LyricsState.window(1000));
        assertEquals(new LyricsState.Window("Morning tea for two / 两个人的早茶",
                "The day begins slow / 一天慢慢开始", ""), LyricsState.window(60_000));

        // Leave so the queued song cannot start and load its own cover meanwhile.
        host.line("leave");
        // J5: an https URL on a host outside music.126.net / music.163.com is never contacted,
        // and neither is a trusted host over plain http.
        try (ServerSocket untrusted = new ServerSocket(0, 1, InetAddress.getLoopbackAddress())) {
            untrusted.setSoTimeout(1500);
            CoverArt.load("https://127.0.0.1:" + untrusted.getLocalPort() + "/cover-b.png");
            assertThrows(SocketTimeoutException.class, untrusted::accept, "untrusted cover host was fetched");
        }
        CoverArt.load("http://p1.music.126.net/Hq9ZcX4bVn1MfL6e/cover-b.png");
        host.waitSeconds(1.5);
        assertNull(CoverArt.texture(), "cover fetched over plain http");
        assertNull(host.minecraft().getTextureManager().getTexture(CloudMusicSync.id("current_cover")));

        // J6: a song without translation keeps its bare lines.
        LyricsState.load("1901000112");
        assertTrue(host.waitUntil(() -> LyricsState.window(0) != null, 8));
        assertEquals(new LyricsState.Window("", "雪落无声", "城市安静下来"), LyricsState.window(0));
    }
}
