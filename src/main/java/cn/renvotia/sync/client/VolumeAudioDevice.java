/*
 * Plays JLayer-decoded PCM through a streaming OpenAL channel borrowed from Minecraft's sound
 * engine, so volume and pause are applied on the game's sound executor. The decoder pushes samples
 * into writeImpl, which drops everything before the shared sync position, turns the rest into
 * little-endian 16-bit bytes and queues them in PcmAudioStream. Once a second of audio is
 * buffered, startOutput obtains a channel, and the engine pulls bytes back out through read. A
 * static CURRENT slot holds the device whose stream is live, and the static controls act on it.
 * flushImpl drains the tail, while closeImpl or stopCurrent tear everything down.
 */
package cn.renvotia.sync.client;

import cn.renvotia.sync.CloudMusicSync;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.ByteBuffer;
import java.util.ArrayDeque;
import java.util.Arrays;
import java.util.concurrent.CancellationException;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;
import java.util.function.BooleanSupplier;

import javax.sound.sampled.AudioFormat;

import javazoom.jl.decoder.Decoder;
import javazoom.jl.decoder.JavaLayerException;
import javazoom.jl.player.AudioDeviceBase;

import net.minecraft.client.Minecraft;
import net.minecraft.client.sounds.AudioStream;
import net.minecraft.client.sounds.ChannelAccess;
import net.minecraft.client.sounds.SoundEngine;
import net.minecraft.client.sounds.SoundEngineExecutor;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.world.phys.Vec3;

import org.lwjgl.BufferUtils;

public final class VolumeAudioDevice extends AudioDeviceBase {
    /**
     * The device whose stream is live: ensureStream sets it, stopCurrent clears it, and closeImpl
     * clears it only if it still points at that same device.
     */
    private static final AtomicReference<VolumeAudioDevice> CURRENT = new AtomicReference<>();

    /**
     * Built once by channelAccess from the game's sound engine and shared by every device;
     * beforeLibraryCleanup drops both this and musicLibrary.
     */
    private static volatile ChannelAccess cachedChannelAccess;
    /**
     * The library the cached access was built on, compared in beforeLibraryCleanup to tell whether
     * that access is the one being torn down.
     */
    private static volatile Library musicLibrary;

    /**
     * Checked when the stream is created and again just before the channel plays; false cancels
     * playback at either point.
     */
    private final BooleanSupplier playbackValid;

    private volatile PcmAudioStream stream;
    private volatile ChannelAccess.ChannelHandle handle;
    private volatile Channel channel;
    private volatile boolean closed;
    private volatile int channels = 2;
    private volatile int sampleRate = 44_100;
    /**
     * Counts only samples queued after the catch-up point, so getPosition measures time since
     * output began, not the position in the song.
     */
    private volatile long writtenSamples;
    /**
     * Every interleaved sample the decoder has produced, including those dropped while catching
     * up; only the decoding thread touches this and caughtUp.
     */
    private long decodedSamples;
    private boolean caughtUp;

    VolumeAudioDevice(BooleanSupplier playbackValid) {
        this.playbackValid = playbackValid;
    }

    /**
     * Forwards a tick to the shared channel access; does nothing before channelAccess has built it
     * or after beforeLibraryCleanup has cleared it.
     */
    static void tick() {
        ChannelAccess access = cachedChannelAccess;
        if (access != null) {
            access.scheduleTick();
        }
    }

    static void stopCurrent() {
        // getAndSet hands the device to a single caller; marking it closed makes its decoding
        // thread throw CancellationException on its next write.
        VolumeAudioDevice current = CURRENT.getAndSet(null);
        if (current == null) {
            return;
        }
        current.closed = true;
        PcmAudioStream currentStream = current.stream;
        if (currentStream != null) {
            currentStream.cancel();
        }
        ChannelAccess.ChannelHandle channelHandle = current.handle;
        if (channelHandle != null && !channelHandle.isStopped()) {
            channelHandle.execute(channel -> channel.stop());
        }
    }

    static void stopAll() {
        stopCurrent();
        ChannelAccess access = cachedChannelAccess;
        if (access != null) {
            // Also stops every other channel held by this access, including any handle that
            // CURRENT no longer points at.
            access.executeOnChannels(channels -> channels.forEach(Channel::stop));
        }
    }

