// Stand-in of the game's server-side connection of one player, for running the mod here.
package net.minecraft.server.network;

import net.minecraft.server.level.ServerPlayer;

/** The server end of a player's connection. */
public final class ServerPlayHandler {
    private final ServerPlayer player;

    public ServerPlayHandler(ServerPlayer player) {
        this.player = player;
    }

    public ServerPlayer getPlayer() {
        return player;
    }
}
