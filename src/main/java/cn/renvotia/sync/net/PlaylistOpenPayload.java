/*
 * Empty request to open the playlist screen; the unit codec writes no bytes and every decode
 * yields the same shared instance.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 请求打开歌单界面。 */
public record PlaylistOpenPayload() implements CustomPacketPayload {
    /**
     * Channel id "playlist_open"; both sides must register this TYPE with CODEC.
     */
    public static final Type<PlaylistOpenPayload> TYPE = new Type<>(CloudMusicSync.id("playlist_open"));
    public static final StreamCodec<RegistryFriendlyByteBuf, PlaylistOpenPayload> CODEC =
            StreamCodec.unit(new PlaylistOpenPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