    static void refreshVolume() {
        VolumeAudioDevice current = CURRENT.get();
        if (current == null) {
            return;
        }
        ChannelAccess.ChannelHandle channelHandle = current.handle;
        if (channelHandle != null && !channelHandle.isStopped()) {
            // gain is read when the task runs on the sound executor, so the latest saved volume is
            // the one applied.
            channelHandle.execute(channel -> channel.setVolume(VolumeSettings.gain()));
        }
    }

    static void setPaused(boolean paused) {
        VolumeAudioDevice current = CURRENT.get();
        if (current == null) {
            return;
        }
        ChannelAccess.ChannelHandle channelHandle = current.handle;
        if (channelHandle != null && !channelHandle.isStopped()) {
            channelHandle.execute(channel -> {
                if (paused) {
                    channel.pause();
                } else {
                    channel.unpause();
                }
            });
        }
    }

    /**
     * True only for the active device's own channel while MusicPlayer reports paused, so a caller
     * can keep that channel paused when other sounds resume.
     */
    public static boolean preventUnpause(Channel channel) {
        VolumeAudioDevice current = CURRENT.get();
        return current != null && current.channel == channel && MusicPlayer.isPaused();
    }

    public static void beforeLibraryCleanup(Library library) {
        // Cleanup of any other library leaves the cache alone; for ours the access is cleared and
        // both caches are dropped, so the next startOutput rebuilds them from the live sound
        // engine.
        if (library != musicLibrary) {
            return;
        }
        ChannelAccess access = cachedChannelAccess;
        if (access != null) {
            access.clear();
        }
        cachedChannelAccess = null;
        musicLibrary = null;
    }

    @Override
    protected void writeImpl(short[] samples, int offset, int length) throws JavaLayerException {
        // closed is set from other threads by stopCurrent or closeImpl; throwing here unwinds the
        // decoder loop.
        if (closed || Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }

        final Decoder decoder = getDecoder();
        // The format is read from the decoder on every call, because it is only known once
        // decoding has begun.
        sampleRate = decoder.getOutputFrequency();
        channels = decoder.getOutputChannels();
        validateFormat();
        decodedSamples += length;

        if (!caughtUp) {
            // Samples to discard so playback lines up with the shared clock. At 2,000 ms, 44,100
            // Hz stereo, that is 2,000 × 44,100 × 2 / 1,000 = 176,400 samples. The chunk that
            // crosses the mark is written whole.
            long requiredSamples = MusicPlayer.elapsedMillis() * sampleRate * channels / 1_000L;
            if (decodedSamples <= requiredSamples) {
                return;
            }
            caughtUp = true;
            CloudMusicSync.LOGGER.info("已通过完整解码追上同步进度：{} ms", MusicPlayer.elapsedMillis());
        }
        ensureStream();
        // Each short becomes two bytes, low byte first, matching the signed little-endian 16-bit
        // format given to the stream.
        byte[] pcm = new byte[length * Short.BYTES];
        int byteIndex = 0;
        for (int index = 0; index < length; index++) {
            int sample = samples[offset + index];
            pcm[byteIndex++] = (byte) sample;
            pcm[byteIndex++] = (byte) (sample >>> 8);
        }
        try {
            ChannelAccess.ChannelHandle channelHandle = handle;
            // A stopped handle while the device is still open means the engine dropped the
            // channel; the reset cause lets callers tell this apart from a cancel.
            if (!closed && channelHandle != null && channelHandle.isStopped()) {
                throw channelReset();
            }
            // write blocks while the queue is full; false means the stream was cancelled, and that
            // counts as a reset only when the engine itself closed it.
            if (!stream.write(pcm)) {
                if (!closed && stream.closedByConsumer()) {
                    throw channelReset();
                }
                throw new CancellationException();
            }
            writtenSamples += length;
            // Output starts once one second is buffered: 44,100 × 2 × 2 = 176,400 bytes for stereo
            // at 44,100 Hz.
            if (handle == null && stream.bufferedBytes() >= sampleRate * channels * Short.BYTES) {
                startOutput();
            }
        } catch (InterruptedException interrupted) {
            Thread.currentThread().interrupt();
            throw new CancellationException();
        }
    }

    /**
     * Creates the stream only once. It registers in CURRENT before asking playbackValid, so a
     * stopCurrent issued meanwhile can already reach this device, and a rejected start removes
     * itself with compareAndSet.
     */
    private synchronized void ensureStream() throws JavaLayerException {
        if (closed || Thread.currentThread().isInterrupted()) {
            throw new CancellationException();
        }
        if (stream != null) {
            return;
        }

        validateFormat();
        AudioFormat format = new AudioFormat(sampleRate, 16, channels, true, false);
        stream = new PcmAudioStream(format);
        CURRENT.set(this);
        if (!playbackValid.getAsBoolean()) {
            closed = true;
            stream.cancel();
            CURRENT.compareAndSet(this, null);
            throw new CancellationException();
        }
    }

