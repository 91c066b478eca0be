// Stand-in of Fabric API's Event, for running the mod here.
package net.fabricmc.fabric.api.event;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

/** A list of listeners; the host fires them in registration order. */
public final class Event<T> {
    private final List<T> listeners = new CopyOnWriteArrayList<>();

    public void register(T listener) {
        listeners.add(listener);
    }

    /** The registered listeners (for the host). */
    public List<T> listeners() {
        return listeners;
    }
}
