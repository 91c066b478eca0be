/*
 * Keeps the playback-info HUD's scale, position and visibility in static fields. It reads them
 * from a properties file in the Fabric config directory, and every setter rewrites that file in
 * full. Until load runs, the defaults apply. Values are clamped both when read and when set.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.CloudMusicSync;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

final class HudSettings {
	private static final Path FILE = FabricLoader.getInstance().getConfigDir()
			.resolve("cloudmusic-sync-hud.properties");
	/**
	 * Kept within 0.5–2.0; the position fields are kept within 0–1 by clamp.
	 */
	private static double scale = 1.0D;
	private static double horizontal = 1.0D;
	private static double vertical = 0.0D;
	private static boolean visible = true;

	private HudSettings() {
	}

	static void load() {
		// With no file, current values stay and nothing is written.
		if (!Files.isRegularFile(FILE)) {
			return;
		}
		Properties properties = new Properties();
		try (BufferedReader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
			properties.load(reader);
			// A malformed number throws and is caught, so fields assigned earlier keep their
			// loaded values and later ones keep their prior values.
			scale = clamp(Double.parseDouble(properties.getProperty("scale", "1.0")), 0.5D, 2.0D);
			horizontal = clamp(Double.parseDouble(properties.getProperty("horizontal", "1.0")), 0.0D, 1.0D);
			vertical = clamp(Double.parseDouble(properties.getProperty("vertical", "0.0")), 0.0D, 1.0D);
			// Any value other than "true", ignoring case, gives false.
			visible = Boolean.parseBoolean(properties.getProperty("visible", "true"));
		} catch (Exception exception) {
			CloudMusicSync.LOGGER.warn("无法读取云听歌 HUD 配置，已使用默认设置", exception);
		}
	}

	static double scale() {
		return scale;
	}

	static double horizontal() {
		return horizontal;
	}

	static double vertical() {
		return vertical;
	}

	static boolean visible() {
		return visible;
	}

	static void setScale(double value) {
		scale = clamp(value, 0.5D, 2.0D);
		// Each setter saves immediately, so every applied slider value rewrites the file.
		save();
	}

	static void setHorizontal(double value) {
		horizontal = clamp(value, 0.0D, 1.0D);
		save();
	}

	static void setVertical(double value) {
		vertical = clamp(value, 0.0D, 1.0D);
		save();
	}

	static void toggleVisible() {
		visible = !visible;
		save();
	}

	static void reset() {
		scale = 1.0D;
		horizontal = 1.0D;
		vertical = 0.0D;
		visible = true;
		save();
	}

	private static void save() {
		Properties properties = new Properties();
		properties.setProperty("scale", Double.toString(scale));
		properties.setProperty("horizontal", Double.toString(horizontal));
		properties.setProperty("vertical", Double.toString(vertical));
		properties.setProperty("visible", Boolean.toString(visible));
		try {
			// Creates the config directory if it is missing; on a write failure the in-memory
			// values stay as set.
			Files.createDirectories(FILE.getParent());
			try (BufferedWriter writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
				properties.store(writer, "CloudMusic HUD settings");
			}
		} catch (IOException exception) {
			CloudMusicSync.LOGGER.warn("无法保存云听歌 HUD 配置", exception);
		}
	}

	private static double clamp(double value, double minimum, double maximum) {
		// Limits the value to the range; for 0.5–2.0, 3.0 becomes 2.0 and 0.2 becomes 0.5.
		return Math.max(minimum, Math.min(maximum, value));
	}
}
