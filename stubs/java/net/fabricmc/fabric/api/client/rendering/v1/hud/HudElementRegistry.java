// Stand-in of Fabric API's HudElementRegistry, for running the mod here.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.resources.Identifier;

/** Keeps the HUD elements mods add; the host draws them in order. */
public final class HudElementRegistry {
    /** An element and the game HUD part it is drawn before. */
    public record Entry(Identifier before, Identifier id, HudElement element) {
    }

    private static final List<Entry> ELEMENTS = new CopyOnWriteArrayList<>();

    private HudElementRegistry() {
    }

    public static void attachElementBefore(Identifier before, Identifier id, HudElement element) {
        for (Entry entry : ELEMENTS) {
            if (entry.id().equals(id)) {
                throw new IllegalArgumentException("HUD element " + id + " is already registered");
            }
        }
        ELEMENTS.add(new Entry(before, id, element));
    }

    /** The registered elements in order (for the host). */
    public static List<Entry> elements() {
        return ELEMENTS;
    }
}
