// Stand-in of the game's LocalPlayer, for running the mod here.
package net.minecraft.client.player;

import net.minecraft.network.chat.Component;

import standin.host.Console;

/** The client's own player. */
public final class LocalPlayer {
    private final String name;

    public LocalPlayer(String name) {
        this.name = name;
    }

    public Component getName() {
        return Component.literal(name);
    }

    /** Prints "[Name] text" with formatting codes removed. */
    public void sendSystemMessage(Component message) {
        Console.chat(name, message.getString());
    }
}
