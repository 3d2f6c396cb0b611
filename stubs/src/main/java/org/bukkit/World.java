// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit;

import java.util.UUID;
import org.bukkit.block.Block;

public interface World {
    String getName();

    UUID getUID();

    Block getBlockAt(int x, int y, int z);

    boolean isChunkLoaded(int chunkX, int chunkZ);
}
