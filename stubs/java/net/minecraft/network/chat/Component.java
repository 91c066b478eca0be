// Stand-in of the game's chat Component, for running the mod here.
package net.minecraft.network.chat;

/** A chat text; here only plain literal text. */
public final class Component {
    private final String text;

    private Component(String text) {
        this.text = text == null ? "" : text;
    }

    public static Component literal(String text) {
        return new Component(text);
    }

    public static Component empty() {
        return new Component("");
    }

    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
