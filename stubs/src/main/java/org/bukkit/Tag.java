// Stand-in for the Spigot API: a set of materials, such as those that players climb by themselves.
package org.bukkit;

public interface Tag<T> {
    Tag<Material> CLIMBABLE = material -> material == Material.LADDER || material == Material.VINE;

    boolean isTagged(T item);
}
