// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit;

import org.bukkit.block.data.BlockData;

public final class Bukkit {
    private Bukkit() {
    }

    /** Parses "minecraft:name[state=value,...]"; an unknown material is an IllegalArgumentException. */
    public static BlockData createBlockData(String data) {
        Material material = Material.matchMaterial(data.contains("[") ? data.substring(0, data.indexOf('[')) : data);
        if (material == null) {
            throw new IllegalArgumentException("Unknown block data: " + data);
        }
        return standin.server.StandInBlockData.parse(material, data);
    }
}
