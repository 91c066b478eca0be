// Part of the host that runs the mod here: the network between the server and the client.
package standin.host;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.fabricmc.fabric.api.networking.v1.PayloadTypeRegistry;
import net.fabricmc.fabric.api.networking.v1.ServerPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;

/**
 * Payloads are encoded to bytes with their registered codec when sent, queued, and decoded again
 * on the receiving side's next tick. Payloads to a player without a client are printed instead.
 */
public final class Wire {
    private record Packet(ServerPlayer player, Identifier id, byte[] bytes) {
    }

    private static final Queue<Packet> TO_CLIENT = new ConcurrentLinkedQueue<>();
    private static final Queue<Packet> TO_SERVER = new ConcurrentLinkedQueue<>();

    private Wire() {
    }

    /** Server to a player; the type must be registered clientbound. */
    public static void toClient(ServerPlayer player, CustomPacketPayload payload) {
        PayloadTypeRegistry.Registry registry = PayloadTypeRegistry.clientboundPlay();
        Identifier id = payload.type().id();
        byte[] bytes = registry.encode(payload);
        if (player.hasClient()) {
            TO_CLIENT.add(new Packet(player, id, bytes));
        } else {
            Console.print("[" + player.getName().getString() + "] <- " + id + " " + registry.decode(id, bytes));
        }
    }

    /** Client to the server; the type must be registered serverbound and the client connected. */
    public static void toServer(CustomPacketPayload payload) {
        Host host = Host.current();
        if (host == null || Minecraft.getInstance().getConnection() == null) {
            throw new IllegalStateException("Cannot send payloads while not connected to a server");
        }
        byte[] bytes = PayloadTypeRegistry.serverboundPlay().encode(payload);
        TO_SERVER.add(new Packet(host.localServerPlayer(), payload.type().id(), bytes));
    }

    /** True while connected to a server that runs the mod and has a receiver for the type. */
    public static boolean serverAccepts(Identifier id) {
        Host host = Host.current();
        return host != null && Minecraft.getInstance().getConnection() != null
                && host.server().isModded() && ServerPlayNetworking.receiver(id) != null;
    }

    static boolean pending() {
        return !TO_CLIENT.isEmpty() || !TO_SERVER.isEmpty();
    }

    /** Drops everything in flight (the connection closed). */
    static void clear() {
        TO_CLIENT.clear();
        TO_SERVER.clear();
    }

    @SuppressWarnings("unchecked")
    static void deliverToServer(MinecraftServer server) {
        for (int count = TO_SERVER.size(); count > 0; count--) {
            Packet packet = TO_SERVER.poll();
            if (packet == null) {
                return;
            }
            if (!server.getPlayerList().getPlayers().contains(packet.player())) {
                continue;
            }
            ServerPlayNetworking.Receiver<CustomPacketPayload> receiver =
                    (ServerPlayNetworking.Receiver<CustomPacketPayload>) ServerPlayNetworking.receiver(packet.id());
            if (!server.isModded() || receiver == null) {
                Console.print("host: the server ignores payload " + packet.id());
                continue;
            }
            try {
                CustomPacketPayload payload = PayloadTypeRegistry.serverboundPlay().decode(packet.id(), packet.bytes());
                receiver.receive(payload, new ServerPlayNetworking.Context(server, packet.player()));
            } catch (RuntimeException | LinkageError failure) {
                Console.error("server receiver of " + packet.id(), failure);
            }
        }
    }

    @SuppressWarnings("unchecked")
    static void deliverToClient(Minecraft client) {
        for (int count = TO_CLIENT.size(); count > 0; count--) {
            Packet packet = TO_CLIENT.poll();
            if (packet == null) {
                return;
            }
            if (client.getConnection() == null) {
                continue;
            }
            ClientPlayNetworking.Receiver<CustomPacketPayload> receiver =
                    (ClientPlayNetworking.Receiver<CustomPacketPayload>) ClientPlayNetworking.receiver(packet.id());
            if (receiver == null) {
                Console.print("host: the client ignores payload " + packet.id());
                continue;
            }
            try {
                CustomPacketPayload payload = PayloadTypeRegistry.clientboundPlay().decode(packet.id(), packet.bytes());
                receiver.receive(payload, new ClientPlayNetworking.Context(client));
            } catch (RuntimeException | LinkageError failure) {
                Console.error("client receiver of " + packet.id(), failure);
            }
        }
    }
}
