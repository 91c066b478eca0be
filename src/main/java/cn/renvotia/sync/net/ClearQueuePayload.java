/*
 * Field-less payload whose arrival alone asks for the play queue to be cleared; StreamCodec.unit
 * writes no bytes and decodes every message to one shared instance.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 请求清空播放队列。 */
public record ClearQueuePayload() implements CustomPacketPayload {
    /**
     * Channel id "clear_queue"; sender and receiver must register this TYPE with CODEC.
     */
    public static final Type<ClearQueuePayload> TYPE = new Type<>(CloudMusicSync.id("clear_queue"));
    public static final StreamCodec<RegistryFriendlyByteBuf, ClearQueuePayload> CODEC =
            StreamCodec.unit(new ClearQueuePayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
