// Stand-in for the Paper/Bukkit/PlaceholderAPI API, written from RealTime's calls; not the real API.
package org.bukkit.entity;

import java.util.UUID;
import org.bukkit.Location;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.command.CommandSender;

public interface Player extends CommandSender, Entity {
    String getName();

    UUID getUniqueId();

    World getWorld();

    Location getLocation();

    BlockFace getFacing();

    /** The first non-air block within maxDistance along the player's view, or null. */
    Block getTargetBlockExact(int maxDistance);

    /** The face of that block turned toward the player, or null. */
    BlockFace getTargetBlockFace(int maxDistance);
}
