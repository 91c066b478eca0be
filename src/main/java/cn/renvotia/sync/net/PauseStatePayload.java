/*
 * Carries a single paused flag encoded as one boolean byte through ByteBufCodecs.BOOL; true means
 * paused, false means playing.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 暂停或继续播放的状态。 */
public record PauseStatePayload(boolean paused) implements CustomPacketPayload {
    public static final Type<PauseStatePayload> TYPE = new Type<>(CloudMusicSync.id("pause_state"));
    /**
     * Fixed size: every message is exactly one byte after the channel id.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PauseStatePayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.BOOL, PauseStatePayload::paused, PauseStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
