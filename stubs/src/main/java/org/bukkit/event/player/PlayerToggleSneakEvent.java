// Stand-in for the Spigot API: a player presses or releases sneak; cancelled, the player's sneaking stays.
package org.bukkit.event.player;

import org.bukkit.entity.Player;
import org.bukkit.event.Cancellable;

public class PlayerToggleSneakEvent implements Cancellable {

    private final Player player;
    private final boolean sneaking;
    private boolean cancelled;

    public PlayerToggleSneakEvent(Player player, boolean sneaking) {
        this.player = player;
        this.sneaking = sneaking;
    }

    public Player getPlayer() { return player; }
    public boolean isSneaking() { return sneaking; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
