// Stand-in of the game's text Style, for running the mod here.
package net.minecraft.network.chat;

/** Text style; the stand-in has only the empty style. */
public final class Style {
    public static final Style EMPTY = new Style();

    private Style() {
    }
}
