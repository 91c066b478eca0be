/*
 * Registers the now-playing and lyrics HUD layers, both attached before the vanilla chat layer so
 * that chat is drawn over them.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.CloudMusicSync;

import net.fabricmc.fabric.api.client.rendering.v1.hud.HudElementRegistry;
import net.fabricmc.fabric.api.client.rendering.v1.hud.VanillaHudElements;

final class ClientHud {
	private ClientHud() {
	}

	static void register() {
		HudElementRegistry.attachElementBefore(
			VanillaHudElements.CHAT,
			CloudMusicSync.id("now_playing"),
			NowPlayingHud::extract
		);
		HudElementRegistry.attachElementBefore(
			VanillaHudElements.CHAT,
			CloudMusicSync.id("lyrics"),
			LyricsHud::extract
		);
	}
}
