// Stand-in of the game's audio Channel, for running the mod here.
package com.mojang.blaze3d.audio;

import java.io.IOException;
import java.nio.ByteBuffer;

import javax.sound.sampled.AudioFormat;

import net.minecraft.client.sounds.AudioStream;
import net.minecraft.world.phys.Vec3;

import standin.host.AudioOutput;
import standin.host.Console;

/**
 * The stand-in of the audio device. On each update it pulls the attached stream at real-time
 * pace (nothing while paused) and hands the PCM, with its volume, to AudioOutput, which writes
 * the WAV file. It stops when the stream ends. Used on the sound engine thread only.
 */
public final class Channel {
    private AudioStream stream;
    private boolean playing;
    private boolean paused;
    private volatile boolean stopped;
    private float volume = 1.0F;
    private long lastReadNanos;

    public void play() {
        if (stopped) {
            return;
        }
        playing = true;
        paused = false;
        lastReadNanos = System.nanoTime();
        AudioOutput.started(this, stream == null ? null : stream.getFormat(), volume);
    }

    public void pause() {
        if (playing && !paused) {
            updateStream();
            paused = true;
        }
    }

    public void unpause() {
        if (playing && paused) {
            paused = false;
            lastReadNanos = System.nanoTime();
        }
    }

    public void stop() {
        if (stopped) {
            return;
        }
        stopped = true;
        playing = false;
        AudioOutput.stopped(this);
        if (stream != null) {
            try {
                stream.close();
            } catch (IOException ignored) {
                // Nothing more to read from it anyway.
            }
        }
    }

    public void setVolume(float volume) {
        this.volume = volume;
        AudioOutput.volume(this, volume);
    }

    public void setSelfPosition(Vec3 position) {
    }

    public void setRelative(boolean relative) {
    }

    public void disableAttenuation() {
    }

    public void setLooping(boolean looping) {
    }

    public void setPitch(float pitch) {
    }

    public void attachBufferStream(AudioStream stream) {
        this.stream = stream;
    }

    /** True once stopped (by stop() or at the stream's end). */
    public boolean isStopped() {
        return stopped;
    }

    /** True while playing and not paused (for tests). */
    public boolean isPlaying() {
        return playing && !paused && !stopped;
    }

    /** Pulls as many bytes as the wall time since the last read is worth (called each tick). */
    public void updateStream() {
        if (!playing || paused || stopped || stream == null) {
            return;
        }
        AudioFormat format = stream.getFormat();
        int frameSize = Math.max(1, format.getFrameSize());
        double frameRate = format.getFrameRate();
        long now = System.nanoTime();
        long frames = (long) ((now - lastReadNanos) * frameRate / 1_000_000_000.0D);
        if (frames <= 0) {
            return;
        }
        // Only the time of whole frames is used up, so no fraction is lost between reads.
        lastReadNanos += (long) (frames * 1_000_000_000.0D / frameRate);
        long remaining = frames * frameSize;
        try {
            while (remaining > 0) {
                ByteBuffer data = stream.read((int) Math.min(remaining, Integer.MAX_VALUE));
                if (data == null) {
                    stop();
                    return;
                }
                int length = data.remaining();
                if (length == 0) {
                    return;
                }
                byte[] pcm = new byte[length];
                data.get(pcm);
                AudioOutput.write(this, pcm, format, volume);
                remaining -= length;
            }
        } catch (IOException failure) {
            Console.error("audio stream read", failure);
            stop();
        }
    }
}
