// Stand-in of Fabric API's ServerLifecycleEvents, for running the mod here.
package net.fabricmc.fabric.api.event.lifecycle.v1;

import net.fabricmc.fabric.api.event.Event;
import net.minecraft.server.MinecraftServer;

public final class ServerLifecycleEvents {
    /** Fired after the server has stopped. */
    public static final Event<Stopped> SERVER_STOPPED = new Event<>();

    private ServerLifecycleEvents() {
    }

    @FunctionalInterface
    public interface Stopped {
        void onStopped(MinecraftServer server);
    }
}
