/*
 * Shows the queue five songs to a page, with per-row play, move and remove buttons and shared
 * previous, pause, next and clear controls, all created anew by init on every rebuild. Each action
 * calls PersonalPlayback or sends a payload, chosen by ListeningState.personal() at the moment of
 * the click. The static active field lets refresh() rebuild whichever instance is open when queue
 * or pause state changes, and removed() clears it. tick() recomputes the controls' enabled states
 * and the pause label from QueueState and MusicPlayer.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.net.ClearQueuePayload;
import cn.renvotia.sync.net.NextSongPayload;
import cn.renvotia.sync.net.PauseActionPayload;
import cn.renvotia.sync.net.QueueActionPayload;

import java.util.List;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Queue screen. Like the main menu, each control goes to PersonalPlayback in personal listening
 * mode; otherwise it sends a payload to the server.
 */
final class PlaybackControlScreen extends Screen {
    /**
     * Rows per page; the controls are placed from this constant rather than the number of rows
     * shown, so they stay put on a short last page.
     */
    private static final int PAGE_SIZE = 5;
    /**
     * Points at the open instance so refresh() can rebuild it when the queue or pause state
     * changes.
     */
    private static PlaybackControlScreen active;
    /**
     * Screen restored by onClose.
     */
    private final Screen parent;
    /**
     * Zero-based page index; it survives rebuildWidgets because only init's widgets are recreated,
     * not the screen's fields.
     */
    private int page;
    /**
     * The four control buttons are kept as fields because tick() updates them; they are assigned
     * in init before init's own call to tick().
     */
    private Button previousButton;
    private Button pauseButton;
    private Button nextButton;
    private Button clearButton;

