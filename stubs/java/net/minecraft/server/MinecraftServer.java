// Stand-in of the game's MinecraftServer, for running the mod here.
package net.minecraft.server;

import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.players.PlayerList;

/** A running server: its players and its commands. The host ticks it. */
public final class MinecraftServer {
    private final boolean modded;
    private final PlayerList playerList = new PlayerList();
    private final CommandDispatcher<CommandSourceStack> commands = new CommandDispatcher<>();

    /** modded = the server runs the mod (its hooks, commands and receivers). */
    public MinecraftServer(boolean modded) {
        this.modded = modded;
    }

    public PlayerList getPlayerList() {
        return playerList;
    }

    /** The server's command dispatcher (for the host). */
    public CommandDispatcher<CommandSourceStack> commands() {
        return commands;
    }

    /** True when this server runs the mod (for the host). */
    public boolean isModded() {
        return modded;
    }
}
