// Stand-in of the game's SoundManager, for running the mod here.
package net.minecraft.client.sounds;

/** The client's sound system (its engine is a declared field, found by type). */
public final class SoundManager {
    private final SoundEngine soundEngine = new SoundEngine();
}
