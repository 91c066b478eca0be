/*
 * Empty request to toggle pause; unlike PauseStatePayload it carries no target state, so the unit
 * codec writes no bytes and the receiver decides the new state.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 请求切换暂停状态。 */
public record PauseActionPayload() implements CustomPacketPayload {
    /**
     * Channel id "pause_action"; both sides must register this TYPE with CODEC.
     */
    public static final Type<PauseActionPayload> TYPE = new Type<>(CloudMusicSync.id("pause_action"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PauseActionPayload> CODEC =
            StreamCodec.unit(new PauseActionPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
