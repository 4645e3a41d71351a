/*
 * Turns sneak presses into prone toggles and prevents the swimming state from being switched off
 * while a player is prone. It also clears prone state when a player leaves. Sneak handling is
 * skipped when the player lacks permission, is outside survival or adventure mode, or is reported
 * as wall climbing or sliding.
 */
package tokyo.topi.moreActions.listener;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.entity.EntityToggleSwimEvent;
import org.bukkit.event.player.PlayerQuitEvent;
import org.bukkit.event.player.PlayerToggleSneakEvent;

import tokyo.topi.moreActions.action.ProneAction;
import tokyo.topi.moreActions.action.SlideAction;
import tokyo.topi.moreActions.action.WallClimbAction;

public class ProneListener implements Listener {

    private final ProneAction proneAction;
    private final WallClimbAction wallClimbAction;
    private final SlideAction slideAction;

    public ProneListener(ProneAction proneAction, WallClimbAction wallClimbAction,
                         SlideAction slideAction) {
        this.proneAction = proneAction;
        this.wallClimbAction = wallClimbAction;
        this.slideAction = slideAction;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();

        if (!player.hasPermission("moreactions.prone")) return;

        GameMode gm = player.getGameMode();
        if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return;

        // Guard: do not interfere while wall climbing
        if (wallClimbAction.isClimbing(player)) {
            return;
        }

        // Guard: do not double-toggle while sliding
        if (slideAction.isSliding(player)) {
            return;
        }

        // Releasing sneak (isSneaking false) is never passed to handleSneak. Only presses can
        // toggle prone.
        if (event.isSneaking()) {
            boolean toggled = proneAction.handleSneak(player);
            if (toggled) {
                // Cancel only the sneak press that toggled prone
                event.setCancelled(true);
            }
        }
    }

    /**
     * HIGHEST priority runs after the lower-priority handlers, so this cancellation takes effect
     * later than their decisions.
     */
    @EventHandler(priority = EventPriority.HIGHEST)
    public void onToggleSwim(EntityToggleSwimEvent event) {
        if (!(event.getEntity() instanceof Player player)) return;
        // Only a switch out of swimming is cancelled while prone. A switch into swimming always
        // passes through.
        if (proneAction.isProne(player) && !event.isSwimming()) {
            event.setCancelled(true);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // Deactivation runs only for prone players. clearSneakTime runs for everyone, so the
        // stored sneak timing of a player who never went prone is also dropped.
        if (proneAction.isProne(player)) {
            proneAction.deactivate(player);
        }
        proneAction.clearSneakTime(player);
    }
}
