// Stand-in of the game's CustomPacketPayload, for running the mod here.
package net.minecraft.network.protocol.common.custom;

import net.minecraft.resources.Identifier;

/** A mod network payload; its type names it on the wire. */
public interface CustomPacketPayload {
    Type<? extends CustomPacketPayload> type();

    /** The id of a payload type. */
    record Type<T extends CustomPacketPayload>(Identifier id) {
    }
}
