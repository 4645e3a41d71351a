/*
 * Runs a per-player wall climb on a Bukkit server. canStartClimbing gates entry, and startClimbing
 * turns off gravity and schedules a per-tick task that steers the player along one stored wall
 * face. That task ends the climb on stamina time, height cap, look angle, ground, climbable blocks
 * or loss of the wall. All climb state lives in UUID-keyed maps that stopClimbing clears together.
 * stopClimbing then sets a cooldown scaled to the time climbed and starts a second repeating task
 * that draws the recovery bar, while recordMovement stamps horizontal movement that the climb task
 * reads to choose between rising and hanging.
 */
package tokyo.topi.moreActions.action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.TextComponent;

import org.bukkit.Location;
import org.bukkit.Tag;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

import tokyo.topi.moreActions.MoreActions;

/**
 * 壁登りアクション
 * 空中で壁に向かっている際に開始でき、最大時間（スタミナ）と最大高さの制限を持つ。
 * 終了後は登っていた時間に応じたクールダウンが発生する。
 */
public class WallClimbAction {

    private final MoreActions plugin;
    /**
     * Membership here is what marks a player as climbing; both repeating tasks check it every run.
     */
    private final Set<UUID> climbingPlayers = new HashSet<>();
    private final Map<UUID, Long> climbStartTime = new HashMap<>();
    private final Map<UUID, Double> climbStartY = new HashMap<>();
    private final Map<UUID, BukkitRunnable> climbTasks = new HashMap<>();
    private final Map<UUID, BlockFace> climbWallFace = new HashMap<>();
    /**
     * Last time horizontal movement was recorded. It is seeded with the start time, so the first
     * 200 ms of a climb count as pressing keys.
     */
    private final Map<UUID, Long> climbActiveTime = new HashMap<>();

    /**
     * Cooldown end times in epoch milliseconds, read by isOnCooldown and by the recovery bar task.
     */
    private final Map<UUID, Long> cooldownEndTime = new HashMap<>();
    /**
     * At most one recovery bar task per player; a new cooldown cancels and replaces the old one.
     */
    private final Map<UUID, BukkitRunnable> cooldownTasks = new HashMap<>();

    public WallClimbAction(MoreActions plugin) {
        this.plugin = plugin;
    }

    public boolean isClimbing(Player player) {
        return climbingPlayers.contains(player.getUniqueId());
    }

    public boolean isOnCooldown(Player player) {
        Long endTime = cooldownEndTime.get(player.getUniqueId());
        if (endTime == null) {
            return false;
        }
        // Expired entries are removed lazily here or by the display task, not by a timer.
        if (System.currentTimeMillis() >= endTime) {
            cooldownEndTime.remove(player.getUniqueId());
            return false;
        }
        return true;
    }

    public boolean canStartClimbing(Player player) {
        // Only airborne players may start, so jumping at a wall is the way in.
        if (player.isOnGround()) {
            return false;
        }
        // クールダウン中は壁登り不可
        if (isOnCooldown(player)) {
            return false;
        }
        return getWallFace(player) != null;
    }

    /**
     * 視線角度を考慮して最適な壁面を返す
     * @param player プレイヤー
     * @return 壁面（視線が合っていない場合はnull）
     */
    public BlockFace getWallFace(Player player) {
        Location loc = player.getLocation();
        float yaw = loc.getYaw();
        double angleThreshold = plugin.getConfigManager().getFacingAngleThreshold();

        // 優先的に視線方向の壁をチェック
        BlockFace facing = yawToBlockFace(yaw);
        if (isWallInDirection(loc, facing)) {
            return facing;
        }

        // 4方向の壁をチェック（視線角度を考慮）
        BlockFace[] allFaces = {BlockFace.NORTH, BlockFace.SOUTH, BlockFace.EAST, BlockFace.WEST};
        // Side walls need the look angle within the threshold. For example, yaw 50 maps to WEST;
        // if only a SOUTH wall exists, the difference is 50 and is accepted only when the
        // threshold is at least 50.
        for (BlockFace face : allFaces) {
            if (face != facing && isWallInDirection(loc, face)) {
                float faceYaw = blockFaceToYaw(face);
                float angleDiff = angleDifference(yaw, faceYaw);
                if (angleDiff <= angleThreshold) {
                    return face;
                }
            }
        }

        return null;
    }

