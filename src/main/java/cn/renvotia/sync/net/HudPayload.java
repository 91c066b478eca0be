/*
 * Empty signal payload on the "hud" channel; it carries no data, so the unit codec writes zero
 * bytes and all meaning lies in the receiving handler.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

public record HudPayload() implements CustomPacketPayload {
    public static final Type<HudPayload> TYPE = new Type<>(CloudMusicSync.id("hud"));
    /**
     * Decoding hands back this one instance rather than building a new record.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, HudPayload> CODEC =
            StreamCodec.unit(new HudPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
