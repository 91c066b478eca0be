// Stand-in of the game's TextureManager, for running the mod here.
package net.minecraft.client.renderer.texture;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.resources.Identifier;

/** Keeps registered textures by id until they are released. */
public final class TextureManager {
    private final Map<Identifier, DynamicTexture> textures = new ConcurrentHashMap<>();

    /** Registers a texture; a different texture already under the id is closed. */
    public void register(Identifier id, DynamicTexture texture) {
        DynamicTexture old = textures.put(id, texture);
        if (old != null && old != texture) {
            old.close();
        }
    }

    /** Removes and closes the texture under the id, if any. */
    public void release(Identifier id) {
        DynamicTexture old = textures.remove(id);
        if (old != null) {
            old.close();
        }
    }

    /** The texture under the id, or null (for tests). */
    public DynamicTexture getTexture(Identifier id) {
        return textures.get(id);
    }
}
