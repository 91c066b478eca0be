/*
 * Drives the /music chat commands against a running host. Steve's client sends payloads through
 * ClientNetwork, the host ticks and prints traffic, and the tests read MusicPlayer, QueueState,
 * ListeningState and VolumeSettings afterwards. Each test starts from a stopped host, so songs and
 * queues from earlier tests are gone. The last test reaches into the sound engine by reflection to
 * check the pause and cleanup hooks on the real audio channel.
 */
package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.TestHost;
import cn.renvotia.sync.net.PlaybackModePayload;
import cn.renvotia.sync.net.QueueActionPayload;
import cn.renvotia.sync.net.SelectSongPayload;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.lang.reflect.Field;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.List;

import net.fabricmc.loader.api.FabricLoader;

import org.junit.jupiter.api.BeforeEach;
import org.junit.jupiter.api.Test;

import standin.host.Host;

class CommandsTest {
    private static final Path CONFIG = FabricLoader.getInstance().getConfigDir();
    private Host host;

    @BeforeEach
    void reset() {
        // Sending stop after start clears any song, queue or mode left by an earlier test in the
        // same JVM.
        host = TestHost.start(true);
        host.line("stop");
    }

    /** Steve picks stand-in songs as the search screen would, waiting out the pick cooldown. */
    private void pick(String... ids) {
        // The ids are sent in order, so the first id plays and the rest queue behind it.
        for (int i = 0; i < ids.length; i++) {
            ClientNetwork.send(new SelectSongPayload("{\"id\":\"" + ids[i] + "\",\"title\":\"S" + ids[i]
                    + "\",\"artist\":\"星河乐团\",\"duration\":60000}"));
            host.tick();
            if (i < ids.length - 1) {
                // The 0.8 s wait falls only between picks; without it the server's pick cooldown
                // would refuse the next id.
                host.waitSeconds(0.8);
            }
        }
    }

    @Test
    void playCommandOpensSearchAndRefusesBadQueries() {
        assertTrue(host.line("/music play  ").contains("[Steve] 请输入歌曲名"));
        // 81 characters is one over the allowed length, so the query is refused before any search
        // runs.
        assertTrue(host.line("/music play " + "星".repeat(81)).contains("[Steve] 歌曲名过长"));
        host.line("/music play 星河");
        MusicSearchScreen screen = assertInstanceOf(MusicSearchScreen.class, host.minecraft().screen);
        assertTrue(host.waitUntil(() -> screen.widgets().stream()
                .anyMatch(w -> w.getMessage().getString().startsWith("1. 星河初见")), 5));
        assertTrue(host.line("screen").contains("field \"星河\""));
    }

    @Test
    void nextSkipsRequeuesUnderListLoopAndStopsOnEmptyQueue() {
        // Mode 1 is list loop, so a skipped song goes back into the queue instead of being
        // dropped.
        ClientNetwork.send(new PlaybackModePayload(1));
        pick("1901000101", "1901000102");
        assertTrue(host.line("/music next").contains("PlayPayload[songId=1901000102"));
        assertEquals("1901000102", MusicPlayer.currentSong().songId());
        // Under list loop the skipped 1901000101 reappears at the head of the queue while
        // 1901000102 plays.
        assertEquals("1901000101", QueueState.songs().get(0).id());
        // After this queue action no song is left to play, so the next /music next stops playback.
        ClientNetwork.send(new QueueActionPayload(0, 0));
        host.tick();
        assertTrue(host.line("/music next").contains("[Steve] 没有下一首，已停止当前歌曲"));
        assertNull(MusicPlayer.currentSong());
    }

    @Test
    void pauseReachesEveryoneAndJoinersGetTheShiftedSong() {
        pick("1901000101");
        long start = MusicPlayer.currentSong().startAtMillis();
        assertTrue(host.line("/music pause").contains("[Alex] <- cloudmusic_sync:pause_state PauseStatePayload[paused=true]"));
        assertTrue(MusicPlayer.isPaused());
        // After a 1.0 s pause the rejoin must show startAtMillis moved by at least 900 ms; the 100
        // ms gap allows for tick timing.
        host.waitSeconds(1.0);
        host.line("leave");
        host.line("join");
        assertTrue(MusicPlayer.isPaused());
        assertTrue(MusicPlayer.currentSong().startAtMillis() - start >= 900);
        assertTrue(host.line("/music pause").contains("PauseStatePayload[paused=false]"));
        assertFalse(MusicPlayer.isPaused());
        host.line("leave");
        host.line("join");
        // the resume moved the server's timeline too
        assertTrue(MusicPlayer.currentSong().startAtMillis() - start >= 900);
    }

    @Test
    void nowShowsSongPauseAndNext() {
        assertTrue(host.line("/music now").contains("[Steve] 当前没有播放歌曲"));
        pick("1901000101", "1901000102");
        assertTrue(host.line("/music now").contains("[Steve] 正在播放：S1901000101 | 下一首：S1901000102"));
        host.line("/music pause");
        // Mode 3 chooses the next song at random, so /music now shows 随机选择 instead of a title.
        ClientNetwork.send(new PlaybackModePayload(3));
        host.tick();
        assertTrue(host.line("/music now").contains("[Steve] 正在播放：S1901000101 [已暂停] | 下一首：随机选择"));
    }

