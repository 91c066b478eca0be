// Stand-in of the game's GuiGraphicsExtractor, for running the mod here.
package net.minecraft.client.gui;

import com.mojang.blaze3d.pipeline.RenderPipeline;

import java.util.ArrayList;
import java.util.List;

import net.minecraft.network.chat.Component;
import net.minecraft.resources.Identifier;

import org.joml.Matrix3x2fStack;
import org.joml.Vector2f;

/**
 * Records what is drawn instead of drawing it. Positions are in GUI pixels after the pose
 * transform.
 */
public final class GuiGraphicsExtractor {
    /** One drawing call; kind is text, fill, outline or blit. */
    public record Drawn(String kind, int x, int y, int width, int height, int color, String text, Identifier texture) {
        @Override
        public String toString() {
            return switch (kind) {
                case "text" -> String.format("text (%d,%d) #%08X \"%s\"", x, y, color, text);
                case "fill" -> String.format("fill (%d,%d)-(%d,%d) #%08X", x, y, x + width, y + height, color);
                case "outline" -> String.format("outline (%d,%d) %dx%d #%08X", x, y, width, height, color);
                default -> String.format("blit %s (%d,%d) %dx%d", texture, x, y, width, height);
            };
        }
    }

    private final int guiWidth;
    private final int guiHeight;
    private final Matrix3x2fStack pose = new Matrix3x2fStack(16);
    private final List<Drawn> drawn = new ArrayList<>();

    public GuiGraphicsExtractor(int guiWidth, int guiHeight) {
        this.guiWidth = guiWidth;
        this.guiHeight = guiHeight;
    }

    public int guiWidth() {
        return guiWidth;
    }

    public int guiHeight() {
        return guiHeight;
    }

    public Matrix3x2fStack pose() {
        return pose;
    }

    public void text(Font font, String text, int x, int y, int color, boolean shadow) {
        // The shadow flag is ignored and nothing is drawn; the call is only recorded, while the
        // game's text drawing adds a shadow when the flag is set.
        record("text", x, y, font.width(text), font.lineHeight, color, text, null);
    }

    public void centeredText(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, color, true);
    }

    public void centeredText(Font font, Component text, int x, int y, int color) {
        centeredText(font, text.getString(), x, y, color);
    }

    public void fill(int x1, int y1, int x2, int y2, int color) {
        record("fill", Math.min(x1, x2), Math.min(y1, y2), Math.abs(x2 - x1), Math.abs(y2 - y1), color, null, null);
    }

    public void outline(int x, int y, int width, int height, int color) {
        record("outline", x, y, width, height, color, null, null);
    }

    public void blit(RenderPipeline pipeline, Identifier texture, int x, int y, float u, float v,
                     int width, int height, int textureWidth, int textureHeight) {
        // Only the target rectangle and texture are recorded; the pipeline, u, v and texture size
        // are ignored, while the game uses them to pick the texture region it draws.
        record("blit", x, y, width, height, 0, null, texture);
    }

    /** Everything drawn so far, in order. */
    public List<Drawn> drawn() {
        return drawn;
    }

    private void record(String kind, int x, int y, int width, int height, int color, String text, Identifier texture) {
        Vector2f start = pose.transformPosition(x, y, new Vector2f());
        Vector2f end = pose.transformPosition(x + width, y + height, new Vector2f());
        int left = Math.round(start.x);
        int top = Math.round(start.y);
        drawn.add(new Drawn(kind, left, top, Math.round(end.x) - left, Math.round(end.y) - top, color, text, texture));
    }
}
