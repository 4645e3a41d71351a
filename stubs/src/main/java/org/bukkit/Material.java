// Stand-in for the Spigot API: the block types that the plug-in's jobs need.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public enum Material {
    AIR(false), STONE(true), BARRIER(true), LADDER(false), VINE(false);

    private final boolean solid;

    Material(boolean solid) {
        this.solid = solid;
    }

    public boolean isAir() {
        return this == AIR;
    }

    public boolean isSolid() {
        return solid;
    }

    public BlockData createBlockData() {
        return new BlockData(this);
    }
}
