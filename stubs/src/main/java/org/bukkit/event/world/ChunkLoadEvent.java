// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit.event.world;

import org.bukkit.Chunk;
import org.bukkit.World;

public class ChunkLoadEvent {
    private final World world;
    private final Chunk chunk;

    public ChunkLoadEvent(World world, Chunk chunk) {
        this.world = world;
        this.chunk = chunk;
    }

    public World getWorld() {
        return world;
    }

    public Chunk getChunk() {
        return chunk;
    }
}
