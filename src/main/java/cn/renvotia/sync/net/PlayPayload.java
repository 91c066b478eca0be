/*
 * Describes one song to start: five strings for identity, display text and URLs, then three longs
 * for start time, server send time and duration. The codec delegates to encode and decode, which
 * must list the fields in the same order. sentAt and shiftedBy return adjusted copies instead of
 * changing the record.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 开始播放一首音乐。 */
public record PlayPayload(String songId, String title, String artist, String audioUrl, String coverUrl,
                          long startAtMillis, long serverSentAtMillis, long durationMillis) implements CustomPacketPayload {
    public static final Type<PlayPayload> TYPE = new Type<>(CloudMusicSync.id("play"));
    /**
     * ofMember takes the encoder in (value, buffer) order, so encode runs as an instance method on
     * the payload and decode as a static factory.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, PlayPayload> CODEC =
            StreamCodec.ofMember(
                    (PlayPayload payload, RegistryFriendlyByteBuf buffer) -> payload.encode(buffer),
                    buffer -> decode(buffer));

    /**
     * Strings use STRING_UTF8 with its default length cap; reordering any line here requires the
     * same change in decode, or every following field is read as the wrong one.
     */
    private void encode(RegistryFriendlyByteBuf buffer) {
        ByteBufCodecs.STRING_UTF8.encode(buffer, songId);
        ByteBufCodecs.STRING_UTF8.encode(buffer, title);
        ByteBufCodecs.STRING_UTF8.encode(buffer, artist);
        ByteBufCodecs.STRING_UTF8.encode(buffer, audioUrl);
        ByteBufCodecs.STRING_UTF8.encode(buffer, coverUrl);
        // VarLong keeps small non-negative millisecond values short, while a negative value always
        // takes the full ten bytes.
        ByteBufCodecs.VAR_LONG.encode(buffer, startAtMillis);
        ByteBufCodecs.VAR_LONG.encode(buffer, serverSentAtMillis);
        ByteBufCodecs.VAR_LONG.encode(buffer, durationMillis);
    }

    private static PlayPayload decode(RegistryFriendlyByteBuf buffer) {
        // Java evaluates constructor arguments left to right, so each decode call consumes the
        // next field in exactly the order encode wrote them.
        return new PlayPayload(
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.STRING_UTF8.decode(buffer),
                ByteBufCodecs.VAR_LONG.decode(buffer),
                ByteBufCodecs.VAR_LONG.decode(buffer),
                ByteBufCodecs.VAR_LONG.decode(buffer));
    }

    /** 返回发包时刻替换为 millis 的副本。 */
    public PlayPayload sentAt(long millis) {
        // Only serverSentAtMillis changes; e.g. sentAt(5000) keeps startAtMillis and
        // durationMillis as they were.
        return new PlayPayload(songId, title, artist, audioUrl, coverUrl, startAtMillis, millis, durationMillis);
    }

    /** 返回开始时间推迟 millis（负值按 0 计）的副本。 */
    public PlayPayload shiftedBy(long millis) {
        // With startAtMillis 10000, shiftedBy(250) gives 10250 while shiftedBy(-40) leaves 10000,
        // so this can delay a start but never bring it earlier.
        return new PlayPayload(songId, title, artist, audioUrl, coverUrl,
                startAtMillis + Math.max(0L, millis), serverSentAtMillis, durationMillis);
    }

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
