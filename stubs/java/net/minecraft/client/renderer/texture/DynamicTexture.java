// Stand-in of the game's DynamicTexture, for running the mod here.
package net.minecraft.client.renderer.texture;

import com.mojang.blaze3d.platform.NativeImage;

import java.util.function.Supplier;

/** A texture made from an image in memory; closing it closes the image. */
public final class DynamicTexture implements AutoCloseable {
    private final Supplier<String> label;
    private final NativeImage pixels;
    private boolean closed;

    public DynamicTexture(Supplier<String> label, NativeImage pixels) {
        this.label = label;
        this.pixels = pixels;
    }

    public NativeImage getPixels() {
        return pixels;
    }

    public String label() {
        return label.get();
    }

    /** True after close() (for tests). */
    public boolean isClosed() {
        return closed;
    }

    @Override
    public void close() {
        closed = true;
        pixels.close();
    }
}
