/*
 * Holds the music volume as a value from 0 to 100, plus the level to restore after mute. load
 * reads both from a properties file in the Fabric config folder, and every setVolume or toggleMute
 * call writes the file again.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.CloudMusicSync;

import java.io.IOException;
import java.io.Reader;
import java.io.Writer;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Properties;

import net.fabricmc.loader.api.FabricLoader;

final class VolumeSettings {
    private static final Path FILE = FabricLoader.getInstance()
        .getConfigDir()
        .resolve("cloudmusic-sync.properties");

    private static volatile int volume = 70;
    private static volatile int volumeBeforeMute = 70;

    private VolumeSettings() {
    }

    /**
     * A missing file keeps the defaults; on an unparsable value a warning is logged, and any
     * setting not yet read keeps its current value.
     */
    static void load() {
        if (!Files.isRegularFile(FILE)) {
            return;
        }
        Properties properties = new Properties();
        try (Reader reader = Files.newBufferedReader(FILE, StandardCharsets.UTF_8)) {
            properties.load(reader);
            volume = clamp(Integer.parseInt(properties.getProperty("volume", "70")));
            volumeBeforeMute = clamp(Integer.parseInt(properties.getProperty("volumeBeforeMute", "70")));
            // A zero restore level would make unmuting silent, so it falls back to 70.
            if (volumeBeforeMute == 0) {
                volumeBeforeMute = 70;
            }
        } catch (Exception exception) {
            CloudMusicSync.LOGGER.warn("无法读取音量配置，将使用默认音量", exception);
        }
    }

    static int volume() {
        return volume;
    }

    /**
     * Example: volume 70 gives a gain of 0.7.
     */
    static float gain() {
        return volume / 100.0F;
    }

    static int setVolume(int newVolume) {
        volume = clamp(newVolume);
        // Only non-zero levels are remembered, so after the slider is dragged to 0, toggleMute
        // still restores the last audible level.
        if (volume > 0) {
            volumeBeforeMute = volume;
        }
        save();
        return volume;
    }

    static int toggleMute() {
        if (volume == 0) {
            volume = volumeBeforeMute > 0 ? volumeBeforeMute : 70;
        } else {
            volumeBeforeMute = volume;
            volume = 0;
        }
        save();
        return volume;
    }

    private static int clamp(int value) {
        // Example: 150 becomes 100 and −5 becomes 0.
        return Math.max(0, Math.min(100, value));
    }

    private static void save() {
        Properties properties = new Properties();
        properties.setProperty("volume", Integer.toString(volume));
        properties.setProperty("volumeBeforeMute", Integer.toString(volumeBeforeMute));
        try {
            // The config folder is created if needed; a write failure is only logged, and the
            // in-memory values stay in effect.
            Files.createDirectories(FILE.getParent());
            try (Writer writer = Files.newBufferedWriter(FILE, StandardCharsets.UTF_8)) {
                properties.store(writer, "CloudMusic Sync client settings");
            }
        } catch (IOException exception) {
            CloudMusicSync.LOGGER.warn("无法保存音量配置", exception);
        }
    }
}
