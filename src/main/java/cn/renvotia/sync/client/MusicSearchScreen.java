/*
 * Runs a song search and pick screen. The search button fixes the query and asks
 * CloudMusicAuth.searchSongs for one page of results. The reply comes back on the client thread
 * through acceptResult, which stores the page and rebuilds the widgets so that init lays out up to
 * ten result buttons. Clicking a result calls choose, which prepares the audio URL. Then submit
 * either adds the track to personal playback or sends it to the server as JSON, and returns to the
 * parent screen. The counters requestSerial and choiceSerial let late async replies be dropped
 * once a newer request or a close has replaced them.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.net.SelectSongPayload;

import com.google.gson.JsonObject;

import java.util.List;
import java.util.concurrent.CompletionException;

import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.gui.components.Button;
import net.minecraft.client.gui.components.EditBox;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;

final class MusicSearchScreen extends Screen {
    private final Screen parent;
    private final String initialQuery;
    private EditBox queryBox;
    /**
     * Holds the current page of results. It is replaced rather than changed in place, and it is
     * emptied while a request is running.
     */
    private List<CloudMusicAuth.TrackInfo> results = List.of();
    private int page;
    private boolean hasMore;
    /**
     * The query fixed by the last search click. Paging reuses it, so text edited in the box
     * without clicking search does not change which pages load.
     */
    private String searchedQuery = "";
    private boolean searching;
    /**
     * True only when a non-blank initial query was given. init clears it, so the search fires once
     * and not on every rebuild.
     */
    private boolean autoSearch;
    /**
     * Raised on each page request; acceptResult drops any reply whose serial no longer matches.
     */
    private int requestSerial;
    /**
     * Raised on each first-song choice and on close, so a pending prepare callback for an
     * abandoned choice does not submit.
     */
    private int choiceSerial;
    private String status = "输入歌曲名后点击搜索";
    private int statusColor = 0xFFAAAAAA;

    MusicSearchScreen(Screen parent) {
        this(parent, "");
    }

    MusicSearchScreen(Screen parent, String initialQuery) {
        super(Component.literal("搜索点歌"));
        this.parent = parent;
        this.initialQuery = initialQuery == null ? "" : initialQuery.trim();
        this.autoSearch = !this.initialQuery.isBlank();
    }

    @Override
    protected void init() {
        int panelWidth = Math.min(380, this.width - 30);
        int x = (this.width - panelWidth) / 2;
        int y = 42;
        // init runs again on every rebuild, so the typed text is carried over from the old box.
        // The initial query is used only while no box exists yet.
        String previous = queryBox == null ? initialQuery : queryBox.getValue();
        queryBox = new EditBox(this.font, x, y, panelWidth - 82, 20, Component.literal("歌曲名"));
        queryBox.setMaxLength(80);
        queryBox.setHint(Component.literal("输入歌曲名"));
        queryBox.setValue(previous);
        addRenderableWidget(queryBox);

        Button search = addRenderableWidget(Button.builder(Component.literal("搜索"), button -> search())
                .bounds(x + panelWidth - 76, y, 76, 20)
                .build());
        search.active = !searching;

        for (int i = 0; i < results.size(); i++) {
            CloudMusicAuth.TrackInfo result = results.get(i);
            int selection = i;
            // Results fill a two-column grid: indices 0 to 4 go down the left column and 5 to 9
            // down the right. For example, i = 7 gives column 1, row 2.
            int column = i / 5;
            int row = i % 5;
            int gap = 6;
            int itemWidth = (panelWidth - gap) / 2;
            // The displayed number counts across pages, so the first result on page index 2 is
            // labelled 21.
            String label = (page * 10 + i + 1) + ". " + trim(result.title(), 13)
                    + " - " + trim(result.artist(), 8) + " [" + format(result.duration()) + "]";
            addRenderableWidget(Button.builder(Component.literal(label), button -> choose(selection))
                    .bounds(x + column * (itemWidth + gap), y + 31 + row * 24, itemWidth, 20)
                    .build());
        }

        Button previousPage = addRenderableWidget(Button.builder(Component.literal("上一页"), button -> requestPage(page - 1))
                .bounds(x, y + 154, 82, 20)
                .build());
        previousPage.active = page > 0 && !searching;
        Button nextPage = addRenderableWidget(Button.builder(Component.literal("下一页"), button -> requestPage(page + 1))
                .bounds(x + panelWidth - 82, y + 154, 82, 20)
                .build());
        nextPage.active = hasMore && !searching;

        addRenderableWidget(Button.builder(Component.literal("返回主菜单"), button -> onClose())
                .bounds(this.width / 2 - 55, y + 154, 110, 20)
                .build());
        setInitialFocus(queryBox);
        if (autoSearch) {
            autoSearch = false;
            // Deferred with execute so that the search, which rebuilds the widgets, runs after
            // this init has returned.
            this.minecraft.execute(this::search);
        }
    }

    private void search() {
        String query = queryBox.getValue().trim();
        // A blank query only sets an error status without a rebuild, since the status text is
        // drawn every frame.
        if (query.isEmpty()) {
            status = "请输入歌曲名";
            statusColor = 0xFFFF7777;
            return;
        }
        searchedQuery = query;
        requestPage(0);
    }

    private void requestPage(int targetPage) {
        // Negative pages and paging before any search are ignored.
        if (targetPage < 0 || searchedQuery.isBlank()) {
            return;
        }
        searching = true;
        results = List.of();
        status = "正在读取第 " + (targetPage + 1) + " 页……";
        statusColor = 0xFFFFFF77;
        int serial = ++requestSerial;
        // The rebuild removes the old result buttons and disables paging and search while the
        // searching flag is set.
        this.rebuildWidgets();

        // The future may complete off the client thread, so execute moves the state change back
        // onto it.
        CloudMusicAuth.searchSongs(searchedQuery, targetPage).whenComplete((found, error) -> this.minecraft.execute(
                () -> acceptResult(serial, targetPage, found, error)));
    }

    private void acceptResult(int serial, int targetPage, List<CloudMusicAuth.TrackInfo> found, Throwable error) {
        // Ignore responses from requests that were superseded by a newer one
        if (serial != requestSerial) {
            return;
        }
        searching = false;
        if (error != null) {
            // Async failures arrive wrapped in CompletionException; unwrapping shows the
            // underlying message instead.
            Throwable cause = error instanceof CompletionException && error.getCause() != null
                    ? error.getCause()
                    : error;
            results = List.of();
            hasMore = false;
            status = cause.getMessage() == null ? "网易云搜索失败，请稍后重试" : cause.getMessage();
            statusColor = 0xFFFF7777;
        } else {
            results = found == null ? List.of() : List.copyOf(found);
            // page changes only on success, so after a failed request the previous page number
            // stays.
            page = targetPage;
            // A full page of ten is taken to mean more may follow. A result count that is an exact
            // multiple of ten therefore allows one extra, empty page, which is reported as the
            // last page.
            hasMore = results.size() == 10;
            status = results.isEmpty()
                    ? (targetPage > 0 ? "已经到最后一页" : "没有找到相关歌曲")
                    : "点击歌曲即可点播或加入队列";
            statusColor = results.isEmpty() ? 0xFFFFFF77 : 0xFFAAAAAA;
        }
        this.rebuildWidgets();
    }

    private void choose(int selection) {
        if (searching || selection < 0 || selection >= results.size()) {
            return;
        }
        CloudMusicAuth.TrackInfo song = results.get(selection);
        // When nothing is playing, submit waits until the audio URL is prepared, and the searching
        // flag blocks further clicks meanwhile. Otherwise preparation is started and submit
        // follows at once.
        if (MusicPlayer.currentSong() == null) {
            searching = true;
            status = "正在准备第一首歌曲的音频……";
            statusColor = 0xFFFFFF77;
            int serial = ++choiceSerial;
            this.rebuildWidgets();
            CloudMusicAuth.prepareAudioUrl(song.id()).whenComplete((unused, error) -> this.minecraft.execute(() -> {
                // The callback runs on success and on failure alike; only a close or a newer
                // choice, through choiceSerial, stops the submit.
                if (serial == choiceSerial) {
                    submit(song);
                }
            }));
            return;
        }
        CloudMusicAuth.prepareAudioUrl(song.id());
        submit(song);
    }

    private void submit(CloudMusicAuth.TrackInfo song) {
        JsonObject json = new JsonObject();
        json.addProperty("id", song.id());
        json.addProperty("title", song.title());
        json.addProperty("artist", song.artist());
        json.addProperty("duration", song.duration());
        json.addProperty("cover", song.coverUrl());

        // In personal mode the song stays on the client and only enters PersonalPlayback.
        if (ListeningState.personal()) {
            PersonalPlayback.add(song);
            ClientMessages.send(this.minecraft.player, Component.literal("§7已加入个人播放，歌曲资料未发送给服务器"));
        } else {
            ClientNetwork.send(new SelectSongPayload(json.toString()));
            ClientMessages.send(this.minecraft.player, Component.literal("§7已提交点歌请求"));
        }
        ClientScreens.set(this.minecraft, parent);
    }

    @Override
    public void extractRenderState(GuiGraphicsExtractor context, int mouseX, int mouseY, float delta) {
        this.extractTransparentBackground(context);
        super.extractRenderState(context, mouseX, mouseY, delta);
        context.centeredText(this.font, this.title, this.width / 2, 18, 0xFFFFFFFF);
        context.centeredText(this.font, status, this.width / 2, 67, statusColor);
        if (!results.isEmpty()) {
            context.centeredText(this.font, "第 " + (page + 1) + " 页", this.width / 2, 221, 0xFF888888);
        }
    }

    @Override
    public void onClose() {
        // Raising choiceSerial stops a pending first-song preparation from submitting after the
        // screen is left.
        choiceSerial++;
        ClientScreens.set(this.minecraft, parent);
    }

    @Override
    public boolean isPauseScreen() {
        return false;
    }

    /**
     * Cuts the text to max - 1 characters and adds an ellipsis, so the result is max long:
     * trim("abcdef", 4) gives "abc…". max must be at least 1.
     */
    static String trim(String text, int max) {
        return text.length() <= max ? text : text.substring(0, max - 1) + "…";
    }

    /**
     * Shows whole seconds as m:ss and clamps negative values to zero: 185000 ms gives 3:05.
     */
    private static String format(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        return "%d:%02d".formatted(seconds / 60, seconds % 60);
    }
}
