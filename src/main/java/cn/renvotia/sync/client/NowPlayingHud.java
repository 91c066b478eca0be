/*
 * Draws the now-playing panel each frame from MusicPlayer's current song and elapsed time, and
 * adds a next-up line from QueueState. The panel is laid out in unscaled units and then translated
 * and scaled by HudSettings. Its position is the HudSettings fraction of the free screen space.
 * Nothing is drawn when the HUD is hidden, when no song or player exists, or once elapsed time
 * reaches a known duration.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.net.PlayPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;
import net.minecraft.client.renderer.RenderPipelines;
import net.minecraft.resources.Identifier;

final class NowPlayingHud {
    private static final int WIDTH = 210;
    private static final int HEIGHT = 56;
    /**
     * Adds one more row for the next-song line.
     */
    private static final int HEIGHT_WITH_NEXT = 67;
    private static final int COVER = 42;

    private NowPlayingHud() {
    }

    static void extract(GuiGraphicsExtractor context, DeltaTracker tracker) {
        PlayPayload song = MusicPlayer.currentSong();
        Minecraft client = Minecraft.getInstance();
        if (!HudSettings.visible() || song == null || client.player == null) {
            return;
        }
        long elapsed = MusicPlayer.elapsedMillis();
        long duration = song.durationMillis();
        // Hides the panel as soon as a song with a known duration runs out, even if MusicPlayer
        // still reports the song.
        if (duration > 0L && elapsed >= duration) {
            return;
        }

        float scale = (float) HudSettings.scale();
        int scaledWidth = Math.round(WIDTH * scale);
        int panelHeight = QueueState.hasNext() ? HEIGHT_WITH_NEXT : HEIGHT;
        int scaledHeight = Math.round(panelHeight * scale);
        // The free space left after the scaled panel and an 8-pixel margin on each side. With a
        // GUI width of 400 and scale 1, availableX is 174, and a horizontal setting of 0.5 gives x
        // = 8 + 87 = 95.
        int availableX = context.guiWidth() - scaledWidth - 16;
        int availableY = context.guiHeight() - scaledHeight - 16;
        int x = 8 + (int) Math.round(availableX * HudSettings.horizontal());
        int y = 8 + (int) Math.round(availableY * HudSettings.vertical());
        Font font = client.font;

        // Everything below uses panel-local, unscaled coordinates; the matching popMatrix keeps
        // the transform from affecting later HUD drawing.
        context.pose().pushMatrix();
        context.pose().translate(x, y);
        context.pose().scale(scale);
        context.fill(0, 0, WIDTH, panelHeight, 0xBB101820);
        context.outline(0, 0, WIDTH, panelHeight, 0xAA4CC9F0);

        Identifier cover = CoverArt.texture();
        if (cover != null) {
            context.blit(RenderPipelines.GUI_TEXTURED, cover, 7, 7, 0.0F, 0.0F, COVER, COVER, 64, 64);
        } else {
            context.fill(7, 7, 7 + COVER, 7 + COVER, 0xFF263640);
            context.centeredText(font, "♪", 28, 24, 0xFF79DDF5);
        }

        int contentX = 7 + COVER + 7;
        int contentWidth = WIDTH - contentX - 7;
        // A paused song shows the play glyph, and a playing song shows a note, followed by the
        // listening mode name.
        String title = trim(font, (MusicPlayer.isPaused() ? "▶ " : "♫ ") + song.title() + "  [" + ListeningState.modeName() + "]", contentWidth);
        String artist = trim(font, song.artist(), contentWidth);
        context.text(font, title, contentX, 7, 0xFFFFFFFF, true);
        context.text(font, artist, contentX, 19, 0xFFB9C6CF, false);

        int progressX = contentX;
        int progressY = 33;
        int progressWidth = contentWidth;
        context.fill(progressX, progressY, progressX + progressWidth, progressY + 4, 0xFF34414A);
        // The ratio is capped at 1, and an unknown duration leaves the bar empty.
        double ratio = duration > 0L ? Math.min(1.0D, elapsed / (double) duration) : 0.0D;
        context.fill(progressX, progressY, progressX + (int) Math.round(progressWidth * ratio), progressY + 4, 0xFF36C5F0);

        String time = format(elapsed) + " / " + (duration > 0L ? format(duration) : "--:--");
        context.text(font, time, WIDTH - 7 - font.width(time), 41, 0xFFB9C6CF, false);
        if (QueueState.hasNext()) {
            String suffix = QueueState.queuedSongs() > 1 ? "  (队列 " + QueueState.queuedSongs() + " 首)" : "";
            // In mode 3 no single next title is shown, only the queue count. Other modes show the
            // count only when more than one song is queued.
            String next = QueueState.mode() == 3
                    ? "下一首：随机选择  (队列 " + QueueState.queuedSongs() + " 首)"
                    : "下一首：" + QueueState.nextTitle() + " - " + QueueState.nextArtist() + suffix;
            next = trim(font, next, WIDTH - 14);
            context.text(font, next, 7, 54, 0xFF9EDAE8, false);
        }
        context.pose().popMatrix();
    }

    private static String trim(Font font, String text, int maxWidth) {
        if (font.width(text) <= maxWidth) {
            return text;
        }
        // Cuts the text to fit maxWidth pixels, keeping room for the ellipsis glyph.
        return font.plainSubstrByWidth(text, Math.max(0, maxWidth - font.width("…"))) + "…";
    }

    private static String format(long millis) {
        long seconds = Math.max(0L, millis / 1000L);
        return "%d:%02d".formatted(seconds / 60, seconds % 60);
    }
}