    @Test
    void volumeCommandsSetSaveAndReachTheChannel() throws Exception {
        host.line("/music volume");
        assertInstanceOf(VolumeScreen.class, host.minecraft().screen);
        pick("1901000104");
        assertTrue(host.waitUntil(Host::channelPlaying, 6));
        assertTrue(host.line("/music volume 30").contains("[Steve] 云听歌音量已设为 30%"));
        assertTrue(Files.readString(CONFIG.resolve("cloudmusic-sync.properties")).contains("volume=30"));
        // Volume 30 reaches the channel as gain 0.3F; the exact float compare holds because both
        // sides are the same float literal.
        assertTrue(host.waitUntil(() -> Host.channelVolume() == 0.3F, 2));
        assertTrue(host.line("/music mute").contains("已静音"));
        assertTrue(host.waitUntil(() -> Host.channelVolume() == 0.0F, 2));
        // Muting twice restores the saved 30 % instead of resetting it.
        assertTrue(host.line("/music mute").contains("音量恢复为 30%"));
        assertEquals(30, VolumeSettings.volume());
    }

    @Test
    void logoutDeletesTheSavedLogin() throws Exception {
        Path file = CONFIG.resolve("cloudmusic-sync-account.properties");
        // The backslash escapes the equals sign in the properties format, so the stored cookie
        // reads MUSIC_U=standin_vip_01.
        Files.writeString(file, "cookie=MUSIC_U\\=standin_vip_01\nnickname=x\n");
        CloudMusicAuth.load();
        assertTrue(CloudMusicAuth.loggedIn());
        assertTrue(host.line("/music logout").contains("已退出网易云账号"));
        assertFalse(Files.exists(file));
        assertFalse(CloudMusicAuth.loggedIn());
    }

    @Test
    void joinLeaveAndStopSyncAndResetPlayback() {
        pick("1901000101", "1901000102");
        host.line("leave");
        assertNull(MusicPlayer.currentSong());
        assertTrue(QueueState.songs().isEmpty());
        host.line("join");
        assertEquals("1901000101", MusicPlayer.currentSong().songId());
        assertEquals("1901000102", QueueState.songs().get(0).id());
        assertEquals(ListeningState.PUBLIC, ListeningState.mode());
        String out = host.line("stop");
        assertTrue(out.contains("[Alex] <- cloudmusic_sync:listening_state ListeningStatePayload[json={\"mode\":0}]"));
        assertTrue(out.contains("QueuePayload[json={\"mode\":0,\"hasPrevious\":false,\"songs\":[]}]"));
        assertFalse(out.contains("PlayPayload"));
        assertNull(MusicPlayer.currentSong());
    }

    /**
     * Returns the first field declared on the object's own class whose type fits; fields of
     * superclasses are not searched.
     */
    private static Object field(Object owner, Class<?> type) throws Exception {
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (type.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return field.get(owner);
            }
        }
        throw new NoSuchFieldException(type.getName());
    }

    @Test
    @SuppressWarnings("unchecked")
    void soundEngineHooksKeepPauseAndDropTheChannelCache() throws Exception {
        pick("1901000104", "1901000105");
        assertTrue(host.waitUntil(Host::channelPlaying, 6));
        Object engine = field(host.minecraft().getSoundManager(), net.minecraft.client.sounds.SoundEngine.class);
        Library library = (Library) field(engine, Library.class);
        // The channel list is found as the first List field of Library.
        List<Channel> channels = (List<Channel>) field(library, List.class);
        // The last channel in the list is taken as the one playing the picked song.
        Channel channel = channels.get(channels.size() - 1);
        // preventUnpause is false while playing, true once paused, and false for a new Channel
        // that plays no song.
        assertFalse(VolumeAudioDevice.preventUnpause(channel));
        host.line("/music pause");
        assertTrue(VolumeAudioDevice.preventUnpause(channel));
        assertFalse(VolumeAudioDevice.preventUnpause(new Channel()));
        // The second /music pause resumes, so the cleanup checks below run on a playing channel.
        host.line("/music pause");
        // Cleanup of a different Library leaves the song's channel running; only its own library
        // stops it.
        VolumeAudioDevice.beforeLibraryCleanup(new Library());
        host.waitSeconds(0.3);
        assertFalse(channel.isStopped());
        VolumeAudioDevice.beforeLibraryCleanup(library);
        assertTrue(host.waitUntil(channel::isStopped, 2));
        host.line("/music next");
        // the next song plays on a fresh channel
        assertTrue(host.waitUntil(() -> Host.channelPlaying() && !channels.isEmpty()
                && channels.get(channels.size() - 1) != channel, 6));
    }
}
