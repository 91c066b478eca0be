/*
 * Checks the audio proxy setting end to end. It reads the defaults the client wrote, turns the
 * proxy on and reloads, plays a song from the search screen and reads NetEaseStandIn's proxy log.
 * Then it turns the proxy off and expects the CDN refusal in chat. The file is rewritten twice,
 * and each write only takes effect through the AudioProxySettings.load() call after it.
 */
package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.TestHost;

import java.io.IOException;
import java.io.Reader;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.Test;

import standin.host.Host;
import standin.netease.NetEaseStandIn;

class AudioProxyTest {
    @Test
    void enabledProxyRetriesBlockedAudioAndCarriesServiceRequests() throws IOException {
        Host host = TestHost.start(true);
        Path file = FabricLoader.getInstance().getConfigDir().resolve("cloudmusic-sync-audio.properties");
        Properties written = new Properties();
        try (Reader reader = Files.newBufferedReader(file)) {
            written.load(reader);
        }
        assertEquals(Map.of("enabled", "false", "host", "127.0.0.1", "port", "7897"), new HashMap<>(written));

        Files.writeString(file, "enabled=true\nhost=127.0.0.1\nport=7897\n");
        AudioProxySettings.load();
        NetEaseStandIn.reset();
        host.line("stop");
        host.line("/music play 远方的门");
        assertTrue(host.waitUntil(() -> host.minecraft().screen.widgets().stream()
                .anyMatch(widget -> widget.getMessage().getString().startsWith("1. 远方的门")), 5), host.output());
        host.line("click 远方的门");
        assertTrue(host.waitUntil(() -> host.output().contains("[Steve] ♫ 正在播放：远方的门"), 6), host.output());
        // Waiting until the channel stops and no song is current lets the WAV hold the whole
        // track, about 5.041 s within 0.7 s.
        assertTrue(host.waitUntil(() -> !Host.channelPlaying() && MusicPlayer.currentSong() == null, 8), host.output());
        assertEquals(5.041, PlaybackTest.wavSeconds(), 0.7);

        List<String> log = NetEaseStandIn.proxyLog();
        assertTrue(log.contains("GET http://m701.music.126.net/20240601/9c1e5a7b/1901000202.mp3"), log.toString());
        // Search and lyrics each open a tunnel to the service; the cover one to its image host.
        assertTrue(log.stream().filter("CONNECT music.163.com:443"::equals).count() >= 2, log.toString());
        assertTrue(log.contains("CONNECT p2.music.126.net:443"), log.toString());

        // Without the proxy the blocked song fails with the CDN's 403.
        Files.writeString(file, "enabled=false\nhost=127.0.0.1\nport=7897\n");
        AudioProxySettings.load();
        host.line("stop");
        // select skips the search screen and submits the id seen in the proxied GET, so the same
        // blocked file is tried without the proxy.
        PlaybackTest.select("1901000202");
        assertTrue(host.waitUntil(() -> host.output().contains("[Steve] 歌曲播放失败：IllegalStateException - 网易云音频 CDN 拒绝请求"), 5),
                host.output());
    }
}
