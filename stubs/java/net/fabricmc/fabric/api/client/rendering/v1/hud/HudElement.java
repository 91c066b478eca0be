// Stand-in of Fabric API's HUD element, for running the mod here.
package net.fabricmc.fabric.api.client.rendering.v1.hud;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.gui.GuiGraphicsExtractor;

/** Draws part of the HUD each frame. */
@FunctionalInterface
public interface HudElement {
    void extract(GuiGraphicsExtractor graphics, DeltaTracker deltaTracker);
}
