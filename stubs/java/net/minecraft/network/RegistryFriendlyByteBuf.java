// Stand-in of the game's RegistryFriendlyByteBuf, for running the mod here.
package net.minecraft.network;

import java.util.Arrays;

/** A growable byte buffer: bytes are written at the end and read from the front. */
public final class RegistryFriendlyByteBuf {
    private byte[] bytes;
    private int writeIndex;
    private int readIndex;

    public RegistryFriendlyByteBuf() {
        this.bytes = new byte[64];
    }

    /** A buffer to read the given bytes from. */
    public RegistryFriendlyByteBuf(byte[] content) {
        this.bytes = content.clone();
        this.writeIndex = content.length;
    }

    public void writeByte(int value) {
        ensure(1);
        bytes[writeIndex++] = (byte) value;
    }

    public void writeBytes(byte[] data) {
        ensure(data.length);
        System.arraycopy(data, 0, bytes, writeIndex, data.length);
        writeIndex += data.length;
    }

    public byte readByte() {
        if (readableBytes() < 1) {
            throw new IndexOutOfBoundsException("No byte left to read");
        }
        return bytes[readIndex++];
    }

    public byte[] readBytes(int length) {
        if (length < 0 || length > readableBytes()) {
            throw new IndexOutOfBoundsException("Cannot read " + length + " bytes, " + readableBytes() + " left");
        }
        byte[] data = Arrays.copyOfRange(bytes, readIndex, readIndex + length);
        readIndex += length;
        return data;
    }

    public int readableBytes() {
        return writeIndex - readIndex;
    }

    /** The written bytes not yet read. */
    public byte[] toByteArray() {
        return Arrays.copyOfRange(bytes, readIndex, writeIndex);
    }

    private void ensure(int extra) {
        if (writeIndex + extra > bytes.length) {
            bytes = Arrays.copyOf(bytes, Math.max(bytes.length * 2, writeIndex + extra));
        }
    }
}
