// Stand-in for the Spigot API: a task that the server's scheduler runs every period ticks until it is cancelled.
package org.bukkit.scheduler;

import org.bukkit.plugin.java.JavaPlugin;

public abstract class BukkitRunnable implements Runnable {

    private boolean cancelled;

    /**
     * The first run comes on a later tick, after delay ticks and never fewer than one.
     */
    public void runTaskTimer(JavaPlugin plugin, long delay, long period) {
        plugin.getServer().schedule(this, delay, period);
    }

    public void cancel() {
        cancelled = true;
    }

    public boolean isCancelled() {
        return cancelled;
    }
}
