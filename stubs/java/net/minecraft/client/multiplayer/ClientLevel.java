// Stand-in of the game's client world, for running the mod here.
package net.minecraft.client.multiplayer;

/** The world the client is in; non-null while in a world. */
public final class ClientLevel {
    public ClientLevel() {
    }
}
