/*
 * Empty request to skip to the next song; the unit codec writes no bytes and every decode yields
 * the same shared instance.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 请求播放下一首。 */
public record NextSongPayload() implements CustomPacketPayload {
    /**
     * Channel id "next_song"; both sides must register this TYPE with CODEC.
     */
    public static final Type<NextSongPayload> TYPE = new Type<>(CloudMusicSync.id("next_song"));
    public static final StreamCodec<RegistryFriendlyByteBuf, NextSongPayload> CODEC =
            StreamCodec.unit(new NextSongPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
