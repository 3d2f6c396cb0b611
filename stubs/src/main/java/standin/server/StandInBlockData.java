// Stand-in for a Paper server (the host that loads RealTime), written from RealTime's calls; not the real server.
package standin.server;

import java.util.Locale;
import org.bukkit.Material;
import org.bukkit.block.BlockFace;
import org.bukkit.block.data.BlockData;

/** A material with its block states as written, e.g. comparator[facing=west]. */
public class StandInBlockData implements BlockData {
    private final Material material;
    private final String states;

    StandInBlockData(Material material, String states) {
        this.material = material;
        this.states = states;
    }

    /** Reads "minecraft:name[key=value,...]" for a material already matched from the name. */
    public static StandInBlockData parse(Material material, String data) {
        int open = data.indexOf('[');
        String states = open < 0 ? "" : data.substring(open + 1, data.endsWith("]") ? data.length() - 1 : data.length());
        if (material != Material.LECTERN) {
            // Other materials keep their states as raw, unchecked text; Bukkit rejects a state the
            // block does not have.
            return new StandInBlockData(material, states);
        }
        BlockFace facing = BlockFace.NORTH;
        for (String state : states.split(",")) {
            if (state.startsWith("facing=")) {
                facing = BlockFace.valueOf(state.substring("facing=".length()).toUpperCase(Locale.ROOT));
            }
        }
        return new LecternData(facing);
    }

    @Override
    public Material getMaterial() {
        return material;
    }

    StandInBlockData copy() {
        return new StandInBlockData(material, states);
    }

    @Override
    public String toString() {
        return states.isEmpty() ? material.name() : material.name() + "[" + states + "]";
    }

    static final class LecternData extends StandInBlockData implements org.bukkit.block.data.type.Lectern {
        private BlockFace facing;

        LecternData(BlockFace facing) {
            super(Material.LECTERN, "");
            this.facing = facing;
        }

        @Override
        public BlockFace getFacing() {
            return facing;
        }

        @Override
        public void setFacing(BlockFace facing) {
            this.facing = facing;
        }

        @Override
        StandInBlockData copy() {
            return new LecternData(facing);
        }

        @Override
        public String toString() {
            // Only facing is modelled; a Bukkit lectern also carries has_book and powered.
            return "LECTERN[facing=" + facing.name().toLowerCase(Locale.ROOT) + "]";
        }
    }
}
