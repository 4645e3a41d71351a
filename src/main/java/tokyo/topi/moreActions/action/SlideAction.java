/*
 * Launches a player forward along the horizontal look direction, marks them sliding for a
 * configured time and applies a per-player cooldown once it ends. startSliding sets the velocity
 * once, then a per-tick task spawns cloud particles and counts ticks until the duration runs out,
 * the player leaves, or an outside stopSliding clears the mark. stopSliding removes the mark and
 * stores when the cooldown ends.
 */
package tokyo.topi.moreActions.action;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;
import java.util.UUID;

import org.bukkit.Location;
import org.bukkit.Particle;
import org.bukkit.entity.Player;
import org.bukkit.scheduler.BukkitRunnable;
import org.bukkit.util.Vector;

import tokyo.topi.moreActions.MoreActions;

public class SlideAction {

    private final MoreActions plugin;
    private final Set<UUID> slidingPlayers = new HashSet<>();
    /**
     * Holds the absolute end time in milliseconds, not the time remaining.
     */
    private final Map<UUID, Long> cooldowns = new HashMap<>();

    public SlideAction(MoreActions plugin) {
        this.plugin = plugin;
    }

    public boolean isSliding(Player player) {
        return slidingPlayers.contains(player.getUniqueId());
    }

    private boolean isOnCooldown(Player player) {
        long cd = cooldowns.getOrDefault(player.getUniqueId(), 0L);
        // A missing entry defaults to 0, which is always in the past, so no cooldown applies.
        return System.currentTimeMillis() < cd;
    }

    public void startSliding(Player player) {
        if (isSliding(player)) return;
        if (isOnCooldown(player)) return;

        UUID uuid = player.getUniqueId();
        slidingPlayers.add(uuid);

        double speed = plugin.getConfigManager().getSlideSpeed();
        double durationSec = plugin.getConfigManager().getSlideDuration();
        // Seconds become ticks at 20 per second: 1.5 gives 30, and 0 or less stops the task on its
        // first run.
        int ticks = (int) Math.round(durationSec * 20);

        if (plugin.getConfigManager().isMessageEnabled("slide-start")) {
            player.sendMessage(plugin.getLanguageManager().getMessage("slide-start"));
        }

        // 直接给玩家一个朝向方向的冲刺速度，让Minecraft自然处理物理
        Vector slideVec = player.getLocation().getDirection().setY(0);
        if (slideVec.lengthSquared() > 0) {
            slideVec = slideVec.normalize().multiply(speed);
        }
        slideVec.setY(0.15);

        player.setVelocity(slideVec);

        // 持续冲刺效果
        new BukkitRunnable() {
            int currentTick = 0;
            @Override
            public void run() {
                if (!player.isOnline() || currentTick >= ticks || !slidingPlayers.contains(uuid)) {
                    // If the mark was already removed, stopSliding returns early, so the cooldown
                    // is recorded only once.
                    stopSliding(player);
                    this.cancel();
                    return;
                }
                // 只显示冲刺粒子效果，不修改速度
                Location loc = player.getLocation();
                player.getWorld().spawnParticle(Particle.CLOUD, loc, 3, 0.3, 0.1, 0.3, 0.02);
                currentTick++;
            }
        }.runTaskTimer(plugin, 0L, 1L);
    }

    public void stopSliding(Player player) {
        UUID uuid = player.getUniqueId();
        if (!slidingPlayers.contains(uuid)) return;

        slidingPlayers.remove(uuid);

        int cooldownSec = plugin.getConfigManager().getSlideCooldown();
        if (cooldownSec > 0) {
            // The 1000L keeps the multiplication in long arithmetic.
            cooldowns.put(uuid, System.currentTimeMillis() + cooldownSec * 1000L);
        }
    }

    /**
     * Running tasks are not cancelled here; each ends on its next run because the set is empty,
     * and its stopSliding call returns early without setting a cooldown.
     */
    public void cleanup() {
        slidingPlayers.clear();
        cooldowns.clear();
    }
}
