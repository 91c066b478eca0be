/*
 * Carries a playlist import as one JSON string, passed through unparsed; null is normalised to an
 * empty string so the codec always has a value to write.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 歌单导入数据（JSON）。 */
public record PlaylistImportPayload(String json) implements CustomPacketPayload {
    public static final Type<PlaylistImportPayload> TYPE = new Type<>(CloudMusicSync.id("playlist_import"));
    /**
     * 768 * 1024 is a cap of 786,432 characters, checked on both encode and decode; anything
     * longer makes the codec throw.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlaylistImportPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(768 * 1024), PlaylistImportPayload::json,
                    PlaylistImportPayload::new);

    /**
     * The compact constructor runs for both direct construction and decoding, so json is never
     * null afterwards.
     */
    public PlaylistImportPayload {
        json = json == null ? "" : json;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
