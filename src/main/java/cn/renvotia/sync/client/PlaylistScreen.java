/*
 * Loads the account's playlists once, shows them ten per page in two columns, and on a click
 * fetches that playlist's tracks and imports up to MAX_IMPORT of them. Both fetches are
 * asynchronous; their results are handled on the client thread and compared with requestSerial,
 * which each new request and onClose increment, so an outdated reply is ignored. While loading is
 * set, every playlist and page button is disabled. In personal mode the tracks go to
 * PersonalPlayback; otherwise they become JSON in a PlaylistImportPayload, and after either the
 * screen returns to its parent.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.net.PlaylistImportPayload;

import com.google.gson.JsonArray;
import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

/**
 * Lists the account's playlists, ten to a page, and imports the chosen one into the public queue
 * or, in personal mode, into PersonalPlayback.
 */
final class PlaylistScreen extends Screen {
    /**
     * The server keeps at most this many songs of one import, so no more are sent.
     */
    private static final int MAX_IMPORT = 500;
    /**
     * Screen restored on close and after a successful import.
     */
    private final Screen parent;
    /**
     * Empty until the first fetch succeeds, then an immutable copy of the result.
     */
    private List<CloudMusicAuth.PlaylistInfo> playlists = List.of();
    /**
     * Zero-based page; only the page buttons change it, and their active flags keep it within the
     * list.
     */
    private int page;
    /**
     * True while a fetch is in flight; init disables buttons from it.
     */
    private boolean loading;
    /**
     * Survives rebuilds, so the list is fetched only once per screen instance.
     */
    private boolean requested;
    /**
     * Identifies the newest request; a callback whose captured serial differs returns without
     * touching state.
     */
    private int requestSerial;
    private String status = "正在读取你的网易云歌单……";
    private int statusColor = 0xFFFFFF77;

    PlaylistScreen(Screen parent) {
        super(Component.literal("我的网易云歌单"));
        this.parent = parent;
    }

    @Override
    protected void init() {
        if (!requested) {
            // Only the first init loads the list; rebuilds reuse it.
            requested = true;
            loadPlaylists();
        }
        // At most 380 wide, narrowed to leave 15 pixels each side on small windows.
        int panelWidth = Math.min(380, this.width - 30);
        int x = (this.width - panelWidth) / 2;
        int y = 42;
        int gap = 6;
        // Two columns share the width minus the gap: 380 gives (380-6)/2 = 187 each.
        int itemWidth = (panelWidth - gap) / 2;
        // Two columns of five, as on the search screen.
        for (int i = 0; i < 10 && page * 10 + i < playlists.size(); i++) {
            // i/5 picks the column and i%5 the row; i = 7 lands in column 1, row 2.
            CloudMusicAuth.PlaylistInfo playlist = playlists.get(page * 10 + i);
            Button button = addRenderableWidget(Button.builder(Component.literal(MusicSearchScreen.trim(playlist.name(), 14)
                            + " (" + playlist.trackCount() + " 首)"), b -> choose(playlist))
                    .bounds(x + (i / 5) * (itemWidth + gap), y + 31 + (i % 5) * 24, itemWidth, 20)
                    .build());
            // Disabled while loading so a second import cannot start.
            button.active = !loading;
        }
        Button previousPage = addRenderableWidget(Button.builder(Component.literal("上一页"), button -> {
            page--;
            rebuildWidgets();
        }).bounds(x, y + 154, 82, 20).build());
        previousPage.active = page > 0 && !loading;
        Button nextPage = addRenderableWidget(Button.builder(Component.literal("下一页"), button -> {
            page++;
            rebuildWidgets();
        }).bounds(x + panelWidth - 82, y + 154, 82, 20).build());
        // With 25 playlists, page 1 checks 20 < 25 and is enabled; page 2 checks 30 < 25 and is
        // not.
        nextPage.active = (page + 1) * 10 < playlists.size() && !loading;
        // Centred between the two page buttons on the same line.
        addRenderableWidget(Button.builder(Component.literal("返回主菜单"), button -> onClose())
                .bounds(this.width / 2 - 55, y + 154, 110, 20)
                .build());
    }

