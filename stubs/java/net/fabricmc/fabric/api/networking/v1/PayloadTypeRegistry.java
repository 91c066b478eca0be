// Stand-in of Fabric API's PayloadTypeRegistry, for running the mod here.
package net.fabricmc.fabric.api.networking.v1;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import net.minecraft.network.RegistryFriendlyByteBuf;
import net.minecraft.network.codec.StreamCodec;
import net.minecraft.network.protocol.common.custom.CustomPacketPayload;
import net.minecraft.resources.Identifier;

/** Keeps the codec of every payload type, one registry per direction. */
public final class PayloadTypeRegistry {
    private static final Registry CLIENTBOUND = new Registry("clientbound");
    private static final Registry SERVERBOUND = new Registry("serverbound");

    private PayloadTypeRegistry() {
    }

    public static Registry clientboundPlay() {
        return CLIENTBOUND;
    }

    public static Registry serverboundPlay() {
        return SERVERBOUND;
    }

    /** The payload types of one direction with their codecs. */
    public static final class Registry {
        private final String direction;
        private final Map<Identifier, StreamCodec<? super RegistryFriendlyByteBuf, ?>> codecs = new ConcurrentHashMap<>();

        private Registry(String direction) {
            this.direction = direction;
        }

        public <T extends CustomPacketPayload> CustomPacketPayload.Type<T> register(
                CustomPacketPayload.Type<T> type, StreamCodec<? super RegistryFriendlyByteBuf, T> codec) {
            if (codecs.putIfAbsent(type.id(), codec) != null) {
                throw new IllegalArgumentException(direction + " payload type " + type.id() + " is already registered");
            }
            return type;
        }

        /** True when the type has a codec in this direction (host and receivers use it). */
        public boolean contains(Identifier id) {
            return codecs.containsKey(id);
        }

        /** Encodes a payload with its registered codec; throws for an unregistered type. */
        @SuppressWarnings("unchecked")
        public byte[] encode(CustomPacketPayload payload) {
            Identifier id = payload.type().id();
            StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload> codec =
                    (StreamCodec<RegistryFriendlyByteBuf, CustomPacketPayload>) codecs.get(id);
            if (codec == null) {
                throw new IllegalArgumentException("Cannot send " + direction + " payload " + id
                        + ": its type is not registered");
            }
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf();
            codec.encode(buffer, payload);
            return buffer.toByteArray();
        }

        /** Decodes bytes with the type's codec; every byte must be used. */
        public CustomPacketPayload decode(Identifier id, byte[] bytes) {
            StreamCodec<? super RegistryFriendlyByteBuf, ?> codec = codecs.get(id);
            if (codec == null) {
                throw new IllegalArgumentException("Unknown " + direction + " payload type " + id);
            }
            RegistryFriendlyByteBuf buffer = new RegistryFriendlyByteBuf(bytes);
            Object payload = codec.decode(buffer);
            if (buffer.readableBytes() > 0) {
                throw new IllegalStateException("Payload " + id + " left " + buffer.readableBytes()
                        + " bytes unread");
            }
            return (CustomPacketPayload) payload;
        }
    }
}
