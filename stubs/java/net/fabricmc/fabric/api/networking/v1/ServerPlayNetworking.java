// Stand-in of Fabric API's ServerPlayNetworking, for running the mod here.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

import standin.host.Wire;

/** Server side of payload networking: receivers for serverbound types, send to a player. */
public final class ServerPlayNetworking {
    private static final Map<Identifier, Receiver<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ServerPlayNetworking() {
    }

    @FunctionalInterface
    public interface Receiver<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a receiver knows about the packet it got. */
    public record Context(MinecraftServer server, ServerPlayer player) {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, Receiver<T> receiver) {
        if (!PayloadTypeRegistry.serverboundPlay().contains(type.id())) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id()
                    + ": the serverbound payload type is not registered");
        }
        return RECEIVERS.putIfAbsent(type.id(), receiver) == null;
    }

    /** Sends a payload to the player's client; the type must be registered clientbound. */
    public static void send(ServerPlayer player, CustomPacketPayload payload) {
        Wire.toClient(player, payload);
    }

    /** The receiver for a type, or null (for the host). */
    public static Receiver<?> receiver(Identifier id) {
        return RECEIVERS.get(id);
    }
}
