// Stand-in of the game's KeyboardHandler, for running the mod here.
package net.minecraft.client;

/** Holds the clipboard text. */
public final class KeyboardHandler {
    private volatile String clipboard = "";

    public String getClipboard() {
        return clipboard;
    }

    public void setClipboard(String text) {
        clipboard = text == null ? "" : text;
    }
}
