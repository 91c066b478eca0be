/*
 * Two tests drive the playback control screen's queue by clicks. In public mode every action goes
 * through the server and is echoed to Alex; in personal mode Alex must see nothing. Both build a
 * queue with pick, which searches 星河 and clicks a result, and then reorder, play, remove, step
 * back and clear, reading the queue back through rows. THIRD_UP and FIRST_REMOVE are positions in
 * the screen's widget list, so they stay valid only while the row layout described above them
 * holds. Each test stores its own host, which the helpers read.
 */
package cn.renvotia.sync.client;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertFalse;
import static org.junit.jupiter.api.Assertions.assertInstanceOf;
import static org.junit.jupiter.api.Assertions.assertNull;
import static org.junit.jupiter.api.Assertions.assertTrue;

import cn.renvotia.sync.TestHost;

import java.util.List;

import net.minecraft.client.gui.components.AbstractWidget;

import org.junit.jupiter.api.Test;

import standin.host.Host;

class QueueScreenTest {
    // Queue screen widgets: row r (from 0) has its song button at 4r+1, 上移 4r+2, 下移 4r+3, 移除 4r+4.
    private static final String THIRD_UP = "10";
    /**
     * Row 0's 移除 is at 4 * 0 + 4 = 4.
     */
    private static final String FIRST_REMOVE = "4";

    /**
     * Each test assigns this before calling any helper; pick, openQueue, labels and rows all read
     * it.
     */
    private Host host;

    /** J13 public: every action goes to the server, which broadcasts; the screen follows the queue. */
    @Test
    void queueScreenDrivesTheServerQueue() {
        host = TestHost.start(true);
        host.line("stop");
        // 旧唱片 is picked first and becomes the current song, so only the three later picks show up
        // as queue rows.
        pick("旧唱片");
        for (String title : List.of("远山来信", "星河入梦", "银色回声")) {
            host.waitSeconds(0.8); // the server's 750 ms choice cooldown
            pick(title);
        }
        openQueue();
        assertEquals(List.of("1. 远山来信 - 星河乐团", "2. 星河入梦 - 星河乐团", "3. 银色回声 - 星河乐团"), rows());

        String out = host.line("click " + THIRD_UP);
        // Seeing the queue payload in Alex's output shows the reorder was broadcast by the server,
        // not just applied on Steve's screen.
        assertTrue(out.contains("[Alex] <- cloudmusic_sync:queue"), out);
        assertEquals(List.of("1. 远山来信 - 星河乐团", "2. 银色回声 - 星河乐团", "3. 星河入梦 - 星河乐团"), rows());

        // Clicking a row by its label plays that song at once and takes it out of the queue, as
        // the rows check below confirms.
        out = host.line("click 1. 远山来信");
        assertTrue(out.contains("[Alex] ♫ Steve 立即播放了 远山来信"), out);
        assertTrue(out.contains("[Alex] <- cloudmusic_sync:play PlayPayload[songId=1901000104"), out);
        assertEquals("远山来信", MusicPlayer.currentSong().title());
        assertEquals(List.of("1. 银色回声 - 星河乐团", "2. 星河入梦 - 星河乐团"), rows());

        out = host.line("click " + FIRST_REMOVE);
        assertTrue(out.contains("[Alex] ♫ Steve 从队列移除了 银色回声"), out);
        assertEquals(List.of("1. 星河入梦 - 星河乐团"), rows());

        // 上一首 returns to 旧唱片 and puts 远山来信, which was playing, back at the front of the queue.
        out = host.line("click 上一首");
        assertTrue(out.contains("[Alex] ♫ 已切换到上一首：旧唱片"), out);
        assertEquals("旧唱片", MusicPlayer.currentSong().title());
        assertEquals(List.of("1. 远山来信 - 星河乐团", "2. 星河入梦 - 星河乐团"), rows());

        out = host.line("click 清空");
        assertTrue(out.contains("[Alex] <- cloudmusic_sync:stop"), out);
        assertTrue(out.contains("[Alex] ♫ Steve 清空了当前歌曲和播放队列"), out);
        assertNull(MusicPlayer.currentSong());
        assertEquals(List.of(), rows());
        out = host.line("screen");
        // With nothing left, the screen shows the empty-queue text and 上一首 is disabled, which the
        // screen dump marks as (inactive).
        assertTrue(out.contains("\"播放队列为空\""), out);
        assertTrue(out.contains("[上一首] (inactive)"), out);
    }

