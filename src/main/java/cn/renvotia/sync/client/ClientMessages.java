/*
 * Sends a system chat message to the local player, and does nothing when there is no player.
 */
package cn.renvotia.sync.client;

import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;

final class ClientMessages {
	private ClientMessages() {}

	static void send(LocalPlayer player, Component message) {
		if (player != null) player.sendSystemMessage(message);
	}
}
