// Stand-in of the game's SoundEngine, for running the mod here.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Library;

/** Owns the audio library and the sound thread (declared fields, found by type). */
public final class SoundEngine {
    private final Library library = new Library();
    private final SoundEngineExecutor executor = new SoundEngineExecutor();
}
