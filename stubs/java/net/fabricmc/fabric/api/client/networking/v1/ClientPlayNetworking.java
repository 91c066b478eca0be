// Stand-in of Fabric API's ClientPlayNetworking, for running the mod here.
package net.fabricmc.fabric.api.client.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

import standin.host.Wire;

/** Client side of payload networking: receivers for clientbound types, send to the server. */
public final class ClientPlayNetworking {
    private static final Map<Identifier, Receiver<?>> RECEIVERS = new ConcurrentHashMap<>();

    private ClientPlayNetworking() {
    }

    @FunctionalInterface
    public interface Receiver<T extends CustomPacketPayload> {
        void receive(T payload, Context context);
    }

    /** What a receiver knows about the packet it got. */
    public record Context(Minecraft client) {
    }

    public static <T extends CustomPacketPayload> boolean registerGlobalReceiver(
            CustomPacketPayload.Type<T> type, Receiver<T> receiver) {
        if (!PayloadTypeRegistry.clientboundPlay().contains(type.id())) {
            throw new IllegalArgumentException("Cannot register a receiver for " + type.id()
                    + ": the clientbound payload type is not registered");
        }
        return RECEIVERS.putIfAbsent(type.id(), receiver) == null;
    }

    /** True only while connected to a server that has a receiver for this type. */
    public static boolean canSend(CustomPacketPayload.Type<?> type) {
        return Wire.serverAccepts(type.id());
    }

    /** Sends a payload to the server; the type must be registered serverbound. */
    public static void send(CustomPacketPayload payload) {
        Wire.toServer(payload);
    }

    /** The receiver for a type, or null (for the host). */
    public static Receiver<?> receiver(Identifier id) {
        return RECEIVERS.get(id);
    }
}