    private void loadPlaylists() {
        loading = true;
        // Captured so the callback can tell whether it is still the newest request.
        int serial = ++requestSerial;
        // Replies may arrive on another thread, so they are handed to the client thread first.
        CloudMusicAuth.fetchPlaylists().whenComplete((found, error) -> this.minecraft.execute(() -> {
            // A close or a later request has bumped the serial, so this reply is dropped.
            if (serial != requestSerial) {
                return;
            }
            loading = false;
            if (error != null) {
                status = message(error, "读取网易云歌单失败，请稍后重试");
                statusColor = 0xFFFF7777;
            } else {
                playlists = List.copyOf(found);
                status = playlists.isEmpty() ? "这个账号还没有歌单" : "点击歌单即可导入全部歌曲";
                statusColor = playlists.isEmpty() ? 0xFFFFFF77 : 0xFFAAAAAA;
            }
            // Rebuilds to show the loaded list and re-enable the buttons.
            this.rebuildWidgets();
        }));
    }

    private void choose(CloudMusicAuth.PlaylistInfo playlist) {
        // Ignores clicks while any fetch is running.
        if (loading) {
            return;
        }
        loading = true;
        status = "正在读取歌单歌曲：" + playlist.name();
        statusColor = 0xFFFFFF77;
        int serial = ++requestSerial;
        // Rebuilt now so the buttons appear disabled during the fetch.
        this.rebuildWidgets();
        CloudMusicAuth.fetchPlaylistTracks(playlist.id()).whenComplete((tracks, error) -> this.minecraft.execute(
                () -> acceptTracks(serial, tracks, error)));
    }

    private void acceptTracks(int serial, CloudMusicAuth.PlaylistTracks tracks, Throwable error) {
        // Ignore replies that a newer request or a close has superseded.
        if (serial != requestSerial) {
            return;
        }
        loading = false;
        // An error and an empty playlist both leave the screen open with a message and the buttons
        // enabled again.
        if (error != null || tracks.tracks().isEmpty()) {
            status = error != null ? message(error, "读取歌单歌曲失败，请稍后重试") : "歌单里没有可导入的歌曲";
            statusColor = 0xFFFF7777;
            this.rebuildWidgets();
            return;
        }
        // A view of at most the first 500 tracks; a 620-track playlist imports its first 500.
        List<CloudMusicAuth.TrackInfo> songs = tracks.tracks().subList(0, Math.min(MAX_IMPORT, tracks.tracks().size()));
        if (ListeningState.personal()) {
            // Personal mode keeps the tracks on the client; nothing is sent to the server.
            PersonalPlayback.addAll(songs);
            ClientMessages.send(this.minecraft.player, Component.literal("§a已将歌单 " + tracks.name() + " 的 "
                    + songs.size() + " 首歌曲加入个人播放，歌曲资料未发送给服务器"));
        } else {
            // The shape CloudMusicSync.parseSubmittedTracks reads.
            JsonArray array = new JsonArray();
            // Each track becomes an object with id, title, artist, duration and cover.
            for (CloudMusicAuth.TrackInfo song : songs) {
                JsonObject json = new JsonObject();
                json.addProperty("id", song.id());
                json.addProperty("title", song.title());
                json.addProperty("artist", song.artist());
                json.addProperty("duration", song.duration());
                json.addProperty("cover", song.coverUrl());
                array.add(json);
            }
            JsonObject root = new JsonObject();
            root.add("tracks", array);
            // The whole array travels as a single JSON string.
            ClientNetwork.send(new PlaylistImportPayload(root.toString()));
            ClientMessages.send(this.minecraft.player, Component.literal("§7已提交歌单导入请求：" + tracks.name()
                    + "（" + songs.size() + " 首）"));
        }
        // Only a successful import closes the screen; failures return earlier.
        ClientScreens.set(this.minecraft, parent);
    }

    private static String message(Throwable error, String fallback) {
        // Results of whenComplete arrive wrapped in CompletionException, so the inner cause gives
        // the useful message; a null message falls back to the given text.
        Throwable cause = error instanceof CompletionException && error.getCause() != null ? error.getCause() : error;
        return cause.getMessage() == null ? fallback : cause.getMessage();
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        this.extractTransparentBackground(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
        context.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
        context.centeredText(this.font, status, this.width / 2, 48, statusColor);
        // The page number is drawn only when there is more than one page.
        if (playlists.size() > 10) {
            context.centeredText(this.font, "第 " + (page + 1) + " 页", this.width / 2, 221, 0xFF888888);
        }
    }

    @Override
    public void onClose() {
        // Bumping the serial makes any pending callback return early instead of updating or
        // closing a screen that is gone.
        requestSerial++;
        ClientScreens.set(this.minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        // The game keeps running while this screen is open.
        return false;
    }
}
