// Stand-in (not a game engine): a flat world of the stand-in server. Chunks hold the blocks set in
// them and their entities; save() and unload(true) write both to the world's folder, and a chunk
// that loads again reads them back.
package net.sytevio.stubs;

import java.io.File;
import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Collection;
import java.util.EnumSet;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

import org.bukkit.Chunk;
import org.bukkit.Difficulty;
import org.bukkit.GameRule;
import org.bukkit.Location;
import org.bukkit.Material;
import org.bukkit.World;
import org.bukkit.block.Block;
import org.bukkit.block.BlockState;
import org.bukkit.entity.Entity;
import org.bukkit.entity.EntityType;
import org.bukkit.entity.Player;

public final class StubWorld implements World {
    /** Flat ground: bedrock at y 0, dirt at 1 and 2, grass at 3. */
    static final int GROUND_Y = 3;
    /** The blocks that are tile entities. */
    static final Set<Material> TILES = EnumSet.of(Material.CHEST, Material.HOPPER, Material.FURNACE);

    private final StubServer server;
    private final String name;
    private final File folder;
    private final Map<Long, StubChunk> chunks = new ConcurrentHashMap<>();
    private final Set<Long> forced = ConcurrentHashMap.newKeySet();
    private final Map<String, Object> rules = new ConcurrentHashMap<>();
    private Difficulty difficulty = Difficulty.NORMAL;
    private long time;
    boolean autoSave = true;

    StubWorld(StubServer server, String name, File folder) {
        this.server = server;
        this.name = name;
        this.folder = folder;
        folder.mkdirs();
        // The spawn chunks are loaded from the start.
        for (int x = -1; x <= 1; x++) {
            for (int z = -1; z <= 1; z++) { chunk(x, z); }
        }
    }

    private record Pos(int x, int y, int z) {}

    private static long key(int x, int z) { return ((long) x << 32) ^ (z & 0xffffffffL); }

    /** The chunk at these chunk coordinates, loaded (and read from disk) when it is not. */
    StubChunk chunk(int x, int z) { return chunks.computeIfAbsent(key(x, z), k -> new StubChunk(x, z)); }

    /** One tick: every entity in a loaded chunk grows one tick older. */
    void tick() {
        for (StubChunk c : chunks.values()) {
            for (StubEntity e : c.entities) { e.ticksLived++; }
        }
    }

    @Override
    public String getName() { return name; }

    @Override
    public Environment getEnvironment() { return Environment.NORMAL; }

    @Override
    public Chunk[] getLoadedChunks() { return chunks.values().toArray(new Chunk[0]); }

    @Override
    public List<Entity> getEntities() {
        List<Entity> out = new ArrayList<>();
        for (StubChunk c : chunks.values()) { out.addAll(c.entities); }
        return out;
    }

    @Override
    public <T extends Entity> Collection<T> getEntitiesByClass(Class<T> type) {
        return getEntities().stream().filter(type::isInstance).map(type::cast).toList();
    }

    @Override
    public List<Player> getPlayers() {
        return server.getOnlinePlayers().stream().filter(p -> p.world == this).map(Player.class::cast).toList();
    }

    @Override
    public Collection<Chunk> getForceLoadedChunks() {
        return chunks.values().stream().filter(StubChunk::isForceLoaded).map(Chunk.class::cast).toList();
    }

    @Override
    public void setChunkForceLoaded(int x, int z, boolean force) {
        if (force) {
            forced.add(key(x, z));
            chunk(x, z);
        } else {
            // No chunk here unloads by itself, so clearing the flag leaves the chunk loaded until
            // unload() is called, whereas Bukkit unloads chunks that nothing keeps loaded.
            forced.remove(key(x, z));
        }
    }

    @Override
    public boolean isChunkLoaded(int x, int z) { return chunks.containsKey(key(x, z)); }

    @Override
    public Chunk getChunkAt(int x, int z) { return chunk(x, z); }

    @Override
    public File getWorldFolder() { return folder; }

    @Override
    public int getViewDistance() { return server.getViewDistance(); }

    @Override
    public void save() {
        for (StubChunk c : chunks.values()) { c.save(); }
    }

    @Override
    public void setDifficulty(Difficulty difficulty) { this.difficulty = difficulty; }

    @Override
    public <T> boolean setGameRule(GameRule<T> rule, T value) {
        rules.put(rule.getName(), value);
        return true;
    }

    @Override
    public void setTime(long time) { this.time = time; }

