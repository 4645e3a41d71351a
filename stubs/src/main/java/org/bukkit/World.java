// Stand-in for the Spigot API: a world of blocks, AIR where nothing was set, that counts the particles it shows.
package org.bukkit;

import java.util.EnumMap;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.bukkit.block.Block;

public class World {

    private final Map<List<Integer>, Block> blocks = new HashMap<>();
    final Map<Particle, Integer> particles = new EnumMap<>(Particle.class);

    public Block getBlockAt(int x, int y, int z) {
        return blocks.computeIfAbsent(List.of(x, y, z), key -> new Block(this, x, y, z));
    }

    public void spawnParticle(Particle particle, Location location, int count,
                              double offsetX, double offsetY, double offsetZ, double extra) {
        particles.merge(particle, count, Integer::sum);
    }
}