    /**
     * Shares the monitor with ensureStream; called from writeImpl and flushImpl, it returns early
     * if output has already started or the device is closed.
     */
    private synchronized void startOutput() throws JavaLayerException {
        if (handle != null || closed) {
            return;
        }

        PcmAudioStream created = stream;
        ChannelAccess.ChannelHandle createdHandle;
        CompletableFuture<ChannelAccess.ChannelHandle> pending = null;
        try {
            // Waits at most five seconds for the engine to hand out a streaming channel; any
            // failure, including the timeout, cancels the queued audio.
            pending = channelAccess().createHandle(Library.Pool.STREAMING);
            createdHandle = pending.get(5L, TimeUnit.SECONDS);
        } catch (Exception exception) {
            created.cancel();
            // A channel handed out after the wait gave up is stopped, so the engine frees it.
            if (pending != null) {
                pending.thenAccept(late -> {
                    if (late != null) {
                        late.execute(Channel::stop);
                    }
                });
            }
            if (exception instanceof InterruptedException) {
                Thread.currentThread().interrupt();
            }
            throw new JavaLayerException("无法从 Minecraft 获取 OpenAL 流式声道", exception);
        }

        // A null handle means the streaming pool had no free channel.
        if (createdHandle == null) {
            created.cancel();
            throw new JavaLayerException("Minecraft 没有可用的 OpenAL 流式声道");
        }
        // If the device closed during the wait, the new channel is stopped rather than kept.
        if (closed || Thread.currentThread().isInterrupted()) {
            created.cancel();
            createdHandle.execute(Channel::stop);
            throw new CancellationException();
        }

        handle = createdHandle;
        // Configuration runs on the sound executor, and the channel is stored there as well for
        // preventUnpause.
        createdHandle.execute(channel -> {
            this.channel = channel;
            // step names the setting being applied, so a failure log shows which call threw.
            String step = "声源位置";
            try {
                channel.setSelfPosition(Vec3.ZERO);
                step = "相对声源";
                channel.setRelative(true);
                step = "距离衰减";
                channel.disableAttenuation();
                step = "循环和音调";
                channel.setLooping(false);
                channel.setPitch(1.0F);
                step = "音量";
                channel.setVolume(VolumeSettings.gain());
                step = "PCM 流";
                channel.attachBufferStream(created);
                if (!closed && playbackValid.getAsBoolean()) {
                    step = "开始播放";
                    // When paused, the channel plays at zero volume and is paused at once so
                    // nothing is heard; the gain is then restored for the later unpause.
                    if (MusicPlayer.isPaused()) {
                        channel.setVolume(0.0F);
                    }
                    channel.play();
                    if (MusicPlayer.isPaused()) {
                        channel.pause();
                    }
                    channel.setVolume(VolumeSettings.gain());
                } else {
                    created.cancel();
                    channel.stop();
                }
            } catch (RuntimeException | LinkageError failure) {
                // fail stores the error so the writer's next write throws it instead of returning
                // false.
                created.fail(failure);
                channel.stop();
                CloudMusicSync.LOGGER.error("Minecraft OpenAL 初始化失败（阶段：{}）", step, failure);
            }
        });
        CloudMusicSync.LOGGER.info("已使用 Minecraft OpenAL 流式声道播放：{} Hz / {} 声道", sampleRate, channels);
    }

    private void validateFormat() throws JavaLayerException {
        // The sample rate must be positive and there must be one or two channels.
        if (sampleRate <= 0 || channels != 1 && channels != 2) {
            throw new JavaLayerException("OpenAL 不支持此歌曲的 PCM 格式：" + sampleRate + " Hz / " + channels + " 声道");
        }
    }

