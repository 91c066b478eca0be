/*
 * Network payload carrying one auth action code, written as a single VarInt and matched by
 * receivers against LOGIN, ACCOUNT and LOGOUT.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 登录、账号与登出操作。 */
public record AuthPayload(int action) implements CustomPacketPayload {
    /**
     * The codec accepts any int, so values outside 0 to 2 reach handlers unchanged.
     */
    public static final int LOGIN = 0;
    public static final int ACCOUNT = 1;
    public static final int LOGOUT = 2;

    /**
     * Channel id "auth" under the mod namespace; both sides must register this TYPE with CODEC.
     */
    public static final Type<AuthPayload> TYPE = new Type<>(CloudMusicSync.id("auth"));
    public static final StreamCodec<RegistryFriendlyByteBuf, AuthPayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, AuthPayload::action, AuthPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
