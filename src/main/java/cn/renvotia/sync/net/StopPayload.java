/*
 * Empty signal to stop playback; the unit codec writes no bytes and every decode yields the same
 * shared instance.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 停止播放。 */
public record StopPayload() implements CustomPacketPayload {
    /**
     * Channel id "stop"; both sides must register this TYPE with CODEC.
     */
    public static final Type<StopPayload> TYPE = new Type<>(CloudMusicSync.id("stop"));
    public static final StreamCodec<RegistryFriendlyByteBuf, StopPayload> CODEC =
            StreamCodec.unit(new StopPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
