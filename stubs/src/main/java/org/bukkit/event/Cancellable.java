// Stand-in for the Spigot API: an event that a handler may cancel, so that the server does not act on it.
package org.bukkit.event;

public interface Cancellable {
    boolean isCancelled();

    void setCancelled(boolean cancel);
}
