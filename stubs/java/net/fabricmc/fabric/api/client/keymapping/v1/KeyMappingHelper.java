// Stand-in of Fabric API's KeyMappingHelper, for running the mod here.
package net.fabricmc.fabric.api.client.keymapping.v1;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import net.minecraft.client.KeyMapping;

/** Keeps the key bindings mods add. */
public final class KeyMappingHelper {
    private static final List<KeyMapping> MAPPINGS = new CopyOnWriteArrayList<>();

    private KeyMappingHelper() {
    }

    public static KeyMapping registerKeyMapping(KeyMapping mapping) {
        MAPPINGS.add(mapping);
        return mapping;
    }

    /** The registered bindings in order (for the host). */
    public static List<KeyMapping> registered() {
        return MAPPINGS;
    }
}