    public void startClimbing(Player player) {
        UUID uuid = player.getUniqueId();
        // The face is picked again here rather than taken from canStartClimbing; with no wall the
        // call does nothing.
        BlockFace wallFace = getWallFace(player);
        if (wallFace == null) {
            return;
        }

        climbingPlayers.add(uuid);
        climbStartTime.put(uuid, System.currentTimeMillis());
        climbStartY.put(uuid, player.getLocation().getY());
        climbWallFace.put(uuid, wallFace);
        climbActiveTime.put(uuid, System.currentTimeMillis());

        // With gravity off, the vertical velocity set each tick holds the player in place;
        // stopClimbing turns gravity back on.
        player.setGravity(false);
        player.setFallDistance(0);

        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {
                // Covers logout and a climb already ended through stopClimbing elsewhere.
                if (!player.isOnline() || !climbingPlayers.contains(uuid)) {
                    stopClimbing(player);
                    cancel();
                    return;
                }

                int maxDuration = plugin.getConfigManager().getMaxClimbDuration();
                if (maxDuration > 0) {
                    // Elapsed time is in milliseconds. With a 5 s limit and 3200 ms elapsed,
                    // remaining is 1.8 s. A limit of zero or less disables both the stamina stop
                    // and the bar.
                    long elapsed = System.currentTimeMillis() - climbStartTime.getOrDefault(uuid, 0L);
                    double remaining = maxDuration - (elapsed / 1000.0);
                    if (remaining <= 0) {
                        if (plugin.getConfigManager().isMessageEnabled("wall-climb-stamina-empty")) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("wall-climb-stamina-empty"));
                        }
                        stopClimbing(player);
                        cancel();
                        return;
                    }
                    displayStaminaBar(player, remaining, maxDuration);
                }

                double maxHeight = plugin.getConfigManager().getMaxClimbHeight();
                if (maxHeight > 0) {
                    // The height cap is measured from the start Y: starting at 64.0 with a cap of
                    // 6, the climb stops once Y reaches 70.0.
                    double startY = climbStartY.getOrDefault(uuid, player.getLocation().getY());
                    double currentY = player.getLocation().getY();
                    if (currentY - startY >= maxHeight) {
                        if (plugin.getConfigManager().isMessageEnabled("wall-climb-max-height")) {
                            player.sendMessage(plugin.getLanguageManager().getMessage("wall-climb-max-height"));
                        }
                        stopClimbing(player);
                        cancel();
                        return;
                    }
                }

                // 壁をチェック
                BlockFace currentWallFace = climbWallFace.get(uuid);
                // Checks only the face stored at start, so turning toward another wall never
                // switches faces and instead fails the angle test.
                if (currentWallFace != null && isWallInDirection(player.getLocation(), currentWallFace)) {
                    // 壁がある場合: 視線角度をチェック
                    float yaw = player.getLocation().getYaw();
                    float wallYaw = blockFaceToYaw(currentWallFace);
                    float angleDiff = angleDifference(yaw, wallYaw);
                    double angleThreshold = plugin.getConfigManager().getFacingAngleThreshold();

                    // 視線が壁から逸れた場合は即座に停止
                    if (angleDiff > angleThreshold) {
                        stopClimbing(player);
                        cancel();
                        return;
                    }

                    // 地面に着いたら終了
                    if (player.isOnGround()) {
                        stopClimbing(player);
                        cancel();
                        return;
                    }

                    // ラダー・ツタ等の既存の登れるブロックに当たった場合は停止
                    Block currentFeet = player.getLocation().getBlock();
                    Block currentHead = player.getEyeLocation().getBlock();
                    if (Tag.CLIMBABLE.isTagged(currentFeet.getType()) || Tag.CLIMBABLE.isTagged(currentHead.getType())) {
                        stopClimbing(player);
                        cancel();
                        return;
                    }

                    // 登っている処理
                    double climbSpeed = plugin.getConfigManager().getClimbSpeed();
                    double descendSpeed = plugin.getConfigManager().getDescendSpeed();

                    long lastActive = climbActiveTime.getOrDefault(uuid, 0L);
                    // Movement events must keep arriving within 200 ms (about four ticks) for the
                    // player to keep rising.
                    boolean isPressingKeys = (System.currentTimeMillis() - lastActive < 200);

                    Vector velocity = player.getVelocity();

                    boolean isSneaking = player.isSneaking();
                    // Sneaking wins over movement: sneaking descends, moving climbs, and anything
                    // else hangs with zero vertical speed.
                    if (isSneaking) {
                         velocity.setY(-descendSpeed);
                    } else if (isPressingKeys) {
                         velocity.setY(climbSpeed);
                    } else {
                         velocity.setY(0);
                    }

                    if (!isSneaking && !isPressingKeys) {
                         // When idle, horizontal speed is cut to 10% every tick so the player
                         // stays against the wall.
                         velocity.setX(velocity.getX() * 0.1);
                         velocity.setZ(velocity.getZ() * 0.1);
                    } else {
                        // While active, horizontal speed becomes 0.06 along the flattened look
                        // direction. Looking straight up or down gives zero length, and the
                        // existing horizontal speed is kept.
                        Vector lookDir = player.getLocation().getDirection().setY(0);
                        if (lookDir.lengthSquared() > 0) {
                            lookDir = lookDir.normalize().multiply(0.06);
                            velocity.setX(lookDir.getX());
                            velocity.setZ(lookDir.getZ());
                        }
                    }

                    player.setVelocity(velocity);
                    // Resetting fall distance every tick keeps a controlled descent from building
                    // up fall damage.
                    player.setFallDistance(0);
                    return;
                }

