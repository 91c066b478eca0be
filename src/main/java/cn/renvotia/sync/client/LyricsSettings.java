/*
 * Keeps the lyrics HUD display settings as static in-memory values: scale, horizontal and vertical
 * position, visibility and line count. load reads them from a properties file in the loader's
 * config directory. After every change, the whole set is written back to that file. Values are
 * clamped both when read from the file and when set, so every getter returns a value in range. If
 * load is never called, or the file is absent, the getters return the defaults declared on the
 * fields.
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

final class LyricsSettings {
    /**
     * Resolved once, when the class is initialised.
     */
    private static final Path FILE = FabricLoader.getInstance().getConfigDir().resolve("cloudmusic-sync-lyrics.properties");
    private static double scale = 1.0;
    private static double horizontal = 0.5;
    private static double vertical = 0.78;
    private static boolean visible = true;
    /**
     * Kept within 1..3 by clampLines on load and by the wrap-around in cycleLines.
     */
    private static int lines = 3;

    private LyricsSettings() {
    }

    static void load() {
        // A missing file leaves the defaults in place, and nothing is written until a setter or
        // reset calls save.
        if (!Files.isRegularFile(FILE)) return;
        Properties properties = new Properties();
        try (BufferedReader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            properties.load(reader);
            // Missing keys fall back to the default strings. A malformed number throws into the
            // catch below, and any fields assigned before it keep their newly loaded values.
            scale = clamp(Double.parseDouble(properties.getProperty("scale", "1.0")), 0.5, 2.0);
            horizontal = clamp(Double.parseDouble(properties.getProperty("horizontal", "0.5")), 0.0, 1.0);
            vertical = clamp(Double.parseDouble(properties.getProperty("vertical", "0.78")), 0.0, 1.0);
            // parseBoolean yields false for any text other than "true" (in any case), so an odd
            // value hides the lyrics instead of failing.
            visible = Boolean.parseBoolean(properties.getProperty("visible", "true"));
            lines = clampLines(Integer.parseInt(properties.getProperty("lines", "3")));
        } catch (Exception exception) {
            CloudMusicSync.LOGGER.warn("无法读取云听歌歌词 HUD 配置，已使用默认设置", exception);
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

    static int lines() {
        return lines;
    }

    static void setScale(double value) {
        scale = clamp(value, 0.5, 2.0);
        save();
    }

    static void setHorizontal(double value) {
        horizontal = clamp(value, 0.0, 1.0);
        save();
    }

    static void setVertical(double value) {
        vertical = clamp(value, 0.0, 1.0);
        save();
    }

    static void toggleVisible() {
        visible = !visible;
        save();
    }

    static void cycleLines() {
        // Wraps 1 → 2 → 3 → 1.
        lines = lines >= 3 ? 1 : lines + 1;
        save();
    }

    static void reset() {
        scale = 1.0;
        horizontal = 0.5;
        vertical = 0.78;
        visible = true;
        lines = 3;
        save();
    }

    /**
     * Rewrites all five keys on every change. A write failure is only logged, so the new in-memory
     * value stays in effect for this session.
     */
    private static void save() {
        Properties properties = new Properties();
        properties.setProperty("scale", Double.toString(scale));
        properties.setProperty("horizontal", Double.toString(horizontal));
        properties.setProperty("vertical", Double.toString(vertical));
        properties.setProperty("visible", Boolean.toString(visible));
        properties.setProperty("lines", Integer.toString(lines));
        try {
            Files.createDirectories(FILE.getParent());
            try (BufferedWriter writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                properties.store(writer, "CloudMusic lyrics HUD settings");
            }
        } catch (IOException exception) {
            CloudMusicSync.LOGGER.warn("无法保存云听歌歌词 HUD 配置", exception);
        }
    }

    /**
     * For example, clamp(2.7, 0.5, 2.0) gives min(2.0, 2.7) = 2.0, and max(0.5, 2.0) = 2.0.
     */
    private static double clamp(double value, double min, double max) {
        return Math.max(min, Math.min(max, value));
    }

    private static int clampLines(int value) {
        return Math.max(1, Math.min(3, value));
    }
}
