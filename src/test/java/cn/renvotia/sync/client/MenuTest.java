/*
 * Covers the /music menu and its settings screens. Each test starts a stopped host, then clicks
 * buttons by label through host.line and checks the open screen, chat output, QueueState or the
 * properties files the screens write. The saved helper rereads a file from the config folder after
 * each click, so the asserts show what was written, not what is held in memory.
 */
package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.TestHost;
import cn.renvotia.sync.net.SelectSongPayload;

import java.io.Reader;
import java.nio.file.Files;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.Host;

class MenuTest {
    private Host host;

    @BeforeEach
    void reset() {
        host = TestHost.start(true);
        host.line("stop");
    }

    /**
     * Loads the named file freshly on every call; a missing file throws.
     */
    private static Properties saved(String name) throws Exception {
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(FabricLoader.getInstance().getConfigDir().resolve(name))) {
            properties.load(reader);
        }
        return properties;
    }

    @Test
    void musicCommandOpensTheMenu() {
        host.line("/music");
        assertInstanceOf(MusicMenuScreen.class, host.minecraft().screen);
    }

    @Test
    void modeButtonCyclesModesForEveryone() {
        host.line("/music");
        String out = host.line("click 播放模式");
        // A mode change is announced to Alex and also sent to him as a new queue payload carrying
        // mode 1.
        assertTrue(out.contains("[Alex] ♫ Steve 将播放模式设为：列表循环"), out);
        assertTrue(out.contains("[Alex] <- cloudmusic_sync:queue QueuePayload[json={\"mode\":1,"), out);
        assertTrue(host.line("screen").contains("[播放模式：列表循环]"));
        host.line("click 播放模式");
        host.line("click 播放模式");
        // Three clicks go from mode 0 to mode 3; the fourth wraps back to mode 0, shown as 顺序播放.
        assertEquals(3, QueueState.mode());
        assertTrue(host.line("click 播放模式").contains("将播放模式设为：顺序播放"));
    }

    @Test
    void previousButtonReturnsToTheLastSong() {
        for (String id : new String[] {"1901000101", "1901000102"}) {
            ClientNetwork.send(new SelectSongPayload("{\"id\":\"" + id + "\",\"title\":\"S" + id + "\",\"duration\":60000}"));
            // The 0.8 s wait keeps the second pick out of the server's pick cooldown.
            host.waitSeconds(0.8);
        }
        host.line("/music next");
        host.line("/music");
        // After next skipped to 1901000102, 上一首 brings back 1901000101 and puts 1901000102 back at
        // the head of the queue.
        String out = host.line("click 上一首");
        assertTrue(out.contains("[Steve] ♫ 已切换到上一首：S1901000101"), out);
        assertEquals("1901000101", MusicPlayer.currentSong().songId());
        assertEquals("1901000102", QueueState.songs().get(0).id());
    }

    @Test
    void hudSettingsAreSaved() throws Exception {
        host.line("/music hud");
        assertInstanceOf(HudSettingsScreen.class, host.minecraft().screen);
        // Moving slider 1 to its end saves scale 2.0.
        host.line("slide 1 1.0");
        host.line("click HUD 显示");
        Properties hud = saved("cloudmusic-sync-hud.properties");
        assertEquals("2.0", hud.getProperty("scale"));
        assertEquals("false", hud.getProperty("visible"));
        // Restoring the defaults sets both the scale and the visibility back.
        host.line("click 恢复歌名框默认");
        hud = saved("cloudmusic-sync-hud.properties");
        assertEquals("1.0", hud.getProperty("scale"));
        assertEquals("true", hud.getProperty("visible"));
        host.line("click 歌词 HUD 设置");
        assertInstanceOf(LyricsSettingsScreen.class, host.minecraft().screen);
        // Each click moves the line count on: the first click saves 1, two more save 3.
        host.line("click 同时显示歌词");
        assertEquals("1", saved("cloudmusic-sync-lyrics.properties").getProperty("lines"));
        host.line("click 同时显示歌词");
        host.line("click 同时显示歌词");
        assertEquals("3", saved("cloudmusic-sync-lyrics.properties").getProperty("lines"));
        assertTrue(host.line("screen").contains("同时显示歌词：3 行"));
    }

    @Test
    void keyOpensTheMenuOnlyWithoutAScreen() {
        host.line("key M");
        assertInstanceOf(MusicMenuScreen.class, host.minecraft().screen);
        host.line("/music volume");
        // With the volume screen open, M does not replace it with the menu.
        host.line("key M");
        assertInstanceOf(VolumeScreen.class, host.minecraft().screen);
    }
}