    @Override
    protected void flushImpl() {
        PcmAudioStream currentStream = stream;
        // Songs shorter than the one-second start threshold never started output in writeImpl, so
        // output starts here.
        if (currentStream != null && !closed && handle == null) {
            try {
                startOutput();
            } catch (JavaLayerException failure) {
                currentStream.fail(failure);
                CloudMusicSync.LOGGER.error("无法播放剩余音频缓冲", failure);
                return;
            }
        }
        ChannelAccess.ChannelHandle channelHandle = handle;
        if (currentStream == null || channelHandle == null || closed) {
            return;
        }
        // After finish, read returns only real bytes and then null, letting the channel run dry
        // and stop on its own.
        currentStream.finish();
        long deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
        // Polls every 20 ms for up to 10 seconds; while paused the deadline keeps moving forward,
        // so a paused song is not cut off.
        while (!closed && !channelHandle.isStopped() && System.nanoTime() < deadline) {
            if (MusicPlayer.isPaused()) {
                deadline = System.nanoTime() + TimeUnit.SECONDS.toNanos(10L);
            }
            try {
                Thread.sleep(20L);
            } catch (InterruptedException interrupted) {
                Thread.currentThread().interrupt();
                return;
            }
        }
        if (!channelHandle.isStopped()) {
            channelHandle.execute(channel -> channel.stop());
        }
    }

    @Override
    protected void closeImpl() {
        closed = true;
        // compareAndSet leaves a newer device in CURRENT untouched.
        CURRENT.compareAndSet(this, null);
        PcmAudioStream currentStream = stream;
        if (currentStream != null) {
            currentStream.cancel();
        }
        ChannelAccess.ChannelHandle channelHandle = handle;
        if (channelHandle != null && !channelHandle.isStopped()) {
            channelHandle.execute(channel -> channel.stop());
        }
        stream = null;
        handle = null;
        channel = null;
    }

    @Override
    public int getPosition() {
        // Milliseconds of queued output: 88,200 samples at 44,100 Hz stereo gives 88,200 × 1,000 /
        // 88,200 = 1,000 ms. The zero check covers a non-positive sample rate.
        int frameRate = sampleRate * Math.max(1, channels);
        if (frameRate <= 0) {
            return 0;
        }
        return (int) Math.min(Integer.MAX_VALUE, writtenSamples * 1_000L / frameRate);
    }

    /**
     * Double-checked lazy build: the volatile read skips the lock once the access is cached;
     * inside the lock, the library and executor are pulled out of the game's sound engine by
     * reflection.
     */
    private static ChannelAccess channelAccess() throws ReflectiveOperationException {
        ChannelAccess access = cachedChannelAccess;
        if (access != null) {
            return access;
        }
        synchronized (VolumeAudioDevice.class) {
            access = cachedChannelAccess;
            if (access != null) {
                return access;
            }
            SoundManager soundManager = Minecraft.getInstance().getSoundManager();
            SoundEngine soundEngine = findFieldValue(soundManager, SoundEngine.class);
            Library library = findFieldValue(soundEngine, Library.class);
            SoundEngineExecutor executor = findFieldValue(soundEngine, SoundEngineExecutor.class);
            access = new ChannelAccess(library, executor);
            musicLibrary = library;
            cachedChannelAccess = access;
            return access;
        }
    }

    /**
     * Returns the first declared field of the owner's own class whose type fits, ignoring
     * inherited fields; if none fits it throws NoSuchFieldException.
     */
    private static <T> T findFieldValue(Object owner, Class<T> type) throws ReflectiveOperationException {
        for (Field field : owner.getClass().getDeclaredFields()) {
            if (type.isAssignableFrom(field.getType())) {
                field.setAccessible(true);
                return type.cast(field.get(owner));
            }
        }
        throw new NoSuchFieldException(owner.getClass().getName() + " -> " + type.getName());
    }

    /**
     * Bounded byte queue between the decoding thread, which calls write, and the sound engine,
     * which calls read; its monitor guards the queue and its flags.
     */
    private static final class PcmAudioStream implements AudioStream {
        private final AudioFormat format;
        private final ArrayDeque<byte[]> chunks = new ArrayDeque<>();
        private final int maxQueuedBytes;
        private final int readChunkBytes;
        /**
         * Read position inside the first queued chunk.
         */
        private int headOffset;
        private int queuedBytes;
        private boolean finished;
        private boolean cancelled;
        private volatile boolean closedByConsumer;
        private Throwable failure;
        /**
         * Bytes owed for silence padding: read adds to it on an underrun, and write drops that
         * many incoming bytes.
         */
        private long skippedBytes;

        private PcmAudioStream(AudioFormat format) {
            this.format = format;
            int bytesPerSecond = Math.max(1, Math.round(format.getFrameRate()) * format.getFrameSize());
            // At 44,100 Hz stereo this gives 176,400 bytes per second, a 529,200-byte cap (three
            // seconds) and 44,100-byte reads (a quarter second).
            this.maxQueuedBytes = bytesPerSecond * 3;
            this.readChunkBytes = Math.max(format.getFrameSize(), bytesPerSecond / 4);
        }

