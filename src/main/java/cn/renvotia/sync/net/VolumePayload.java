/*
 * Volume control message holding an action code and an int value, both written as VarInts; the
 * action selects show, set or toggle mute.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 音量控制包：显示音量、设置音量或切换静音。 */
public record VolumePayload(int action, int value) implements CustomPacketPayload {
    /**
     * Action codes 0 to 2; the codec does not check them, so other ints pass through.
     */
    public static final int SHOW = 0;
    public static final int SET = 1;
    public static final int TOGGLE_MUTE = 2;
    public static final Type<VolumePayload> TYPE = new Type<>(CloudMusicSync.id("volume"));
    /**
     * Both ints are always written, so SHOW and TOGGLE_MUTE still carry a value field on the wire.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, VolumePayload> CODEC =
            StreamCodec.composite(ByteBufCodecs.VAR_INT, VolumePayload::action, ByteBufCodecs.VAR_INT, VolumePayload::value, VolumePayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
