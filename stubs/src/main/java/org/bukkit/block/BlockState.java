// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit.block;

import org.bukkit.block.data.BlockData;

public interface BlockState {
    /** A copy: change it, then hand it to Block.setBlockData. */
    BlockData getBlockData();
}