    /** J13 personal and J16: search picks, modes and queue actions stay in PersonalPlayback. */
    @Test
    void personalModeKeepsTheQueueOnTheClient() {
        host = TestHost.start(true);
        host.line("stop");
        // The switch to personal mode may not take effect at once, so the test waits until
        // ListeningState.personal reports it.
        ListeningState.select(ListeningState.PERSONAL);
        assertTrue(host.waitUntil(ListeningState::personal, 2));
        // Marks the output length so the final checks see only what the personal-mode steps
        // printed.
        int mark = host.output().length();

        host.line("/music");
        // Two clicks of 播放模式 step the mode twice, ending on 单曲循环.
        host.line("click 播放模式");
        host.line("click 播放模式");
        assertEquals("单曲循环", QueueState.modeName()); // also keeps the queue fixed if a song ends
        // Unlike the public test, there are no waits between picks, because the 750 ms cooldown is
        // the server's and these picks are handled on the client.
        for (String title : List.of("旧唱片", "远山来信", "星河入梦", "银色回声")) {
            pick(title);
        }
        assertEquals("旧唱片", MusicPlayer.currentSong().title());
        // The current song counts as already in the personal queue, so picking it again is refused
        // with a chat notice instead of adding a duplicate.
        assertTrue(pick("旧唱片").contains("[Steve] 这首歌已经在个人播放队列中"));

        openQueue();
        assertEquals(List.of("1. 远山来信 - 星河乐团", "2. 星河入梦 - 星河乐团", "3. 银色回声 - 星河乐团"), rows());
        host.line("click " + THIRD_UP);
        assertEquals(List.of("1. 远山来信 - 星河乐团", "2. 银色回声 - 星河乐团", "3. 星河入梦 - 星河乐团"), rows());
        host.line("click 1. 远山来信");
        assertEquals("远山来信", MusicPlayer.currentSong().title());
        assertEquals(List.of("1. 银色回声 - 星河乐团", "2. 星河入梦 - 星河乐团"), rows());
        host.line("click " + FIRST_REMOVE);
        assertEquals(List.of("1. 星河入梦 - 星河乐团"), rows());
        host.line("click 上一首");
        assertEquals("旧唱片", MusicPlayer.currentSong().title());
        assertEquals(List.of("1. 远山来信 - 星河乐团", "2. 星河入梦 - 星河乐团"), rows());

        host.line("click 暂停");
        assertTrue(MusicPlayer.isPaused());
        assertTrue(labels().contains("继续"), labels().toString());
        // 下一首 while paused starts the first queued song and also clears the pause.
        host.line("click 下一首");
        assertEquals("远山来信", MusicPlayer.currentSong().title());
        assertFalse(MusicPlayer.isPaused());
        assertEquals(List.of("1. 星河入梦 - 星河乐团"), rows());
        host.line("click 清空");
        assertNull(MusicPlayer.currentSong());
        assertEquals(List.of(), rows());

        // Nothing reached the server: no line to Alex, no mismatch warning, its queue is empty.
        String since = host.output().substring(mark);
        assertFalse(since.contains("[Alex]"), since);
        assertFalse(since.contains("应由客户端处理"), since);
        assertTrue(host.line("as Alex /music now").contains("[Alex] 当前没有播放歌曲"));
    }

    /** Searches 星河 and chooses the result with this title, as Steve would from chat. */
    private String pick(String title) {
        // Each pick runs a fresh search for 星河, so every title picked must appear among the labels
        // it shows; waitUntil covers results that arrive after the command returns.
        host.line("/music play 星河");
        assertTrue(host.waitUntil(() -> labels().stream().anyMatch(l -> l.contains(title)), 5), title);
        // The mark lets pick return only the output of the click, which callers check for chat
        // lines.
        int mark = host.output().length();
        host.line("click " + title);
        assertTrue(host.waitUntil(() -> !(host.minecraft().screen instanceof MusicSearchScreen), 5), title);
        return host.output().substring(mark);
    }

    private void openQueue() {
        host.line("/music");
        host.line("click 已点歌曲 / 播放队列");
        assertInstanceOf(PlaybackControlScreen.class, host.minecraft().screen);
    }

    private List<String> labels() {
        // With no screen open this gives an empty list instead of failing, so waitUntil conditions
        // can call it at any moment.
        return host.minecraft().screen == null ? List.of()
                : host.minecraft().screen.widgets().stream().map(AbstractWidget::getMessage)
                        .map(message -> message.getString()).toList();
    }

    private List<String> rows() {
        assertInstanceOf(PlaybackControlScreen.class, host.minecraft().screen);
        // Only labels like "1. 远山来信 - 星河乐团" are queue rows; control buttons such as 上一首 don't
        // start with a number and a dot.
        return labels().stream().filter(label -> label.matches("\\d+\\. .*")).toList();
    }
}
