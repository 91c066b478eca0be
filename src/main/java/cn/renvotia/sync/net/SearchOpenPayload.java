/*
 * Request to open the search box, optionally prefilled; the query travels as one UTF-8 string and
 * is never null, since the constructor swaps null for an empty string.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 请求打开搜索框，可带上默认搜索关键字。 */
public record SearchOpenPayload(String query) implements CustomPacketPayload {
    public static final Type<SearchOpenPayload> TYPE = new Type<>(CloudMusicSync.id("search_open"));
    /**
     * A query over 80 characters makes the codec throw on encode or decode.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, SearchOpenPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.stringUtf8(80), SearchOpenPayload::query, SearchOpenPayload::new);

    /**
     * Null becomes "", so an empty query means no default keyword and the encoder never receives
     * null.
     */
    public SearchOpenPayload {
        query = query == null ? "" : query;
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
