// Stand-in for the Spigot API: an online player, whose game client is driven from the server's console.
package org.bukkit.entity;

import java.util.HashMap;
import java.util.Map;
import java.util.UUID;

import net.md_5.bungee.api.ChatMessageType;
import net.md_5.bungee.api.chat.BaseComponent;

import org.bukkit.GameMode;
import org.bukkit.Location;
import org.bukkit.Server;
import org.bukkit.World;
import org.bukkit.block.data.BlockData;
import org.bukkit.command.CommandSender;
import org.bukkit.util.Vector;

public class Player implements Entity, CommandSender {

    private final Server server;
    private final String name;
    private final UUID uniqueId = UUID.randomUUID();
    private final Map<String, Boolean> permissions = new HashMap<>();
    private Location location;
    private GameMode gameMode = GameMode.SURVIVAL;
    private boolean op;
    private boolean onGround = true;
    private boolean flying;
    private boolean sneaking;
    private boolean sprinting;
    private boolean swimming;
    private boolean gravity = true;
    private float walkSpeed = 0.2f;
    private float fallDistance;
    private Vector velocity = new Vector(0, 0, 0);
    private String actionBar = "";

    public Player(Server server, String name, Location location) {
        this.server = server;
        this.name = name;
        this.location = location;
    }

    public String getName() { return name; }
    public UUID getUniqueId() { return uniqueId; }
    public boolean isOnline() { return server.getPlayer(uniqueId) == this; }
    public World getWorld() { return location.getWorld(); }
    public Location getLocation() { return location.clone(); }
    /**
     * The eye stays 1.62 above the feet even while sneaking; Spigot lowers it with the pose.
     */
    public Location getEyeLocation() { return location.clone().add(0, 1.62, 0); }
    /**
     * Unlike Spigot, no PlayerTeleportEvent is fired and nothing is returned, so teleports cannot
     * be cancelled.
     */
    public void teleport(Location location) { this.location = location.clone(); }
    public GameMode getGameMode() { return gameMode; }
    public void setGameMode(GameMode gameMode) { this.gameMode = gameMode; }
    public void setOp(boolean op) { this.op = op; }
    public boolean isOnGround() { return onGround; }
    /** The game client tells the server this; it is not in the Spigot API. */
    public void setOnGround(boolean onGround) { this.onGround = onGround; }
    public boolean isFlying() { return flying; }
    /**
     * Spigot throws when flight is not allowed for the player; this stub sets the flag unchecked.
     */
    public void setFlying(boolean flying) { this.flying = flying; }
    public boolean isSneaking() { return sneaking; }
    public void setSneaking(boolean sneaking) { this.sneaking = sneaking; }
    public boolean isSprinting() { return sprinting; }
    public void setSprinting(boolean sprinting) { this.sprinting = sprinting; }
    public boolean isSwimming() { return swimming; }
    public void setSwimming(boolean swimming) { this.swimming = swimming; }
    public float getWalkSpeed() { return walkSpeed; }
    /**
     * Spigot rejects speeds outside -1 to 1; any value is kept here.
     */
    public void setWalkSpeed(float walkSpeed) { this.walkSpeed = walkSpeed; }
    public boolean hasGravity() { return gravity; }
    public void setGravity(boolean gravity) { this.gravity = gravity; }
    public float getFallDistance() { return fallDistance; }
    public void setFallDistance(float fallDistance) { this.fallDistance = fallDistance; }
    public Vector getVelocity() { return velocity.clone(); }
    public void setVelocity(Vector velocity) { this.velocity = velocity.clone(); }
    /** The last action-bar text; the Spigot API has no such getter. */
    public String getActionBar() { return actionBar; }

    /**
     * As a permissions plug-in would set it.
     */
    public void setPermission(String name, boolean value) {
        permissions.put(name, value);
    }

    @Override
    public boolean hasPermission(String name) {
        Boolean value = permissions.get(name);
        return value != null ? value : server.hasDefaultPermission(name, op);
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    /**
     * Shows a block to this player alone; the world keeps its own block.
     */
    public void sendBlockChange(Location location, BlockData data) {
        server.print("[" + name + "] block " + location.getBlockX() + " " + location.getBlockY() + " "
                + location.getBlockZ() + " " + data.getMaterial());
    }

    public Spigot spigot() {
        return new Spigot();
    }

    public class Spigot {
        public void sendMessage(ChatMessageType position, BaseComponent... components) {
            if (position == ChatMessageType.ACTION_BAR) {
                // Only plain text is kept, losing the colours Spigot would send.
                actionBar = BaseComponent.toPlainText(components);
            } else {
                Player.this.sendMessage(BaseComponent.toPlainText(components));
            }
        }
    }
}
