// Stand-in for the Spigot API: a thing in a world; players are the only entities here.
package org.bukkit.entity;

public interface Entity {
}
