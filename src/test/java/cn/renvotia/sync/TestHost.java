/*
 * Gives every test the same starting point: before any Host exists it deletes the whole Fabric
 * config folder, then starts NetEaseStandIn and returns Host.start(modded).
 */
package cn.renvotia.sync;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.nio.file.Path;
import java.util.Comparator;
import java.util.stream.Stream;

import net.fabricmc.loader.api.FabricLoader;

import standin.host.Host;
import standin.netease.NetEaseStandIn;

/** Starts the NetEase stand-in and the host once per test JVM, on an empty config folder. */
public final class TestHost {
    private TestHost() {
    }

    public static Host start(boolean modded) {
        Path config = FabricLoader.getInstance().getConfigDir();
        // The wipe runs only while Host.current() is null, so files written after the first start
        // survive into later tests.
        if (Host.current() == null && Files.isDirectory(config)) {
            try (Stream<Path> files = Files.walk(config)) {
                // Reverse order visits children before their parent, so each directory is already
                // empty when it is deleted; failed deletes are ignored.
                files.sorted(Comparator.reverseOrder()).forEach(path -> path.toFile().delete());
            } catch (IOException exception) {
                throw new UncheckedIOException(exception);
            }
        }
        NetEaseStandIn.start();
        return Host.start(modded);
    }
}
