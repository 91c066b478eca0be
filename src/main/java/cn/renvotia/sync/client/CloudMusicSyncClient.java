/*
 * Client entry point that loads local settings, registers the HUD and the menu key, and wires each
 * server payload type to a handler that drives playback, queue state or a screen. A per-tick check
 * advances playback and handles the menu key while a world is present. Once the world is gone, the
 * same check tears playback down, and a disconnect tears it down too. Handlers go through
 * ClientNetwork, which passes the Minecraft client along with each payload.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.CloudMusicSync;
import cn.renvotia.sync.net.AuthPayload;
import cn.renvotia.sync.net.HudPayload;
import cn.renvotia.sync.net.ListeningStatePayload;
import cn.renvotia.sync.net.MenuOpenPayload;
import cn.renvotia.sync.net.PauseStatePayload;
import cn.renvotia.sync.net.PlayPayload;
import cn.renvotia.sync.net.PlaylistOpenPayload;
import cn.renvotia.sync.net.QueuePayload;
import cn.renvotia.sync.net.SearchOpenPayload;
import cn.renvotia.sync.net.StopPayload;
import cn.renvotia.sync.net.VolumePayload;

import net.fabricmc.api.ClientModInitializer;
import net.fabricmc.fabric.api.client.event.lifecycle.v1.ClientTickEvents;
import net.fabricmc.fabric.api.client.keymapping.v1.KeyMappingHelper;
import net.fabricmc.fabric.api.client.networking.v1.ClientPlayConnectionEvents;
import net.minecraft.client.KeyMapping;
import net.minecraft.client.Minecraft;
import net.minecraft.network.chat.Component;

public final class CloudMusicSyncClient implements ClientModInitializer {
	/**
	 * Set on every in-world tick and cleared by resetPlayback, so leaving the world triggers one
	 * reset rather than one per tick.
	 */
	private static boolean hadWorld;
	private static final KeyMapping.Category KEY_CATEGORY =
		KeyMapping.Category.register(CloudMusicSync.id("music"));
	private static final KeyMapping OPEN_MENU = new KeyMapping(
		"key.cloudmusic_sync.open_menu",
		77, KEY_CATEGORY); // GLFW_KEY_M

	@Override
	public void onInitializeClient() {
		VolumeSettings.load();
		CloudMusicAuth.load();
		HudSettings.load();
		LyricsSettings.load();
		// Writing the defaults first means a first run creates the config file, which load() then
		// reads with the proxy disabled.
		AudioProxySettings.writeDefaultsIfMissing();
		AudioProxySettings.load();
		ClientHud.register();
		KeyMappingHelper.registerKeyMapping(OPEN_MENU);
		ClientPlayConnectionEvents.JOIN.register(
			(handler, sender, client) -> ListeningState.connected()
		);
		ClientTickEvents.END_CLIENT_TICK.register(client -> {
			if (client.level != null && client.player != null) {
				hadWorld = true;
				MusicPlayer.tick();
				PersonalPlayback.tick();
				// Drains every queued press. The menu opens only when no other screen is showing,
				// so repeated presses do not stack screens.
				while (OPEN_MENU.consumeClick()) {
					if (client.player != null
						&& ClientScreens.current(client) == null) {
						ClientScreens.set(client,
							new MusicMenuScreen(null));
					}
				}
			} else if (hadWorld
				|| MusicPlayer.currentSong() != null) {
				resetPlayback();
			}
		});
		ClientNetwork.register(PlayPayload.TYPE, (payload, client) -> {
			// Play requests that arrive before both the world and the player exist are dropped.
			if (client.level != null && client.player != null) {
				MusicPlayer.play(payload);
			}
		});
		ClientNetwork.register(StopPayload.TYPE, (payload, client) -> {
			// In personal listening mode, PersonalPlayback is notified first, before the shared
			// player and queue are cleared.
			if (ListeningState.personal()) {
				PersonalPlayback.beforeExternalStop();
			}
			MusicPlayer.stop();
			QueueState.clear();
		});
		ClientPlayConnectionEvents.DISCONNECT.register(
			(handler, client) -> resetPlayback()
		);
		ClientNetwork.register(QueuePayload.TYPE, (payload, client) -> {
			// Server queue updates are skipped in personal mode, so the server's queue does not
			// overwrite QueueState while the player listens personally.
			if (ListeningState.personal()) return;
			QueueState.update(payload);
			PlaybackControlScreen.refresh();
		});
		ClientNetwork.register(ListeningStatePayload.TYPE,
			(payload, client) -> ListeningState.update(payload));
		ClientNetwork.register(PauseStatePayload.TYPE,
			(payload, client) -> {
				MusicPlayer.setPaused(payload.paused());
				PlaybackControlScreen.refresh();
			});
		ClientNetwork.register(VolumePayload.TYPE,
			(payload, client) -> {
				// Any other action is ignored.
				switch (payload.action()) {
					case VolumePayload.SHOW ->
						ClientScreens.set(client,
							new VolumeScreen(ClientScreens.current(client)));
					case VolumePayload.SET -> setVolume(client, payload.value());
					case VolumePayload.TOGGLE_MUTE -> toggleMute(client);
					default -> {}
				}
			});
		ClientNetwork.register(AuthPayload.TYPE,
			(payload, client) -> {
				switch (payload.action()) {
					case AuthPayload.LOGIN ->
						ClientScreens.set(client,
							new QrLoginScreen(ClientScreens.current(client)));
					case AuthPayload.ACCOUNT -> {
						if (!CloudMusicAuth.loggedIn()) {
							ClientMessages.send(client.player, Component.literal(
								"§7网易云未登录，输入 /music login 扫码登录"));
							return;
						}
						ClientMessages.send(client.player, Component.literal(
							"§7正在向网易云验证登录状态……"));
						// The check completes off the client thread, so the reply moves back with
						// client.execute. It is skipped if the player has left the world in the
						// meantime. An error and an invalid account get the same message.
						CloudMusicAuth.checkAccount().whenComplete(
							(account, error) -> client.execute(() -> {
								if (client.player == null) return;
								if (error == null && account.valid()) {
									ClientMessages.send(client.player, Component.literal(
										"§a网易云账号有效："
											+ account.nickname()
											+ "，VIP 类型："
											+ account.vipType()));
								} else {
									ClientMessages.send(client.player, Component.literal(
										"§c网易云登录已失效，请输入 /music login 重新扫码登录"));
								}
							}));
					}
					case AuthPayload.LOGOUT -> {
						CloudMusicAuth.logout();
						ClientMessages.send(client.player, Component.literal(
							"§7已退出网易云账号并删除本地登录凭证"));
					}
					default -> {}
				}
			});
		ClientNetwork.register(HudPayload.TYPE,
			(payload, client) -> ClientScreens.set(client,
				new HudSettingsScreen(ClientScreens.current(client))));
		ClientNetwork.register(PlaylistOpenPayload.TYPE,
			(payload, client) -> {
				// Playlists need a logged-in account, so without one only a chat hint is shown.
				if (!CloudMusicAuth.loggedIn()) {
					ClientMessages.send(client.player, Component.literal(
						"§c请先使用 /music login 登录网易云账号"));
					return;
				}
				ClientScreens.set(client,
					new PlaylistScreen(ClientScreens.current(client)));
			});
		ClientNetwork.register(MenuOpenPayload.TYPE,
			(payload, client) -> ClientScreens.set(client,
				new MusicMenuScreen(ClientScreens.current(client))));
		ClientNetwork.register(SearchOpenPayload.TYPE,
			(payload, client) -> ClientScreens.set(client,
				new MusicSearchScreen(ClientScreens.current(client),
					payload.query())));
	}

	/**
	 * Clears all client playback state: the world flag, personal playback, the listening mode, the
	 * player, VolumeAudioDevice.stopAll and the queue. It runs on disconnect and on the first tick
	 * without a world.
	 */
	private static void resetPlayback() {
		hadWorld = false;
		PersonalPlayback.reset();
		ListeningState.reset();
		MusicPlayer.stop();
		VolumeAudioDevice.stopAll();
		QueueState.clear();
	}

	private static void showVolume(Minecraft client) {
		ClientMessages.send(client.player, Component.literal(
			"§b当前云听歌音量：" + VolumeSettings.volume()
				+ "%"));
	}

	private static void setVolume(Minecraft client, int value) {
		// Reports the value that VolumeSettings.setVolume returns rather than the requested one;
		// zero is reported as muted.
		int volume = VolumeSettings.setVolume(value);
		MusicPlayer.refreshVolume();
		ClientMessages.send(client.player, Component.literal(
			volume == 0 ? "§7云听歌已静音"
				: "§b云听歌音量已设为 " + volume + "%"));
	}

	private static void toggleMute(Minecraft client) {
		// toggleMute returns the new volume, so zero means it just muted, and any other value is
		// the restored level.
		int volume = VolumeSettings.toggleMute();
		MusicPlayer.refreshVolume();
		ClientMessages.send(client.player, Component.literal(
			volume == 0 ? "§7云听歌已静音；再次输入 /music mute 恢复"
				: "§b已取消静音，音量恢复为 " + volume + "%"));
	}

}
