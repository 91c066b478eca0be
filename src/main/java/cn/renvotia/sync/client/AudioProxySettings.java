/*
 * Holds an optional HTTP proxy, read from a properties file in the Fabric config directory, that
 * the audio code can apply to its requests. The settings are static volatile fields, so writes
 * from load() are visible to any thread. Both proxy() and proxySelector() build new objects from
 * the current host and port on every call.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.CloudMusicSync;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.net.InetSocketAddress;
import java.net.Proxy;
import java.net.ProxySelector;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

final class AudioProxySettings {
	private static final Path FILE = FabricLoader.getInstance()
		.getConfigDir().resolve("cloudmusic-sync-audio.properties");
	private static volatile boolean enabled;
	private static volatile String host = "127.0.0.1";
	private static volatile int port = 7897;

	private AudioProxySettings() {}

	static void load() {
		if (!Files.isRegularFile(FILE)) return;
		Properties properties = new Properties();
		try (BufferedReader reader = Files.newBufferedReader(
			FILE, StandardCharsets.UTF_8)) {
			properties.load(reader);
			enabled = Boolean.parseBoolean(
				properties.getProperty("enabled", "false"));
			host = properties.getProperty("host", "127.0.0.1").trim();
			port = Integer.parseInt(
				properties.getProperty("port", "7897").trim());
			// A blank host or a port outside 1 to 65535 is thrown into the catch below. There, as
			// with a parse error, the proxy is left disabled.
			if (host.isBlank() || port < 1 || port > 65535) {
				throw new IllegalArgumentException("invalid proxy address");
			}
			if (enabled) {
				CloudMusicSync.LOGGER.info(
					"网易云音频代理已启用：{}:{}（仅用于 CDN 音频请求）",
					host, port);
			}
		} catch (Exception exception) {
			enabled = false;
			CloudMusicSync.LOGGER.warn(
				"无法读取网易云音频代理配置，已使用直连", exception);
		}
	}

	static boolean enabled() {
		return enabled;
	}

	static Proxy proxy() {
		return new Proxy(Proxy.Type.HTTP,
			InetSocketAddress.createUnresolved(host, port));
	}

	static ProxySelector proxySelector() {
		return ProxySelector.of(
			InetSocketAddress.createUnresolved(host, port));
	}

	static void writeDefaultsIfMissing() {
		// Never overwrites an existing file, so user edits survive; at startup it is called before
		// load().
		if (Files.exists(FILE)) return;
		Properties properties = new Properties();
		properties.setProperty("enabled", "false");
		properties.setProperty("host", "127.0.0.1");
		properties.setProperty("port", "7897");
		try {
			Files.createDirectories(FILE.getParent());
			try (BufferedWriter writer = Files.newBufferedWriter(
				FILE, StandardCharsets.UTF_8)) {
				properties.store(writer,
					"CloudMusic audio proxy (CDN requests only; "
						+ "account Cookie is never proxied)");
			}
		} catch (IOException exception) {
			CloudMusicSync.LOGGER.warn(
				"无法创建网易云音频代理配置", exception);
		}
	}
}
