// Stand-in of the game's command build context, for running the mod here.
package net.minecraft.commands;

/** Handed to command registration; the mod does not use it. */
public final class CommandBuildContext {
    public CommandBuildContext() {
    }
}
