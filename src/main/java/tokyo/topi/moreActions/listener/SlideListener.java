/*
 * Starts a slide when an eligible player presses sneak while sprinting on the ground. Eligibility
 * requires the slide permission, survival or adventure mode, and not currently wall climbing.
 */
package tokyo.topi.moreActions.listener;

import org.bukkit.GameMode;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerToggleSneakEvent;

import tokyo.topi.moreActions.action.SlideAction;
import tokyo.topi.moreActions.action.WallClimbAction;

public class SlideListener implements Listener {

    private final SlideAction slideAction;
    private final WallClimbAction wallClimbAction;

    public SlideListener(SlideAction slideAction, WallClimbAction wallClimbAction) {
        this.slideAction = slideAction;
        this.wallClimbAction = wallClimbAction;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onToggleSneak(PlayerToggleSneakEvent event) {
        Player player = event.getPlayer();

        if (!player.hasPermission("moreactions.slide")) return;

        GameMode gm = player.getGameMode();
        if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return;

        // Guard: do not slide while wall climbing
        if (wallClimbAction.isClimbing(player)) {
            return;
        }

        // All three conditions must hold. A sneak release, a press while walking, or a press in
        // mid-air does nothing here.
        if (event.isSneaking() && player.isSprinting() && player.isOnGround()) {
            slideAction.startSliding(player);
        }
    }
}