        @Override
        public AudioFormat getFormat() {
            return format;
        }

        private synchronized boolean write(byte[] pcm) throws InterruptedException, JavaLayerException {
            // The writer waits for room or a cancel; read, finish, cancel and fail all call
            // notifyAll to wake it.
            while (!cancelled && queuedBytes + pcm.length > maxQueuedBytes) {
                wait();
            }
            // Checked before cancelled, because fail also sets cancelled.
            if (failure != null) {
                throw new JavaLayerException("Minecraft OpenAL 无法接收 PCM 音频", failure);
            }
            if (cancelled) {
                return false;
            }
            if (skippedBytes > 0) {
                // Example: with 1,000 bytes owed and a 4,608-byte chunk, the first 1,000 bytes are
                // dropped and 3,608 are queued.
                int skipped = (int) Math.min(skippedBytes, pcm.length);
                skippedBytes -= skipped;
                if (skipped == pcm.length) {
                    return true;
                }
                pcm = Arrays.copyOfRange(pcm, skipped, pcm.length);
            }
            chunks.addLast(pcm);
            queuedBytes += pcm.length;
            notifyAll();
            return true;
        }

        @Override
        public synchronized ByteBuffer read(int requestedBytes) throws IOException {
            // The request is capped at a quarter second and rounded down to whole frames; a
            // 65,536-byte request with 4-byte frames becomes 44,100.
            int requested = Math.max(format.getFrameSize(), Math.min(requestedBytes, readChunkBytes));
            requested -= requested % format.getFrameSize();
            if (cancelled || finished && queuedBytes == 0) {
                return null;
            }

            int bytesToCopy = Math.min(requested, queuedBytes);
            bytesToCopy -= bytesToCopy % format.getFrameSize();
            // Before finish the buffer always has the requested length; after it, only the real
            // data is returned.
            int outputLength = finished ? bytesToCopy : requested;
            ByteBuffer output = BufferUtils.createByteBuffer(outputLength);
            int remaining = bytesToCopy;
            while (remaining > 0) {
                byte[] head = chunks.peekFirst();
                if (head == null) {
                    break;
                }
                int copied = Math.min(remaining, head.length - headOffset);
                output.put(head, headOffset, copied);
                headOffset += copied;
                queuedBytes -= copied;
                remaining -= copied;
                if (headOffset == head.length) {
                    chunks.removeFirst();
                    headOffset = 0;
                }
            }
            // 数据不足时以静音补齐，之后写入的等量数据会被丢弃以保持进度
            if (!finished && bytesToCopy < requested) {
                // With 10,000 bytes queued and 44,100 requested, 34,100 bytes of zeros are sent
                // and the same amount is owed.
                skippedBytes += requested - bytesToCopy;
            }
            while (output.position() < outputLength) {
                output.put((byte) 0);
            }
            output.flip();
            notifyAll();
            return output;
        }

        private synchronized int bufferedBytes() {
            return queuedBytes;
        }

        /**
         * Marks the end of input; read then stops padding and returns null once the queue is
         * empty.
         */
        private synchronized void finish() {
            finished = true;
            notifyAll();
        }

        /**
         * Empties the queue and wakes a blocked writer, whose write then returns false.
         */
        private synchronized void cancel() {
            cancelled = true;
            chunks.clear();
            queuedBytes = 0;
            headOffset = 0;
            notifyAll();
        }

        private synchronized void fail(Throwable throwable) {
            failure = throwable;
            cancelled = true;
            chunks.clear();
            queuedBytes = 0;
            headOffset = 0;
            notifyAll();
        }

        private boolean closedByConsumer() {
            return closedByConsumer;
        }

        @Override
        public void close() {
            closedByConsumer = true;
            cancel();
        }
    }

    /**
     * Used only as the cause inside channelReset's JavaLayerException, marking a lost channel
     * apart from other decoder errors.
     */
    static final class AudioChannelResetException extends IOException {
        private AudioChannelResetException(String message) {
            super(message);
        }
    }

    private static JavaLayerException channelReset() {
        return new JavaLayerException(
            "Minecraft OpenAL 声道已重置",
            new AudioChannelResetException("Minecraft OpenAL 声道已重置")
        );
    }
}
