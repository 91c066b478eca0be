// Stand-in of the game's ByteBufCodecs, for running the mod here.
package net.minecraft.network.codec;

import java.nio.charset.StandardCharsets;

import net.minecraft.network.RegistryFriendlyByteBuf;

/**
 * Basic codecs that really write bytes: VarInt and VarLong in 7-bit groups (low group first,
 * high bit = more follows), bool as one byte, strings as VarInt byte length + UTF-8.
 */
public final class ByteBufCodecs {
    /** Default string cap in characters. */
    private static final int MAX_STRING_LENGTH = 32767;

    public static final StreamCodec<RegistryFriendlyByteBuf, Integer> VAR_INT = new StreamCodec<>() {
        @Override
        public Integer decode(RegistryFriendlyByteBuf buffer) {
            return readVarInt(buffer);
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, Integer value) {
            writeVarInt(buffer, value);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, Long> VAR_LONG = new StreamCodec<>() {
        @Override
        public Long decode(RegistryFriendlyByteBuf buffer) {
            long value = 0L;
            for (int shift = 0; ; shift += 7) {
                if (shift >= 70) {
                    throw new IllegalStateException("VarLong too big");
                }
                byte next = buffer.readByte();
                value |= (long) (next & 0x7F) << shift;
                if ((next & 0x80) == 0) {
                    return value;
                }
            }
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, Long value) {
            long rest = value;
            while ((rest & ~0x7FL) != 0L) {
                buffer.writeByte((int) (rest & 0x7F) | 0x80);
                rest >>>= 7;
            }
            buffer.writeByte((int) rest);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, Boolean> BOOL = new StreamCodec<>() {
        @Override
        public Boolean decode(RegistryFriendlyByteBuf buffer) {
            return buffer.readByte() != 0;
        }

        @Override
        public void encode(RegistryFriendlyByteBuf buffer, Boolean value) {
            buffer.writeByte(value ? 1 : 0);
        }
    };

    public static final StreamCodec<RegistryFriendlyByteBuf, String> STRING_UTF8 = stringUtf8(MAX_STRING_LENGTH);

    private ByteBufCodecs() {
    }

    /** A UTF-8 string codec that fails on encode and decode past maxLength characters. */
    public static StreamCodec<RegistryFriendlyByteBuf, String> stringUtf8(int maxLength) {
        return new StreamCodec<>() {
            @Override
            public String decode(RegistryFriendlyByteBuf buffer) {
                int byteLength = readVarInt(buffer);
                if (byteLength < 0) {
                    throw new IllegalStateException("Negative string length " + byteLength);
                }
                if (byteLength > maxLength * 3) {
                    throw new IllegalStateException("String buffer of " + byteLength
                            + " bytes is longer than allowed (" + maxLength * 3 + ")");
                }
                String text = new String(buffer.readBytes(byteLength), StandardCharsets.UTF_8);
                if (text.length() > maxLength) {
                    throw new IllegalStateException("String too long (" + text.length()
                            + " characters, max " + maxLength + ")");
                }
                return text;
            }

            @Override
            public void encode(RegistryFriendlyByteBuf buffer, String value) {
                if (value.length() > maxLength) {
                    throw new IllegalArgumentException("String too long (" + value.length()
                            + " characters, max " + maxLength + ")");
                }
                byte[] bytes = value.getBytes(StandardCharsets.UTF_8);
                writeVarInt(buffer, bytes.length);
                buffer.writeBytes(bytes);
            }
        };
    }

    private static int readVarInt(RegistryFriendlyByteBuf buffer) {
        int value = 0;
        for (int shift = 0; ; shift += 7) {
            if (shift >= 35) {
                throw new IllegalStateException("VarInt too big");
            }
            byte next = buffer.readByte();
            value |= (next & 0x7F) << shift;
            if ((next & 0x80) == 0) {
                return value;
            }
        }
    }

    private static void writeVarInt(RegistryFriendlyByteBuf buffer, int value) {
        int rest = value;
        while ((rest & ~0x7F) != 0) {
            buffer.writeByte((rest & 0x7F) | 0x80);
            rest >>>= 7;
        }
        buffer.writeByte(rest);
    }
}
