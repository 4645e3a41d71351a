/*
 * On each move event, passes the movement of an already-climbing player to WallClimbAction.
 * Otherwise it checks whether an airborne player may begin a climb. Starting requires permission,
 * survival or adventure mode, not being prone, not standing on ground, not flying, and no
 * climbable block at feet or eye level. canStartClimbing then makes the final call. Quitting ends
 * any active climb.
 */
package tokyo.topi.moreActions.listener;

import org.bukkit.GameMode;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.event.EventHandler;
import org.bukkit.event.EventPriority;
import org.bukkit.event.Listener;
import org.bukkit.event.player.PlayerMoveEvent;
import org.bukkit.event.player.PlayerQuitEvent;

import tokyo.topi.moreActions.action.ProneAction;
import tokyo.topi.moreActions.action.WallClimbAction;

public class WallClimbListener implements Listener {

    private final WallClimbAction wallClimbAction;
    private final ProneAction proneAction;

    public WallClimbListener(WallClimbAction wallClimbAction, ProneAction proneAction) {
        this.wallClimbAction = wallClimbAction;
        this.proneAction = proneAction;
    }

    @EventHandler(priority = EventPriority.NORMAL)
    public void onPlayerMove(PlayerMoveEvent event) {
        Player player = event.getPlayer();

        // Already climbing: record this tick's movement
        if (wallClimbAction.isClimbing(player)) {
            wallClimbAction.recordMovement(player, event.getFrom(), event.getTo());
            return;
        }

        if (!player.hasPermission("moreactions.wallclimb")) return;

        GameMode gm = player.getGameMode();
        if (gm != GameMode.SURVIVAL && gm != GameMode.ADVENTURE) return;
        if (proneAction.isProne(player)) return;
        if (player.isOnGround()) return;
        if (player.isFlying()) return;

        // Only trigger when in the air (jumping or falling)
        Block feetBlock = player.getLocation().getBlock();
        Block headBlock = player.getEyeLocation().getBlock();

        // Both the feet block and the eye block are checked, so a ladder or vine at either height
        // prevents the custom climb.
        if (Tag.CLIMBABLE.isTagged(feetBlock.getType()) || Tag.CLIMBABLE.isTagged(headBlock.getType())) {
            return; // Vanilla climbing handles it
        }

        // Every gate above has passed. The remaining conditions are left to canStartClimbing.
        if (wallClimbAction.canStartClimbing(player)) {
            wallClimbAction.startClimbing(player);
        }
    }

    @EventHandler
    public void onPlayerQuit(PlayerQuitEvent event) {
        Player player = event.getPlayer();
        // stopClimbing is only called for players who are climbing. Other quitting players are
        // left untouched.
        if (wallClimbAction.isClimbing(player)) {
            wallClimbAction.stopClimbing(player);
        }
    }
}
