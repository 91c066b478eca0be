/*
 * Draws one to three lines of the current song's lyrics as an overlay, using LyricsSettings for
 * layout and MusicPlayer for timing. Each frame it stops early when lyrics are hidden, there is no
 * song or player, playback is past the duration, or there is no lyric window. Otherwise it sizes
 * the box from the line count and scale, places it in the free screen area by fractions, and draws
 * centred lines under a scale transform. A line too wide for the box is cut and ends with an
 * ellipsis.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.net.PlayPayload;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphicsExtractor;

final class LyricsHud {
	/**
	 * The unscaled box width that every line is centred within.
	 */
	private static final int WIDTH = 340;

	private LyricsHud() {
	}

	static void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker) {
		PlayPayload song = MusicPlayer.currentSong();
		Minecraft minecraft = Minecraft.getInstance();
		if (!LyricsSettings.visible() || song == null || minecraft.player == null) {
			return;
		}
		long elapsed = MusicPlayer.elapsedMillis();
		// A duration of zero or less is treated as unknown, so there is no end cut-off.
		if (song.durationMillis() > 0L && elapsed >= song.durationMillis()) {
			return;
		}
		LyricsState.Window lyrics = LyricsState.window(elapsed);
		if (lyrics == null) {
			return;
		}
		float scale = (float) LyricsSettings.scale();
		int lines = LyricsSettings.lines();
		// Box height is 14 plus 12 per extra line: 1 line gives 14, 2 give 26, 3 give 38.
		int height = 14 + (lines - 1) * 12;
		int scaledWidth = Math.round(WIDTH * scale);
		int scaledHeight = Math.round(height * scale);
		// Free space after the box and an 8-pixel margin on each side; with guiWidth 480 and scale
		// 1 it is 480 - 340 - 16 = 124, and horizontal 0.5 gives x = 8 + 62 = 70.
		int availableX = graphics.guiWidth() - scaledWidth - 16;
		int availableY = graphics.guiHeight() - scaledHeight - 16;
		int x = 8 + (int) Math.round(availableX * LyricsSettings.horizontal());
		int y = 8 + (int) Math.round(availableY * LyricsSettings.vertical());
		Font font = minecraft.font;
		// Push and pop limit the translate and scale to these lines, so the y offsets below are in
		// unscaled units.
		graphics.pose().pushMatrix();
		graphics.pose().translate(x, y);
		graphics.pose().scale(scale);
		// With three lines, current is in the middle; otherwise current is on top, with next below
		// it only when lines is 2.
		if (lines == 3) {
			draw(graphics, font, lyrics.previous(), 2, 0xAAFFFFFF, false);
			draw(graphics, font, lyrics.current(), 14, 0xFF6DE5FF, true);
			draw(graphics, font, lyrics.next(), 26, 0xAAFFFFFF, false);
		} else {
			draw(graphics, font, lyrics.current(), 2, 0xFF6DE5FF, true);
			if (lines == 2) {
				draw(graphics, font, lyrics.next(), 14, 0xAAFFFFFF, false);
			}
		}
		graphics.pose().popMatrix();
	}

	private static void draw(GuiGraphicsExtractor graphics, Font font, String source, int y,
			int color, boolean shadow) {
		if (source == null || source.isBlank()) {
			return;
		}
		// Trimmed against the unscaled WIDTH because drawing happens inside the scaled pose.
		String text = trim(font, source, WIDTH);
		int textWidth = font.width(text);
		// Centres within the box; a 100-wide line starts at (340 - 100) / 2 = 120.
		graphics.text(font, text, (WIDTH - textWidth) / 2, y, color, shadow);
	}

	private static String trim(Font font, String source, int maxWidth) {
		if (font.width(source) <= maxWidth) {
			return source;
		}
		String ellipsis = "…";
		// Keeps the longest prefix that fits beside the ellipsis; max(0, …) keeps the width from
		// going negative if the ellipsis is wider than maxWidth.
		return font.plainSubstrByWidth(source, Math.max(0, maxWidth - font.width(ellipsis))) + ellipsis;
	}
}
