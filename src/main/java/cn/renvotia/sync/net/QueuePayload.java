/*
 * Carries a snapshot of the play queue as one JSON string, written as length-prefixed UTF-8 and
 * not parsed by the codec.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 播放队列快照（JSON）。 */
public record QueuePayload(String json) implements CustomPacketPayload {
    public static final Type<QueuePayload> TYPE = new Type<>(CloudMusicSync.id("queue"));
    /**
     * 256 * 1024 is a cap of 262,144 characters on both encode and decode; a larger queue snapshot
     * makes the codec throw instead of truncating.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QueuePayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(256 * 1024), QueuePayload::json, QueuePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
