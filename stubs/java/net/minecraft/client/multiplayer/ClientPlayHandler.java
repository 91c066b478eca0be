// Stand-in of the game's client-side connection, for running the mod here.
package net.minecraft.client.multiplayer;

/** The client end of the connection; non-null while connected. */
public final class ClientPlayHandler {
    public ClientPlayHandler() {
    }
}
