/*
 * Carries the selected song as one JSON string, passed through unparsed; null is normalised to an
 * empty string before encoding.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 选中的歌曲（JSON）。 */
public record SelectSongPayload(String json) implements CustomPacketPayload {
    public static final Type<SelectSongPayload> TYPE = new Type<>(CloudMusicSync.id("select_song"));
    /**
     * 4096-character cap checked on encode and decode; a larger song description makes the codec
     * throw.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SelectSongPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(4096), SelectSongPayload::json, SelectSongPayload::new);

    /**
     * Applies to direct construction and decoding alike, so json is never null afterwards.
     */
    public SelectSongPayload {
        json = json == null ? "" : json;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
