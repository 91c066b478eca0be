// Stand-in of the game's RenderPipeline, for running the mod here.
package com.mojang.blaze3d.pipeline;

/** A named way of drawing; the stand-in only keeps the name. */
public final class RenderPipeline {
    private final String name;

    public RenderPipeline(String name) {
        this.name = name;
    }

    @Override
    public String toString() {
        return name;
    }
}
