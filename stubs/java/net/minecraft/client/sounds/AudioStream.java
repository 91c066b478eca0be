// Stand-in of the game's AudioStream, for running the mod here.
package net.minecraft.client.sounds;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

/** PCM that a streaming channel pulls; read returns null at the end. */
public interface AudioStream {
    AudioFormat getFormat();

    ByteBuffer read(int size) throws IOException;

    void close() throws IOException;
}
