// Stand-in of Fabric API's packet sender handed to join listeners, for running the mod here.
package net.fabricmc.fabric.api.networking.v1;

/** Handed to join listeners; the mod does not use it. */
public final class PacketSender {
    public PacketSender() {
    }
}
