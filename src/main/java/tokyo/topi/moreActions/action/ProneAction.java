/*
 * Keeps players in the swimming pose on demand, tracking per-player state in UUID-keyed
 * collections. handleSneak turns two sneaks within the configured interval into toggleProne.
 * activate records the player, sends a barrier block one above the feet to that player's client
 * only, and starts a per-tick task that re-applies swimming and moves the barrier as the player
 * walks; deactivate undoes each step. cleanup deactivates prone players who are online, then
 * empties every collection.
 */
package tokyo.topi.moreActions.action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.block.Block;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;

import tokyo.topi.moreActions.MoreActions;

/**
 * 匍匐动作实现类
 * 通过在玩家上方一格发送隐形屏障的方式让玩家保持游泳姿势
 */
public class ProneAction {

    private final MoreActions plugin;
    // 记录每个玩家上一次潜行的时间戳
    private final Map<UUID, Long> lastSneakTime = new HashMap<>();
    /**
     * One repeating task per prone player, kept so deactivate can cancel it directly.
     */
    private final Map<UUID, BukkitRunnable> proneTasks = new HashMap<>();
    private final Set<UUID> pronePlayers = new HashSet<>();
    // 记录每个玩家放置的隐形屏障位置
    private final Map<UUID, Location> barrierLocations = new HashMap<>();

    public ProneAction(MoreActions plugin) {
        this.plugin = plugin;
    }

    /**
     * 检查玩家是否处于匍匐状态
     */
    public boolean isProne(Player player) {
        return pronePlayers.contains(player.getUniqueId());
    }

    /**
     * 处理玩家潜行事件，检测双击
     * @return 如果触发了匍匐，返回 true
     */
    public boolean handleSneak(Player player) {
        UUID uuid = player.getUniqueId();
        long now = System.currentTimeMillis();
        // The interval is compared against a millisecond difference, so it acts as milliseconds:
        // with 300, sneaks at 1000 and 1250 give 250 ≤ 300 and toggle, but a second sneak at 1400
        // gives 400, so 1400 is stored as a new first press.
        long interval = plugin.getConfigManager().getDoubleShiftInterval();

        // 检查是否存在上一次潜行记录
        if (lastSneakTime.containsKey(uuid)) {
            long lastTime = lastSneakTime.get(uuid);
            // 如果时间间隔在阈值内，视为双击
            if (now - lastTime <= interval) {
                toggleProne(player);
                // Dropping the timestamp after a toggle means a third quick sneak starts a new
                // pair rather than toggling straight back.
                lastSneakTime.remove(uuid);
                return true;
            }
        }

        // 记录本次潜行时间，用于下次检测
        lastSneakTime.put(uuid, now);
        return false;
    }

    /**
     * 切换匍匐状态
     */
    public void toggleProne(Player player) {
        if (isProne(player)) {
            deactivate(player);
        } else {
            activate(player);
        }
    }

    /**
     * 激活匍匐状态
     */
    private void activate(Player player) {
        UUID uuid = player.getUniqueId();
        pronePlayers.add(uuid);

        // 在玩家上方放置隐形屏障
        placeBarrier(player);

        // 启动定时任务，持续保持游泳姿势
        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {
                // The task ends itself once the player is offline or no longer in pronePlayers,
                // which also covers the set being cleared by cleanup.
                if (!player.isOnline() || !pronePlayers.contains(uuid)) {
                    cancel();
                    return;
                }
                // 强制保持游泳姿势
                player.setSwimming(true);
                // 更新隐形屏障位置（如果玩家移动）
                updateBarrier(player);
            }
        };
        // No delay and a one-tick period, so swimming and the barrier are re-applied on every
        // server tick.
        task.runTaskTimer(plugin, 0L, 1L);
        proneTasks.put(uuid, task);

        // 应用速度倍率
        float speedMultiplier = plugin.getConfigManager().getProneSpeedMultiplier();
        // 0.2 is Bukkit's default walk speed; a multiplier of 0.5 gives 0.1. Bukkit rejects walk
        // speeds outside -1 to 1, so a multiplier above 5 makes this call throw.
        player.setWalkSpeed(0.2f * speedMultiplier);

