package cn.renvotia.sync.client;

import cn.renvotia.sync.net.ListeningActionPayload;

import net.fabricmc.fabric.api.client.networking.v1.ClientPlayNetworking;
import net.minecraft.client.Minecraft;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** Wraps Fabric client networking behind handlers that receive the Minecraft client. */
final class ClientNetwork {
	private ClientNetwork() {}

	@FunctionalInterface
	interface Handler<T> {
		void receive(T payload, Minecraft client);
	}

	static <T extends CustomPacketPayload> void register(
		CustomPacketPayload.Type<T> type, Handler<T> handler
	) {
		ClientPlayNetworking.registerGlobalReceiver(type,
			(payload, context) -> handler.receive(payload, context.client()));
	}

	/**
	 * Packets are dropped silently when the server cannot receive this payload type.
	 */
	static void send(CustomPacketPayload payload) {
		if (!ClientPlayNetworking.canSend(payload.type())) return;
		ClientPlayNetworking.send(payload);
	}

	/**
	 * True only while connected to a server that accepts listening-action packets.
	 */
	static boolean supportsListeningModes() {
		return Minecraft.getInstance().getConnection() != null
			&& ClientPlayNetworking.canSend(ListeningActionPayload.TYPE);
	}
}
