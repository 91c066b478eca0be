/*
 * Carries a playback mode as one VarInt; the codec imposes no range, so any int, negatives
 * included, decodes unchanged and mode meanings rest with the reader.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 播放模式设置。 */
public record PlaybackModePayload(int mode) implements CustomPacketPayload {
    public static final Type<PlaybackModePayload> TYPE = new Type<>(CloudMusicSync.id("playback_mode"));
    /**
     * As a VarInt, modes 0 to 127 take one byte on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlaybackModePayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, PlaybackModePayload::mode, PlaybackModePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
