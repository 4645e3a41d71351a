// Stand-in for the Spigot API: the order in which handlers get an event, LOWEST first.
package org.bukkit.event;

public enum EventPriority {
    LOWEST, LOW, NORMAL, HIGH, HIGHEST, MONITOR
}
