/*
 * Main music menu. Navigation buttons open sub-screens with this menu as their parent. The
 * previous, pause, next and mode buttons act on local playback when ListeningState.personal() is
 * true, and otherwise send a request payload to the server. tick refreshes button states and
 * labels from QueueState and MusicPlayer. init calls tick once so the first frame already matches.
 * Closing returns to the parent screen and then asks MusicPlayer to reapply its pause state.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.net.NextSongPayload;
import cn.renvotia.sync.net.PauseActionPayload;
import cn.renvotia.sync.net.PlaybackModePayload;
import cn.renvotia.sync.net.QueueActionPayload;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class MusicMenuScreen extends Screen {
    private final Screen parent;
    private Button previousButton;
    private Button pauseButton;
    private Button nextButton;
    private Button modeButton;

    MusicMenuScreen(Screen parent) {
        super(Component.literal("云听歌"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        int panelWidth = 220;
        int x = (this.width - panelWidth) / 2;
        // The top is held at 34 or more so the two text lines drawn 27 and 14 pixels above stay on
        // screen. extractRenderState recomputes the same expression, so the two must stay in step.
        int y = Math.max(34, this.height / 2 - 98);

        addRenderableWidget(Button.builder(Component.literal("搜索点歌"), button -> ClientScreens.set(this.minecraft, new MusicSearchScreen(this)))
                .bounds(x, y, panelWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("我的网易云歌单"), button -> openPlaylist())
                .bounds(x, y + 25, panelWidth, 20).build());
        previousButton = addRenderableWidget(Button.builder(Component.literal("上一首"), button -> {
            if (ListeningState.personal()) PersonalPlayback.queueAction(QueueActionPayload.PREVIOUS, 0);
            else ClientNetwork.send(new QueueActionPayload(QueueActionPayload.PREVIOUS, 0));
        }).bounds(x, y + 50, 70, 20).build());
        pauseButton = addRenderableWidget(Button.builder(Component.literal("暂停"), button -> {
            if (ListeningState.personal()) PersonalPlayback.togglePause();
            else ClientNetwork.send(new PauseActionPayload());
        }).bounds(x + 75, y + 50, 70, 20).build());
        nextButton = addRenderableWidget(Button.builder(Component.literal("下一首"), button -> {
            if (ListeningState.personal()) PersonalPlayback.next();
            else ClientNetwork.send(new NextSongPayload());
        }).bounds(x + 150, y + 50, 70, 20).build());
        modeButton = addRenderableWidget(Button.builder(Component.literal("播放模式"), button -> {
            // The mode cycles through 0..3, wrapping from 3 back to 0. The button's label is
            // updated by tick from QueueState, not here.
            int next = (QueueState.mode() + 1) % 4;
            if (ListeningState.personal()) PersonalPlayback.setMode(next);
            else ClientNetwork.send(new PlaybackModePayload(next));
        }).bounds(x, y + 75, panelWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("已点歌曲 / 播放队列"), button -> ClientScreens.set(this.minecraft, new PlaybackControlScreen(this)))
                .bounds(x, y + 100, panelWidth, 20).build());
        addRenderableWidget(Button.builder(Component.literal("音量设置"), button -> ClientScreens.set(this.minecraft, new VolumeScreen(this)))
                .bounds(x, y + 125, 107, 20).build());
        addRenderableWidget(Button.builder(Component.literal("HUD 设置"), button -> ClientScreens.set(this.minecraft, new HudSettingsScreen(this)))
                .bounds(x + 113, y + 125, 107, 20).build());
        addRenderableWidget(Button.builder(Component.literal("音乐账号"), button -> ClientScreens.set(this.minecraft, new AccountScreen(this)))
                .bounds(x, y + 150, 107, 20).build());
        addRenderableWidget(Button.builder(Component.literal("收听模式：" + ListeningState.modeName()), button ->
                ClientScreens.set(this.minecraft, new ListeningModeScreen(this))).bounds(x + 113, y + 150, 107, 20).build());
        addRenderableWidget(Button.builder(Component.literal("关闭"), button -> onClose())
                .bounds(x, y + 175, panelWidth, 20).build());
        // Runs after all four button fields are assigned, because tick dereferences each of them.
        tick();
    }

    @Override
    public void tick() {
        previousButton.active = QueueState.hasPrevious();
        pauseButton.active = MusicPlayer.currentSong() != null;
        pauseButton.setMessage(Component.literal(MusicPlayer.isPaused() ? "继续" : "暂停"));
        // Next stays enabled while a song is playing, even when the queue reports no next entry.
        nextButton.active = QueueState.hasNext() || MusicPlayer.currentSong() != null;
        modeButton.setMessage(Component.literal("播放模式：" + QueueState.modeName()));
    }

    private void openPlaylist() {
        // Playlists need a login, so without one the QR login screen opens instead, with this menu
        // as its parent.
        if (!CloudMusicAuth.loggedIn()) ClientScreens.set(this.minecraft, new QrLoginScreen(this));
        else ClientScreens.set(this.minecraft, new PlaylistScreen(this));
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor graphics, int mouseX, int mouseY, float delta) {
        extractTransparentBackground(graphics);
        super.extractRenderState(graphics, mouseX, mouseY, delta);
        int menuY = Math.max(34, this.height / 2 - 98);
        graphics.centeredText(this.font, this.title, this.width / 2, menuY - 27, 0xFFFFFFFF);
        // Shows the title of the playing song, or a not-playing notice.
        graphics.centeredText(this.font, MusicPlayer.currentSong() == null ? "当前未播放" : "正在播放：" + MusicPlayer.currentSong().title(),
                this.width / 2, menuY - 14, 0xFF9EDAE8);
    }

    @Override
    public void onClose() {
        ClientScreens.set(this.minecraft, this.parent);
        MusicPlayer.reapplyPause();
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }
}
