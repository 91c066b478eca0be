/*
 * Asks for one operation on a queue entry: an action code from REMOVE to PREVIOUS plus a queue
 * index, both written as VarInts in that order.
 */
package cn.renvotia.sync.net;

import cn.renvotia.sync.CloudMusicSync;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.ByteBufCodecs;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;

/** 对队列执行某个操作。 */
public record QueueActionPayload(int action, int index) implements CustomPacketPayload {
    /**
     * Action codes 0 to 4; the codec accepts any int, so unknown codes reach the handler
     * unchanged.
     */
    public static final int REMOVE = 0;
    public static final int PLAY_NOW = 1;
    public static final int MOVE_UP = 2;
    public static final int MOVE_DOWN = 3;
    public static final int PREVIOUS = 4;

    public static final Type<QueueActionPayload> TYPE = new Type<>(CloudMusicSync.id("queue_action"));
    /**
     * Action is written before index; index is not range-checked here, so a negative or too-large
     * position must be rejected by whoever applies it.
     */
    public static final StreamCodec<RegistryFriendlyByteBuf, QueueActionPayload> CODEC =
            StreamCodec.composite(
                    ByteBufCodecs.VAR_INT, QueueActionPayload::action,
                    ByteBufCodecs.VAR_INT, QueueActionPayload::index,
                    QueueActionPayload::new);

    @Override
    public Type<? extends CustomPacketPayload> type() {
        return TYPE;
    }
}