    PlaybackControlScreen(Screen parent) {
        super(Component.literal("已点歌曲 / 播放队列"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        // Set on every init, including rebuilds, so refresh() always reaches the current instance.
        active = this;
        int width = 300;
        int x = (this.width - width) / 2;
        // The top is held at 46 or lower so the three header lines drawn at y-40, y-27 and y-14
        // stay on screen.
        int y = Math.max(46, this.height / 2 - 90);
        // Clamp example: with 12 songs the last page is (12-1)/5 = 2; with none, (0-1)/5 truncates
        // to 0 in Java, so page stays 0.
        List<QueueState.Song> songs = QueueState.songs();
        // A shrunken queue can leave the page past its end, so it is pulled back to the last one.
        page = Math.max(0, Math.min(page, (songs.size() - 1) / PAGE_SIZE));

        // Stops at whichever comes first, the page end or the list end; page 2 of 12 songs shows
        // indices 10 and 11 only.
        for (int row = 0; row < PAGE_SIZE && page * PAGE_SIZE + row < songs.size(); row++) {
            int index = page * PAGE_SIZE + row;
            QueueState.Song song = songs.get(index);
            // Rows are 22 pixels apart: a 20-pixel button plus a 2-pixel gap.
            int rowY = y + row * 22;
            // The song's own button plays it now.
            addRenderableWidget(Button.builder(Component.literal((index + 1) + ". " + MusicSearchScreen.trim(song.title(), 14)
                            + " - " + MusicSearchScreen.trim(song.artist(), 8)), button -> queueAction(QueueActionPayload.PLAY_NOW, index))
                    .bounds(x, rowY, 162, 20).build());
            // The lambdas capture the absolute queue index, not the row, so actions name the
            // song's position in the whole queue.
            Button up = addRenderableWidget(Button.builder(Component.literal("上移"),
                    button -> queueAction(QueueActionPayload.MOVE_UP, index)).bounds(x + 166, rowY, 42, 20).build());
            // The first song cannot move up and the last cannot move down.
            up.active = index > 0;
            Button down = addRenderableWidget(Button.builder(Component.literal("下移"),
                    button -> queueAction(QueueActionPayload.MOVE_DOWN, index)).bounds(x + 212, rowY, 42, 20).build());
            down.active = index < songs.size() - 1;
            addRenderableWidget(Button.builder(Component.literal("移除"),
                    button -> queueAction(QueueActionPayload.REMOVE, index)).bounds(x + 258, rowY, 42, 20).build());
        }

        // Placed below a full page of rows plus a 6-pixel gap.
        int controlsY = y + PAGE_SIZE * 22 + 6;
        // PREVIOUS applies to no row, so index 0 is passed only to fill the field.
        previousButton = addRenderableWidget(Button.builder(Component.literal("上一首"),
                button -> queueAction(QueueActionPayload.PREVIOUS, 0)).bounds(x, controlsY, 72, 20).build());
        pauseButton = addRenderableWidget(Button.builder(Component.literal("暂停"), button -> {
            // Personal mode toggles locally; otherwise the server decides the new pause state.
            if (ListeningState.personal()) PersonalPlayback.togglePause();
            else ClientNetwork.send(new PauseActionPayload());
        }).bounds(x + 76, controlsY, 72, 20).build());
        nextButton = addRenderableWidget(Button.builder(Component.literal("下一首"), button -> {
            if (ListeningState.personal()) PersonalPlayback.next();
            else ClientNetwork.send(new NextSongPayload());
        }).bounds(x + 152, controlsY, 72, 20).build());
        clearButton = addRenderableWidget(Button.builder(Component.literal("清空"), button -> {
            if (ListeningState.personal()) PersonalPlayback.clear();
            else ClientNetwork.send(new ClearQueuePayload());
        }).bounds(x + 228, controlsY, 72, 20).build());

        // Page buttons only change page and rebuild; their active flags below keep page in range.
        Button previousPage = addRenderableWidget(Button.builder(Component.literal("上一页"), button -> {
            page--;
            rebuildWidgets();
        }).bounds(x, controlsY + 25, 72, 20).build());
        previousPage.active = page > 0;
        Button nextPage = addRenderableWidget(Button.builder(Component.literal("下一页"), button -> {
            page++;
            rebuildWidgets();
        }).bounds(x + 228, controlsY + 25, 72, 20).build());
        // Enabled only if a song lies past this page: page 1 of 10 songs gives (1+1)*5 = 10, not
        // less than 10, so it is disabled.
        nextPage.active = (page + 1) * PAGE_SIZE < songs.size();
        addRenderableWidget(Button.builder(Component.literal("返回"), button -> onClose())
                .bounds(x + 76, controlsY + 25, 148, 20).build());
        // Sets enabled states and the pause label now, so the first frame does not show the
        // defaults.
        tick();
    }

    @Override
    public void tick() {
        // A current song counts as playing even while paused, so pause can also resume.
        boolean playing = MusicPlayer.currentSong() != null;
        previousButton.active = QueueState.hasPrevious();
        pauseButton.active = playing;
        pauseButton.setMessage(Component.literal(MusicPlayer.isPaused() ? "继续" : "暂停"));
        // Next and clear need something to act on: a queued song or the current one.
        nextButton.active = QueueState.hasNext() || playing;
        clearButton.active = QueueState.hasNext() || playing;
    }

    /**
     * The chosen path is re-read on every click, not fixed when the screen opened.
     */
    private static void queueAction(int action, int index) {
        // The same action codes go to both paths.
        if (ListeningState.personal()) PersonalPlayback.queueAction(action, index);
        else ClientNetwork.send(new QueueActionPayload(action, index));
    }

    /**
     * Does nothing when no instance is open.
     */
    static void refresh() {
        // Rebuilding re-reads QueueState and re-clamps page, so a shrunken queue cannot leave an
        // empty page.
        if (active != null) {
            active.rebuildWidgets();
        }
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        // Background first, then widgets, then the header text on top.
        extractTransparentBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        // Same formula as init, so the header lines sit right above the first row.
        int y = Math.max(46, this.height / 2 - 90);
        graphics.centeredText(this.font, this.title, this.width / 2, y - 40, 0xFFFFFFFF);
        graphics.centeredText(this.font, MusicPlayer.currentSong() == null ? "当前未播放"
                        : "正在播放：" + MusicPlayer.currentSong().title() + (MusicPlayer.isPaused() ? " [已暂停]" : ""),
                this.width / 2, y - 27, 0xFF9EDAE8);
        graphics.centeredText(this.font, "播放模式：" + QueueState.modeName() + "  |  队列 " + QueueState.queuedSongs() + " 首",
                this.width / 2, y - 14, 0xFFAAAAAA);
        // The message sits in the first row's area at y+6, which is free when no rows exist.
        if (!QueueState.hasNext()) {
            graphics.centeredText(this.font, "播放队列为空", this.width / 2, y + 6, 0xFF888888);
        }
    }

    @Override
    public void removed() {
        // Clears only its own reference, so a newer instance registered meanwhile is kept.
        if (active == this) {
            active = null;
        }
        super.removed();
    }

    @Override
    public void onClose() {
        // Switching screens leads to removed(), which clears active.
        ClientScreens.set(this.minecraft, this.parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