        // 发送提示消息
        if (plugin.getConfigManager().isMessageEnabled("prone-start")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("prone-start"));
        }
    }

    /**
     * 取消匍匐状态
     */
    public void deactivate(Player player) {
        UUID uuid = player.getUniqueId();
        // There is no isProne check, so calling this for a player who is not prone still resets
        // swimming and walk speed and may send the stop message.
        pronePlayers.remove(uuid);

        // 取消定时任务
        BukkitRunnable task = proneTasks.remove(uuid);
        if (task != null) {
            task.cancel();
        }

        // 移除隐形屏障
        removeBarrier(player);

        // 恢复站立姿势
        player.setSwimming(false);

        // 恢复默认速度
        player.setWalkSpeed(0.2f);

        // 发送提示消息
        if (player.isOnline() && plugin.getConfigManager().isMessageEnabled("prone-stop")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("prone-stop"));
        }
    }

    /**
     * 在玩家上方放置隐形屏障
     */
    private void placeBarrier(Player player) {
        Location targetLoc = getBarrierTargetLocation(player);
        Block block = targetLoc.getBlock();
        
        // 只有当该位置是空气时才放置屏障
        if (block.getType().isAir()) {
            player.sendBlockChange(targetLoc, Material.BARRIER.createBlockData());
            barrierLocations.put(player.getUniqueId(), targetLoc.clone());
        }
    }

    /**
     * 移除隐形屏障
     */
    private void removeBarrier(Player player) {
        UUID uuid = player.getUniqueId();
        Location loc = barrierLocations.remove(uuid);
        
        // The server world never changed, so resending the real block data makes the client show
        // it again.
        if (loc != null && player.isOnline()) {
            // 恢复原始方块状态
            player.sendBlockChange(loc, loc.getBlock().getBlockData());
        }
    }

    /**
     * 更新隐形屏障位置（当玩家移动时）
     */
    public void updateBarrier(Player player) {
        UUID uuid = player.getUniqueId();
        Location targetLoc = getBarrierTargetLocation(player);
        Location currentBarrierLoc = barrierLocations.get(uuid);

        // 如果当前屏障位置已经改变（玩家移动到了新位置）
        if (currentBarrierLoc != null && !sameBlockPosition(currentBarrierLoc, targetLoc)) {
            // 移除旧的屏障
            player.sendBlockChange(currentBarrierLoc, currentBarrierLoc.getBlock().getBlockData());
            barrierLocations.remove(uuid);
            currentBarrierLoc = null;
        }

        // 如果当前没有屏障，在玩家上方放置新屏障
        if (currentBarrierLoc == null) {
            Block targetBlock = targetLoc.getBlock();
            if (targetBlock.getType().isAir()) {
                player.sendBlockChange(targetLoc, Material.BARRIER.createBlockData());
                barrierLocations.put(uuid, targetLoc.clone());
            }
        }
    }

    /**
     * 获取放置屏障的目标位置（玩家脚部所在方块上方一格）
     */
    private Location getBarrierTargetLocation(Player player) {
        // Block coordinates are whole-block values, so every position inside one block maps to the
        // same target, which lets updateBarrier do nothing while the player stays in that block.
        Location loc = player.getLocation();
        // 玩家位置是脚的位置，屏障放在其上方一格
        return new Location(loc.getWorld(), 
            loc.getBlockX(), 
            loc.getBlockY() + 1,  // 上方一格
            loc.getBlockZ());
    }

    /**
     * 比较两个位置是否在同一个方块坐标
     */
    private boolean sameBlockPosition(Location a, Location b) {
        // Only block coordinates are compared, not worlds, so equal coordinates in two worlds
        // count as the same position.
        return a.getBlockX() == b.getBlockX() && 
               a.getBlockY() == b.getBlockY() && 
               a.getBlockZ() == b.getBlockZ();
    }

    /**
     * 清除玩家潜行记录
     */
    public void clearSneakTime(Player player) {
        // Drops a pending first press so the next sneak cannot complete a double press.
        lastSneakTime.remove(player.getUniqueId());
    }

    /**
     * 清理所有状态
     */
    public void cleanup() {
        // 恢复所有匍匐玩家的状态
        for (UUID uuid : new HashSet<>(pronePlayers)) {
            // Iterating a copy lets deactivate remove entries from pronePlayers during the loop;
            // offline players are skipped and their state is only cleared below.
            Player player = plugin.getServer().getPlayer(uuid);
            if (player != null) {
                deactivate(player);
            }
        }
        pronePlayers.clear();
        // Cancels tasks still held for players who were not found online; deactivate already
        // removed the others.
        proneTasks.values().forEach(BukkitRunnable::cancel);
        proneTasks.clear();
        lastSneakTime.clear();
        barrierLocations.clear();
    }
}
