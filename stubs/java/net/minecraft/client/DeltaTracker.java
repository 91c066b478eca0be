// Stand-in of the game's DeltaTracker, for running the mod here.
package net.minecraft.client;

/** Frame timing handed to HUD elements; the mod does not read it. */
public final class DeltaTracker {
    public DeltaTracker() {
    }
}