                // 壁が無くなった場合: 壁の上端なら乗り越えを補助
                if (currentWallFace != null) {
                    Location loc = player.getLocation();
                    Block feetWall = loc.getBlock().getRelative(currentWallFace);
                    Block headWall = loc.clone().add(0, 1, 0).getBlock().getRelative(currentWallFace);

                    // 足元には壁があり頭の高さには無いケース（壁の上端）
                    if (feetWall.getType().isSolid() && !headWall.getType().isSolid()) {
                         // Gravity returns before the boost so the push follows a normal arc over
                         // the edge.
                         player.setGravity(true);
                         // 壁の方向へ押し上げる速度ベクトル
                         Vector boost = new Vector(
                             currentWallFace.getModX() * 0.3,
                             0.4,
                             currentWallFace.getModZ() * 0.3
                         );

                         // For a NORTH wall (modZ of -1), the boost is (0, 0.4, -0.3): up and onto
                         // the block.
                         player.setVelocity(boost);
                    }
                }

                // 停止
                stopClimbing(player);
                cancel();
            }
        };

        // Repeats every tick, with no initial delay, for as long as the climb lasts.
        task.runTaskTimer(plugin, 0L, 1L);
        climbTasks.put(uuid, task);

        if (plugin.getConfigManager().isMessageEnabled("wall-climb-start")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("wall-climb-start"));
        }
    }

    public void stopClimbing(Player player) {
        UUID uuid = player.getUniqueId();
        // Returns early if the player is not climbing, so repeated calls from the task and from
        // outside do nothing.
        if (!climbingPlayers.contains(uuid)) return;

        climbingPlayers.remove(uuid);
        // The start time is kept from the removal because the cooldown length below depends on it.
        Long startTime = climbStartTime.remove(uuid);
        climbStartY.remove(uuid);
        climbWallFace.remove(uuid);
        climbActiveTime.remove(uuid);

        BukkitRunnable task = climbTasks.remove(uuid);
        if (task != null) task.cancel();

        player.setFallDistance(0);
        player.setGravity(true);

        int maxCooldown = plugin.getConfigManager().getWallClimbCooldown();
        if (maxCooldown > 0) {
            int maxDuration = plugin.getConfigManager().getMaxClimbDuration();
            // A missing start time counts as a climb of 0 ms, which gives the minimum cooldown.
            long climbTime = System.currentTimeMillis() - (startTime != null ? startTime : System.currentTimeMillis());

            // The cooldown scales with the share of stamina used. With a 4 s cooldown and a 5 s
            // limit, 2500 ms climbed gives 0.5 and a 2.0 s cooldown. 100 ms climbed gives 0.08 s,
            // raised to 0.5 s. With no duration limit, the full cooldown applies.
            double progress = maxDuration > 0 ? Math.min(1.0, climbTime / (maxDuration * 1000.0)) : 1.0;
            double actualCooldownSec = Math.max(0.5, maxCooldown * progress); // 最低0.5秒

            // The same end time goes into the map and the display task, so the check and the bar
            // agree.
            long endTime = System.currentTimeMillis() + (long)(actualCooldownSec * 1000);
            cooldownEndTime.put(uuid, endTime);
            startCooldownDisplayTask(player, actualCooldownSec, endTime);
        } else {
            // クールダウンなしの場合でも一応消す
            player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
        }
    }

    public void cleanup() {
        // Iterates over a copy because stopClimbing removes entries from the set.
        for (UUID uuid : new HashSet<>(climbingPlayers)) {
            Player player = plugin.getServer().getPlayer(uuid);
            if (player != null) {
                stopClimbing(player);
            }
        }
        // Clearing after the loop also drops state for offline players, whom stopClimbing could
        // not reach.
        climbingPlayers.clear();
        climbTasks.values().forEach(BukkitRunnable::cancel);
        climbTasks.clear();
        climbStartTime.clear();
        climbStartY.clear();
        climbWallFace.clear();
        climbActiveTime.clear();

        cooldownEndTime.clear();
        cooldownTasks.values().forEach(BukkitRunnable::cancel);
        cooldownTasks.clear();
    }

    private void displayStaminaBar(Player player, double remaining, int maxDuration) {
        // Progress is clamped to 0..1. Above 0.5 the bar is green, above 0.2 yellow, and otherwise
        // red.
        double progress = Math.max(0, Math.min(1, remaining / maxDuration));
        String color;
        if (progress > 0.5) color = "§a";
        else if (progress > 0.2) color = "§e";
        else color = "§c";

        String bar = buildBar(progress, color, "§7");
        // The stamina-bar message is a format string that receives the bar and the remaining
        // seconds as its two arguments.
        String text = String.format(plugin.getLanguageManager().getMessage("stamina-bar"), bar, remaining);
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
    }

    private void startCooldownDisplayTask(Player player, double actualCooldownSec, long endTime) {
        UUID uuid = player.getUniqueId();
        // Cancels any earlier display so two tasks never fight over the action bar.
        if (cooldownTasks.containsKey(uuid)) {
            cooldownTasks.get(uuid).cancel();
        }

        BukkitRunnable task = new BukkitRunnable() {
            @Override
            public void run() {
                // Stops drawing once the player climbs again so the stamina bar is not
                // overwritten; the end time stays in the map.
                if (!player.isOnline() || climbingPlayers.contains(uuid)) {
                    cancel();
                    cooldownTasks.remove(uuid);
                    return;
                }

                long remainingMillis = endTime - System.currentTimeMillis();
                // On expiry, the task blanks the action bar and drops the end time itself.
                if (remainingMillis <= 0) {
                    player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(""));
                    cooldownEndTime.remove(uuid);
                    cancel();
                    cooldownTasks.remove(uuid);
                    return;
                }

                displayCooldownBar(player, remainingMillis / 1000.0, actualCooldownSec);
            }
        };

        task.runTaskTimer(plugin, 0L, 2L); // 2 ticks (0.1秒) ごとに更新
        cooldownTasks.put(uuid, task);
    }

    private void displayCooldownBar(Player player, double remaining, double originalCooldownSec) {
        // The recovery bar fills as time passes: with 2.0 s total and 0.5 s left, progress is 0.75
        // and 15 of 20 segments are filled.
        double progress = 1.0 - Math.max(0, Math.min(1, remaining / originalCooldownSec));
        String bar = buildBar(progress, "§b", "§8");
        String text = String.format(plugin.getLanguageManager().getMessage("recovering-bar"), bar, remaining);
        player.spigot().sendMessage(ChatMessageType.ACTION_BAR, new TextComponent(text));
    }

    private String buildBar(double progress, String filledColor, String emptyColor) {
        // The bar always has 20 segments. Progress 0.33 rounds 6.6 to 7 filled segments, and each
        // empty segment carries the empty color.
        int filled = (int) Math.round(progress * 20);
        StringBuilder bar = new StringBuilder("§l").append(filledColor);
        for (int i = 0; i < 20; i++) {
            bar.append(i < filled ? "|" : emptyColor + "|");
        }
        return bar.toString();
    }

    /**
     * 移動中かどうかを記録する
     */
    public void recordMovement(Player player, Location from, Location to) {
        double dx = to.getX() - from.getX();
        double dz = to.getZ() - from.getZ();
        // Only horizontal moves of more than 0.001 blocks count, so vertical-only moves or turning
        // in place do not keep a climb rising.
        if (dx * dx + dz * dz > 0.000001) {
            climbActiveTime.put(player.getUniqueId(), System.currentTimeMillis());
        }
    }

    /**
     * A wall needs solid blocks at both feet and head height on that side.
     */
    private boolean isWallInDirection(Location loc, BlockFace face) {
        Block feetBlock = loc.getBlock().getRelative(face);
        Block headBlock = loc.clone().add(0, 1, 0).getBlock().getRelative(face);
        return feetBlock.getType().isSolid() && headBlock.getType().isSolid();
    }

    private BlockFace yawToBlockFace(float yaw) {
        // Normalizes yaw to 0..360: -90 becomes 270, which maps to EAST.
        yaw = (yaw % 360 + 360) % 360;
        // In Minecraft, yaw 0 faces south, 90 west, 180 north and 270 east.
        if (yaw >= 315 || yaw < 45) return BlockFace.SOUTH;
        if (yaw >= 45 && yaw < 135) return BlockFace.WEST;
        if (yaw >= 135 && yaw < 225) return BlockFace.NORTH;
        return BlockFace.EAST;
    }

    private float blockFaceToYaw(BlockFace face) {
        return switch (face) {
            case SOUTH -> 0;
            case WEST -> 90;
            case NORTH -> 180;
            case EAST -> 270;
            // The callers pass only the four horizontal faces, so they never reach this branch.
            default -> 0;
        };
    }

    private float angleDifference(float yaw1, float yaw2) {
        // Returns the shortest angle between two yaws, from 0 to 180: 350 against 10 gives 340,
        // which folds to 20.
        float diff = Math.abs(((yaw1 - yaw2) % 360 + 360) % 360);
        return diff > 180 ? 360 - diff : diff;
    }
}
