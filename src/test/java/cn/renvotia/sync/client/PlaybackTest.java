/*
 * Checks that chosen songs are heard from the server's shared start time, that a late joiner
 * catches up, and that failures reach chat. select sends Steve's pick, pick waits for the
 * PlayPayload, and wavSeconds measures the WAV the host channel wrote. Each test starts by
 * stopping the host so no earlier song or login carries over; the login test logs out in a finally
 * block for the same reason.
 */
package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.TestHost;
import cn.renvotia.sync.net.PlayPayload;
import cn.renvotia.sync.net.SelectSongPayload;

import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.nio.file.Files;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class PlaybackTest {
    @Test
    void chosenSongIsHeardFromTheSharedStartAndLateJoinerCatchesUp() throws IOException {
        Host host = TestHost.start(true);
        host.line("stop");
        PlayPayload song = pick(host, "1901000102");
        long sharedStart = song.startAtMillis();
        awaitEnd(host, 5);
        // The channel must start within 500 ms of the payload's startAtMillis.
        assertEquals(sharedStart, Host.channelStartMillis(), 500);
        assertEquals(4.048, wavSeconds(), 0.7);

        // Leaving and joining mid-song: the new channel starts where the song now is.
        host.line("stop");
        sharedStart = pick(host, "1901000104").startAtMillis();
        awaitStart(host);
        host.waitSeconds(2);
        // leftAt is taken before leaving, so only a channel opened by the rejoin can pass the next
        // wait.
        long leftAt = System.currentTimeMillis();
        host.line("leave");
        host.line("join");
        assertTrue(host.waitUntil(() -> Host.channelStartMillis() >= leftAt, 5), host.output());
        long late = Host.channelStartMillis() - sharedStart;
        // Two seconds of waiting after the start means the rejoin starts over 1.5 s into the song.
        assertTrue(late > 1500, "joined " + late + " ms late");
        awaitEnd(host, 6);
        // The WAV holds only what remains: with late = 2100 it should last (6034 − 2100) / 1000 =
        // 3.934 s, within 0.7 s.
        assertEquals((6034 - late) / 1000.0, wavSeconds(), 0.7);
    }

    @Test
    void unknownSongIsReportedInChat() {
        Host host = TestHost.start(true);
        host.line("stop");
        select("1999999999");
        assertTrue(host.waitUntil(() -> host.output().contains("[Steve] 歌曲播放失败：IllegalStateException - 歌曲不存在"), 5),
                host.output());
    }

    @Test
    void loggedInAccountResolvesAudioThroughEapi() {
        Host host = TestHost.start(true);
        host.line("stop");
        try {
            // 1901000203 has no public audio; the VIP account's EAPI URL plays it.
            CloudMusicAuth.importCookie("MUSIC_U=standin_vip_01").join();
            pick(host, "1901000203");
            assertTrue(host.waitUntil(() -> host.output().contains("[Steve] ♫ 正在播放：1901000203"), 6), host.output());
            awaitStart(host);

            // A non-VIP account only gets a trial clip of it, which is refused.
            CloudMusicAuth.importCookie("MUSIC_U=standin_free_02").join();
            host.line("stop");
            select("1901000203");
            assertTrue(host.waitUntil(() -> host.output().contains("[Steve] 歌曲播放失败：IllegalStateException - 网易云只返回了试听片段"), 5),
                    host.output());
        } finally {
            // Logging out in finally keeps the saved account from leaking into later tests even
            // when an assert fails.
            CloudMusicAuth.logout();
        }
    }

    /** Steve's client submits a song to the server (titled by its id). */
    static void select(String id) {
        // Every pick claims 6034 ms, the length the late-joiner check subtracts from.
        ClientNetwork.send(new SelectSongPayload("{\"id\":\"" + id + "\",\"title\":\"" + id + "\",\"duration\":6034}"));
    }

    /** Selects a song and returns the PlayPayload Steve's client got for it. */
    static PlayPayload pick(Host host, String id) {
        select(id);
        assertTrue(host.waitUntil(() -> MusicPlayer.currentSong() != null && MusicPlayer.currentSong().songId().equals(id), 3),
                host.output());
        return MusicPlayer.currentSong();
    }

    private static void awaitStart(Host host) {
        assertTrue(host.waitUntil(Host::channelPlaying, 5), host.output());
    }

    private static void awaitEnd(Host host, double seconds) {
        awaitStart(host);
        assertTrue(host.waitUntil(() -> !Host.channelPlaying(), seconds + 2), host.output());
    }

    /** Seconds of sound in the WAV the channel wrote; fails if it is all silence. */
    static double wavSeconds() throws IOException {
        // Offsets 22, 24 and 40 read channels, sample rate and data size from a 44-byte WAV header
        // in little-endian order.
        ByteBuffer wav = ByteBuffer.wrap(Files.readAllBytes(Host.wavPath())).order(ByteOrder.LITTLE_ENDIAN);
        int channels = wav.getShort(22);
        int rate = wav.getInt(24);
        int dataBytes = wav.getInt(40);
        int loudest = 0;
        // Reads 16-bit samples; the loop stops before a half sample at the end of the data.
        for (int offset = 44; offset + 1 < 44 + dataBytes; offset += 2) {
            loudest = Math.max(loudest, Math.abs(wav.getShort(offset)));
        }
        // A peak under 1000 counts as silence.
        assertTrue(loudest > 1000, "WAV is silent");
        // Each frame takes 2 bytes per channel: 705600 bytes of stereo at 44100 Hz give 705600 /
        // (2 × 2 × 44100) = 4.0 s.
        return dataBytes / (2.0 * channels * rate);
    }
}
