/*
 * Empty request to open the in-game menu; the unit codec writes no bytes and every decode yields
 * the same shared instance.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 请求打开游戏内菜单。 */
public record MenuOpenPayload() implements CustomPacketPayload {
    /**
     * Channel id "menu_open"; both sides must register this TYPE with CODEC.
     */
    public static final Type<MenuOpenPayload> TYPE = new Type<>(CloudMusicSync.id("menu_open"));
    public static final StreamCodec<RegistryFriendlyByteBuf, MenuOpenPayload> CODEC =
            StreamCodec.unit(new MenuOpenPayload());

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
