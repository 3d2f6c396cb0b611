// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit.block.data.type;

import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

public interface Lectern extends BlockData {
    BlockFace getFacing();

    void setFacing(BlockFace facing);
}
