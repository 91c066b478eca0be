package cn.renvotia.sync.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;

/** The client's open screen, read and replaced in one place. */
final class ClientScreens {
	private ClientScreens() {}

	static Screen current(Minecraft client) {
		return client.screen;
	}

	/** A null screen closes the open one. */
	static void set(Minecraft client, Screen screen) {
		client.setScreen(screen);
	}
}
