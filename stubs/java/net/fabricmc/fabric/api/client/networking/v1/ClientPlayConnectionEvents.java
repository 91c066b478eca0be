// Stand-in of Fabric API's ClientPlayConnectionEvents, for running the mod here.
package net.fabricmc.fabric.api.client.networking.v1;

import net.fabricmc.fabric.api.event.Event;
import net.fabricmc.fabric.api.networking.v1.PacketSender;
import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientPlayHandler;

public final class ClientPlayConnectionEvents {
    /** Fired when the client has joined a world. */
    public static final Event<Join> JOIN = new Event<>();
    /** Fired when the client leaves a world. */
    public static final Event<Disconnect> DISCONNECT = new Event<>();

    private ClientPlayConnectionEvents() {
    }

    @FunctionalInterface
    public interface Join {
        void onJoin(ClientPlayHandler handler, PacketSender sender, Minecraft client);
    }

    @FunctionalInterface
    public interface Disconnect {
        void onDisconnect(ClientPlayHandler handler, Minecraft client);
    }
}
