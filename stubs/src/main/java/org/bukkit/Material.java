// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit;

import java.util.Locale;
import org.bukkit.block.data.BlockData;

public enum Material {
    AIR,
    STONE,
    LECTERN,
    WRITTEN_BOOK,
    REDSTONE_BLOCK,
    COMPARATOR,
    REDSTONE_WIRE,
    REDSTONE_LAMP;

    /** Accepts "lectern", "LECTERN" or "minecraft:lectern"; anything else gives null. */
    public static Material matchMaterial(String name) {
        String key = name.trim().toUpperCase(Locale.ROOT);
        if (key.startsWith("MINECRAFT:")) {
            key = key.substring("MINECRAFT:".length());
        }
        for (Material material : values()) {
            if (material.name().equals(key)) {
                return material;
            }
        }
        return null;
    }

    public BlockData createBlockData() {
        return standin.server.StandInBlockData.parse(this, name().toLowerCase(Locale.ROOT));
    }
}
