/*
 * Carries listening-mode state as one JSON string; the codec writes it as length-prefixed UTF-8
 * without parsing it, so the JSON shape is agreed only between writer and reader.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 收听模式状态（JSON）。 */
public record ListeningStatePayload(String json) implements CustomPacketPayload {
    public static final Type<ListeningStatePayload> TYPE = new Type<>(CloudMusicSync.id("listening_state"));
    /**
     * The 16,384-character limit applies on both encode and decode; a longer state string makes
     * the codec throw instead of truncating.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ListeningStatePayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(16_384), ListeningStatePayload::json, ListeningStatePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
