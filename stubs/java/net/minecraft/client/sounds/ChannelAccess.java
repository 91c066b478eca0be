// Stand-in of the game's ChannelAccess, for running the mod here.
package net.minecraft.client.sounds;

import com.mojang.blaze3d.audio.Channel;
import com.mojang.blaze3d.audio.Library;

import java.util.Objects;
import java.util.Set;
import java.util.concurrent.CompletableFuture;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.Consumer;
import java.util.stream.Stream;

/** Channels in use; every action runs on the sound engine thread. */
public final class ChannelAccess {
    private final Library library;
    private final SoundEngineExecutor executor;
    private final Set<ChannelHandle> handles = ConcurrentHashMap.newKeySet();

    public ChannelAccess(Library library, SoundEngineExecutor executor) {
        this.library = library;
        this.executor = executor;
    }

    public CompletableFuture<ChannelHandle> createHandle(Library.Pool pool) {
        CompletableFuture<ChannelHandle> result = new CompletableFuture<>();
        executor.execute(() -> {
            try {
                Channel channel = library.acquireChannel(pool);
                ChannelHandle handle = channel == null ? null : new ChannelHandle(channel);
                if (handle != null) {
                    handles.add(handle);
                }
                result.complete(handle);
            } catch (RuntimeException failure) {
                result.completeExceptionally(failure);
            }
        });
        return result;
    }

    public void executeOnChannels(Consumer<Stream<Channel>> action) {
        executor.execute(() -> action.accept(handles.stream().map(handle -> handle.channel).filter(Objects::nonNull)));
    }

    /** Updates every channel's stream and releases the stopped ones. */
    public void scheduleTick() {
        executor.execute(() -> {
            for (ChannelHandle handle : handles) {
                Channel channel = handle.channel;
                if (channel != null) {
                    channel.updateStream();
                }
                if (handle.isStopped()) {
                    handle.release();
                    handles.remove(handle);
                }
            }
        });
    }

    /** Stops and releases every channel. */
    public void clear() {
        executor.execute(() -> {
            for (ChannelHandle handle : handles) {
                handle.release();
            }
            handles.clear();
        });
    }

    /** One channel in use. */
    public final class ChannelHandle {
        private volatile Channel channel;
        private volatile boolean released;

        private ChannelHandle(Channel channel) {
            this.channel = channel;
        }

        /** Runs an action on the channel on the sound engine thread (skipped once released). */
        public void execute(Consumer<Channel> action) {
            executor.execute(() -> {
                Channel current = channel;
                if (current != null) {
                    action.accept(current);
                }
            });
        }

        public boolean isStopped() {
            Channel current = channel;
            return released || current == null || current.isStopped();
        }

        private void release() {
            Channel current = channel;
            if (current != null) {
                library.releaseChannel(current);
            }
            channel = null;
            released = true;
        }
    }
}
