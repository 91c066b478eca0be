// Stand-in of the game's FormattedCharSequence, for running the mod here.
package net.minecraft.util;

import net.minecraft.network.chat.Style;

/** Styled text as a text field shows it. */
public final class FormattedCharSequence {
    private final String text;
    private final Style style;

    private FormattedCharSequence(String text, Style style) {
        this.text = text == null ? "" : text;
        this.style = style;
    }

    public static FormattedCharSequence forward(String text, Style style) {
        return new FormattedCharSequence(text, style);
    }

    /** The plain text (used by the host to print what a field shows). */
    public String text() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
