// Stand-in for a Paper server (the host that loads RealTime), written from RealTime's calls; not the real server.
package standin.server;

import java.util.Map;
import java.util.Set;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import org.bukkit.Chunk;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.block.Lectern;
import org.bukkit.block.data.BlockData;
import org.bukkit.inventory.Inventory;
import org.bukkit.inventory.ItemStack;
import org.bukkit.inventory.meta.BookMeta;

/** One world whose blocks are all AIR until set; every chunk is loaded unless unloaded by hand. */
public final class StandInWorld implements World {
    private final String name;
    private final UUID uid = UUID.randomUUID();
    private final Map<Position, Cell> cells = new ConcurrentHashMap<>();
    private final Set<Position> unloadedChunks = ConcurrentHashMap.newKeySet();

    StandInWorld(String name) {
        this.name = name;
    }

    @Override
    public String getName() {
        return name;
    }

    @Override
    public UUID getUID() {
        return uid;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        return new StandInBlock(new Position(x, y, z));
    }

    @Override
    public boolean isChunkLoaded(int chunkX, int chunkZ) {
        return !unloadedChunks.contains(new Position(chunkX, 0, chunkZ));
    }

    void setChunkLoaded(int chunkX, int chunkZ, boolean loaded) {
        if (loaded) {
            unloadedChunks.remove(new Position(chunkX, 0, chunkZ));
        } else {
            unloadedChunks.add(new Position(chunkX, 0, chunkZ));
        }
    }

    Chunk chunk(int chunkX, int chunkZ) {
        return new Chunk() {
            public int getX() {
                return chunkX;
            }

            public int getZ() {
                return chunkZ;
            }
        };
    }

    /** The block's data, and for a lectern its page and the title of the book it holds. */
    String describe(int x, int y, int z) {
        Cell cell = cells.get(new Position(x, y, z));
        if (cell == null) {
            return "AIR";
        }
        if (cell.data.getMaterial() != Material.LECTERN) {
            return cell.data.toString();
        }
        String title = cell.book != null && cell.book.getItemMeta() instanceof BookMeta meta ? meta.getTitle() : "none";
        return cell.data + " page=" + cell.page + " book=" + title;
    }

    private record Position(int x, int y, int z) {
    }

    /** What a block holds: its data, and the book and page of a lectern. */
    private static final class Cell {
        private StandInBlockData data;
        private ItemStack book;
        private int page;

        Cell(StandInBlockData data) {
            this.data = data;
        }
    }

    private final class StandInBlock implements Block {
        private final Position position;

        StandInBlock(Position position) {
            this.position = position;
        }

        public int getX() {
            return position.x();
        }

        public int getY() {
            return position.y();
        }

        public int getZ() {
            return position.z();
        }

        public Material getType() {
            Cell cell = cells.get(position);
            return cell == null ? Material.AIR : cell.data.getMaterial();
        }

        /**
         * applyPhysics is ignored here, so neighbouring blocks never get a physics update, whereas
         * Bukkit applies physics to them when it is true.
         */
        public void setType(Material type, boolean applyPhysics) {
            if (type == Material.AIR) {
                cells.remove(position);
            } else if (getType() != type) {
                cells.put(position, new Cell((StandInBlockData) type.createBlockData()));
            }
        }

        /** The same material keeps its book and page, as a block entity does; another one replaces the block. */
        public void setBlockData(BlockData data, boolean applyPhysics) {
            // applyPhysics is ignored here too, unlike Bukkit, which updates neighbours when it is
            // true.
            StandInBlockData copy = ((StandInBlockData) data).copy();
            Cell cell = cells.get(position);
            if (copy.getMaterial() == Material.AIR) {
                cells.remove(position);
            } else if (cell != null && cell.data.getMaterial() == copy.getMaterial()) {
                cell.data = copy;
            } else {
                cells.put(position, new Cell(copy));
            }
        }

        /**
         * useSnapshot is ignored: a lectern state writes its page and book straight into the
         * world, while a Paper snapshot changes nothing until update() is called.
         */
        public BlockState getState(boolean useSnapshot) {
            Cell cell = cells.get(position);
            if (cell == null) {
                return () -> Material.AIR.createBlockData();
            }
            if (cell.data.getMaterial() != Material.LECTERN) {
                return () -> cell.data.copy();
            }
            return new LecternState(cell);
        }
    }

    /** A live lectern: its one-slot inventory holds the book. */
    private static final class LecternState implements Lectern, Inventory {
        private final Cell cell;

        LecternState(Cell cell) {
            this.cell = cell;
        }

        public BlockData getBlockData() {
            return cell.data.copy();
        }

        public Inventory getInventory() {
            return this;
        }

        public int getPage() {
            return cell.page;
        }

        public void setPage(int page) {
            cell.page = page;
        }

        public ItemStack getItem(int index) {
            return index == 0 ? cell.book : null;
        }

        public void setItem(int index, ItemStack item) {
            if (index == 0) {
                cell.book = item;
                if (item == null) {
                    cell.page = 0;
                }
            }
        }
    }
}
