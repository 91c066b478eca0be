// Stand-in of the game's KeyMapping, for running the mod here.
package net.minecraft.client;

import net.minecraft.resources.Identifier;

/** A key binding; the host presses it by adding a click. */
public class KeyMapping {
    private final String name;
    private final int keyCode;
    private final Category category;
    private int clicks;

    public KeyMapping(String name, int keyCode, Category category) {
        this.name = name;
        this.keyCode = keyCode;
        this.category = category;
    }

    /** True once for each press not yet consumed. */
    public synchronized boolean consumeClick() {
        if (clicks == 0) {
            return false;
        }
        clicks--;
        return true;
    }

    /** Presses the key once (for the host). */
    public synchronized void click() {
        clicks++;
    }

    public String getName() {
        return name;
    }

    public int getKeyCode() {
        return keyCode;
    }

    public Category getCategory() {
        return category;
    }

    /** A group of key bindings in the controls list. */
    public static final class Category {
        private final Identifier id;

        private Category(Identifier id) {
            this.id = id;
        }

        public static Category register(Identifier id) {
            return new Category(id);
        }

        public Identifier id() {
            return id;
        }
    }
}
