/*
 * Records songs that have already played, in a bounded history, and compares songs only by the
 * string id taken from the supplied function. transition adds the outgoing song when the track
 * actually changes. previous pops the newest entry and rearranges the caller's queue so the
 * current song goes back to its front. move swaps two neighbouring queue entries.
 */
package cn.renvotia.sync;

import java.util.ArrayDeque;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Deque;
import java.util.function.Function;

public final class PlaybackHistory<T> {
    /**
     * Oldest song at the head, newest at the tail, never more than 500 entries.
     */
    private final Deque<T> history = new ArrayDeque<>();
    /**
     * Songs count as the same when this function gives equal strings; equals on the songs is not
     * used.
     */
    private final Function<T, String> id;

    public PlaybackHistory(Function<T, String> id) {
        this.id = id;
    }

    public boolean available() {
        return !this.history.isEmpty();
    }

    public void clear() {
        this.history.clear();
    }

    public void remember(T song) {
        if (song == null) {
            return;
        }
        // Once full, the oldest entry is dropped first so the size stays at 500; duplicates are
        // kept.
        if (this.history.size() == 500) {
            this.history.removeFirst();
        }
        this.history.addLast(song);
    }

    /**
     * When previous is non-null, id is applied to current as well, so current must then be a value
     * the id function accepts.
     */
    public void transition(T previous, T current) {
        if (previous != null && !this.id.apply(previous).equals(this.id.apply(current))) {
            remember(previous);
        }
    }

    /**
     * Example with limit 3: queue [A,B,C], current X, history ending in P; neither X nor P is
     * queued and the queue is full, so null comes back and history is untouched. With queue [A,B],
     * P is popped, any P or X copies are removed, and the queue becomes [X,A,B].
     */
    public T previous(T current, Deque<T> queue, int limit) {
        T previous = this.history.peekLast();
        if (previous == null) {
            return null;
        }
        boolean previousInQueue = queue.stream().anyMatch(song -> this.id.apply(song).equals(this.id.apply(previous)));
        boolean currentInQueue = current != null && queue.stream().anyMatch(song -> this.id.apply(song).equals(this.id.apply(current)));
        if (current != null && !currentInQueue && !previousInQueue && queue.size() >= limit) {
            return null;
        }
        this.history.removeLast();
        queue.removeIf(song -> this.id.apply(song).equals(this.id.apply(previous))
                || current != null && this.id.apply(song).equals(this.id.apply(current)));
        if (current != null) {
            queue.addFirst(current);
        }
        return previous;
    }

    /**
     * Direction must be exactly 1 or -1, and both positions must be in range. Example: [A,B,C]
     * with index 2 and direction -1 swaps positions 2 and 1, giving [A,C,B]. The deque is copied
     * to a list because it has no indexed access.
     */
    public static <T> boolean move(Deque<T> queue, int index, int direction) {
        int target = index + direction;
        if (Math.abs(direction) != 1 || index < 0 || index >= queue.size() || target < 0 || target >= queue.size()) {
            return false;
        }
        ArrayList<T> items = new ArrayList<>(queue);
        Collections.swap(items, index, target);
        queue.clear();
        queue.addAll(items);
        return true;
    }
}
