// Stand-in of the game's ServerPlayer, for running the mod here.
package net.minecraft.server.level;

import java.nio.charset.StandardCharsets;
import java.util.UUID;

import net.minecraft.network.chat.Component;

import standin.host.Console;

/** A player as the server sees it. */
public final class ServerPlayer {
    private final String name;
    private final UUID uuid;
    private final boolean hasClient;

    /** hasClient = this player's payloads go to the local client; else they are printed. */
    public ServerPlayer(String name, boolean hasClient) {
        this.name = name;
        this.uuid = UUID.nameUUIDFromBytes(("player:" + name).getBytes(StandardCharsets.UTF_8));
        this.hasClient = hasClient;
    }

    public UUID getUUID() {
        return uuid;
    }

    public Component getName() {
        return Component.literal(name);
    }

    /** Prints "[Name] text" with formatting codes removed. */
    public void sendSystemMessage(Component message) {
        Console.chat(name, message.getString());
    }

    /** True for the player of the local client (for the host). */
    public boolean hasClient() {
        return hasClient;
    }
}
