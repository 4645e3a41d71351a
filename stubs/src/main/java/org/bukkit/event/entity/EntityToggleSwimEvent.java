// Stand-in for the Spigot API: an entity starts or stops swimming; cancelled, its swimming stays.
package org.bukkit.event.entity;

import org.bukkit.entity.Entity;
import org.bukkit.event.Cancellable;

public class EntityToggleSwimEvent implements Cancellable {

    private final Entity entity;
    private final boolean swimming;
    private boolean cancelled;

    public EntityToggleSwimEvent(Entity entity, boolean swimming) {
        this.entity = entity;
        this.swimming = swimming;
    }

    public Entity getEntity() { return entity; }
    public boolean isSwimming() { return swimming; }
    public boolean isCancelled() { return cancelled; }
    public void setCancelled(boolean cancel) { cancelled = cancel; }
}
