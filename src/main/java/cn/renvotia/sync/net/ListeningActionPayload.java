/*
 * Request to switch between public and personal listening, sent as a VarInt action followed by a
 * UTF-8 string value; the action is compared against PUBLIC and PERSONAL.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 客户端请求切换公开/个人收听模式。 */
public record ListeningActionPayload(int action, String value) implements CustomPacketPayload {
    /**
     * The codec checks no range, so any other int decodes unchanged and is left to the receiver.
     */
    public static final int PUBLIC = 0;
    public static final int PERSONAL = 1;

    public static final Type<ListeningActionPayload> TYPE = new Type<>(CloudMusicSync.id("listening_action"));
    /**
     * Fields go on the wire in declaration order, action then value; the stringUtf8(80) cap makes
     * the codec throw, rather than truncate, on a value over 80 characters.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, ListeningActionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, ListeningActionPayload::action,
                    ByteBufCodecs.stringUtf8(80), ListeningActionPayload::value,
                    ListeningActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
