// Stand-in of the game's Font, for running the mod here.
package net.minecraft.client.gui;

/** Measures text with a plain width of 6 px for every character. */
public final class Font {
    public static final int CHAR_WIDTH = 6;
    public final int lineHeight = 9;

    public int width(String text) {
        return text == null ? 0 : text.codePointCount(0, text.length()) * CHAR_WIDTH;
    }

    /** The longest start of text that is at most maxWidth wide. */
    public String plainSubstrByWidth(String text, int maxWidth) {
        int chars = Math.max(0, maxWidth) / CHAR_WIDTH;
        int count = text.codePointCount(0, text.length());
        if (chars >= count) {
            return text;
        }
        return text.substring(0, text.offsetByCodePoints(0, chars));
    }
}