    @Override
    public void setAutoSave(boolean autoSave) { this.autoSave = autoSave; }

    @Override
    public int getHighestBlockYAt(int x, int z) {
        // The result never drops below 3: air set over the ground does not lower it, while Bukkit
        // gives the top non-air block, which can be lower.
        int top = GROUND_Y;
        for (Map.Entry<Pos, Material> b : chunk(x >> 4, z >> 4).blocks.entrySet()) {
            Pos p = b.getKey();
            if (p.x() == x && p.z() == z && p.y() > top && !b.getValue().isAir()) { top = p.y(); }
        }
        return top;
    }

    @Override
    public Entity spawnEntity(Location location, EntityType type) {
        StubEntity e = StubEntity.create(type);
        e.teleport(location);
        return e;
    }

    @Override
    public Block getBlockAt(int x, int y, int z) {
        StubChunk c = chunk(x >> 4, z >> 4);
        Pos pos = new Pos(x, y, z);
        return new Block() {
            @Override
            public Material getType() {
                return c.blocks.getOrDefault(pos, y == 0 ? Material.BEDROCK : y == GROUND_Y ? Material.GRASS_BLOCK
                        : y > 0 && y < GROUND_Y ? Material.DIRT : Material.AIR);
            }

            // applyPhysics is ignored: nothing around the block updates, as Bukkit would do when
            // it is true.
            @Override
            public void setType(Material type, boolean applyPhysics) { c.blocks.put(pos, type); }
        };
    }

    @Override
    public Location getSpawnLocation() { return new Location(this, 0.5, GROUND_Y + 1, 0.5); }

    final class StubChunk implements Chunk {
        private final int x, z;
        private final Map<Pos, Material> blocks = new HashMap<>();
        final List<StubEntity> entities = new ArrayList<>();

        StubChunk(int x, int z) {
            this.x = x;
            this.z = z;
            read();
        }

        private File file() { return new File(folder, "chunks/" + x + "." + z + ".txt"); }

        @Override
        public int getX() { return x; }

        @Override
        public int getZ() { return z; }

        @Override
        public BlockState[] getTileEntities(boolean useSnapshot) {
            // Only chests, hoppers and furnaces placed with setType count as tile entities here,
            // and each state carries just its material, while Bukkit reports every block entity in
            // the chunk, such as signs or barrels.
            return blocks.values().stream().filter(TILES::contains).map(m -> (BlockState) () -> m).toArray(BlockState[]::new);
        }

        @Override
        public Entity[] getEntities() { return entities.toArray(new Entity[0]); }

        @Override
        public boolean isForceLoaded() { return forced.contains(key(x, z)); }

        /** A chunk with a player in it stays loaded. */
        @Override
        public boolean unload(boolean save) {
            if (entities.stream().anyMatch(e -> e instanceof Player)) { return false; }
            if (save) { save(); }
            chunks.remove(key(x, z));
            return true;
        }

        /** One line a set block ("block TYPE x y z") and a non-player entity ("entity TYPE x y z age"). */
        void save() {
            List<String> lines = new ArrayList<>();
            blocks.forEach((p, m) -> lines.add("block " + m + " " + p.x() + " " + p.y() + " " + p.z()));
            for (StubEntity e : entities) {
                if (!(e instanceof Player)) {
                    lines.add("entity " + e.type + " " + e.x + " " + e.y + " " + e.z + " " + e.ticksLived);
                }
            }
            try {
                Files.createDirectories(file().toPath().getParent());
                Files.write(file().toPath(), lines);
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }

        private void read() {
            if (!file().isFile()) { return; }
            try {
                for (String line : Files.readAllLines(file().toPath())) {
                    String[] f = line.split(" ");
                    if (f[0].equals("block")) {
                        blocks.put(new Pos(Integer.parseInt(f[2]), Integer.parseInt(f[3]), Integer.parseInt(f[4])), Material.valueOf(f[1]));
                    } else {
                        StubEntity e = StubEntity.create(EntityType.valueOf(f[1]));
                        e.world = StubWorld.this;
                        e.chunk = this;
                        e.x = Double.parseDouble(f[2]);
                        e.y = Double.parseDouble(f[3]);
                        e.z = Double.parseDouble(f[4]);
                        e.ticksLived = Integer.parseInt(f[5]);
                        entities.add(e);
                    }
                }
            } catch (IOException e) {
                throw new UncheckedIOException(e);
            }
        }
    }
}
