// Stand-in for the Bukkit 1.8.8 API (org.bukkit.event.Event): something that happened, passed to listeners by PluginManager.callEvent.
package org.bukkit.event;

public abstract class Event {

    private final boolean async;
    private String name;

    /** A synchronous event (fired on the main thread). */
    public Event() {
        this(false);
    }

    public Event(boolean isAsync) {
        this.async = isAsync;
    }

    public abstract HandlerList getHandlers();

    public String getEventName() {
        if (name == null) {
            name = getClass().getSimpleName();
        }
        return name;
    }

    public final boolean isAsynchronous() {
        return async;
    }
}
