// Stand-in of the game's audio Library, for running the mod here.
package com.mojang.blaze3d.audio;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** Hands out channels; cleanup() stops them all. */
public final class Library {
    /** The kind of channel asked for. */
    public enum Pool {
        STATIC,
        STREAMING
    }

    private final List<Channel> channels = new CopyOnWriteArrayList<>();

    /** A new channel of the pool (for ChannelAccess). */
    public Channel acquireChannel(Pool pool) {
        Channel channel = new Channel();
        channels.add(channel);
        return channel;
    }

    /** Stops a channel and gives it back (for ChannelAccess). */
    public void releaseChannel(Channel channel) {
        channel.stop();
        channels.remove(channel);
    }

    public void cleanup() {
        for (Channel channel : channels) {
            channel.stop();
        }
        channels.clear();
    }
}
