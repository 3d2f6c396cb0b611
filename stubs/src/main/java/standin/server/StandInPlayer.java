// Stand-in for a Paper server (the host that loads RealTime), written from RealTime's calls; not the real server.
package standin.server;

import io.papermc.paper.threadedregions.scheduler.EntityScheduler;
import java.nio.charset.StandardCharsets;
import java.util.UUID;
import net.kyori.adventure.text.Component;
import net.kyori.adventure.text.serializer.legacy.LegacyComponentSerializer;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockFace;
import org.bukkit.entity.Player;

/** A player who holds every permission and looks horizontally along its facing from eye height. */
final class StandInPlayer implements Player {
    private final StandInServer server;
    private final String name;
    private final UUID uniqueId;
    private volatile Location location;
    private volatile BlockFace facing;

    StandInPlayer(StandInServer server, String name) {
        this.server = server;
        this.name = name;
        this.uniqueId = UUID.nameUUIDFromBytes(("OfflinePlayer:" + name).getBytes(StandardCharsets.UTF_8));
    }

    void moveTo(Location location, BlockFace facing) {
        this.location = location;
        this.facing = facing;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUniqueId() {
        return uniqueId;
    }

    @Override
    public World getWorld() {
        return location.getWorld();
    }

    @Override
    public Location getLocation() {
        return location.clone();
    }

    @Override
    public BlockFace getFacing() {
        return facing;
    }

    @Override
    public Block getTargetBlockExact(int maxDistance) {
        // Only a horizontal line along the facing is walked, one whole block per step, starting at
        // the block ahead; Paper ray-traces the exact view direction, pitch included, against
        // block shapes.
        int eyeY = (int) Math.floor(location.getBlockY() + 1.62);
        for (int step = 1; step <= maxDistance; step++) {
            Block block = getWorld().getBlockAt(
                location.getBlockX() + step * facing.getModX(), eyeY, location.getBlockZ() + step * facing.getModZ());
            if (block.getType() != Material.AIR) {
                return block;
            }
        }
        return null;
    }

    @Override
    public BlockFace getTargetBlockFace(int maxDistance) {
        return getTargetBlockExact(maxDistance) == null ? null : facing.getOppositeFace();
    }

    @Override
    public boolean hasPermission(String permission) {
        // Every permission is granted; a real player has only those set for them or given by op
        // status.
        return true;
    }

    @Override
    public void sendMessage(String message) {
        server.print("[" + name + "] " + message);
    }

    @Override
    public void sendMessage(Component message) {
        sendMessage(LegacyComponentSerializer.legacySection().serialize(message));
    }

    @Override
    public EntityScheduler getScheduler() {
        return server.ticks();
    }
}
