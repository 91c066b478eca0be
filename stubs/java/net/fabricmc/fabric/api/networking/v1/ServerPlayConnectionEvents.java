// Stand-in of Fabric API's ServerPlayConnectionEvents, for running the mod here.
package net.fabricmc.fabric.api.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.network.ServerPlayHandler;

public final class ServerPlayConnectionEvents {
    /** Fired when a player has joined the server. */
    public static final Event<Join> JOIN = new Event<>();
    /** Fired when a player leaves the server. */
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    private ServerPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onJoin(ServerPlayHandler handler, PacketSender sender, MinecraftServer server);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onDisconnect(ServerPlayHandler handler, MinecraftServer server);
    }
}
