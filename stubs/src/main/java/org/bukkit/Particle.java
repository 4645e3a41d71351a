// Stand-in for the Spigot API: the particles that the plug-in shows.
package org.bukkit;

public enum Particle {
    CLOUD
}
