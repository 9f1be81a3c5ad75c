// Stand-in for Minecraft's Level: a block map, block entities, entities, time and weather; no terrain.
package net.minecraft.world.level;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.function.Predicate;

import net.minecraft.core.BlockPos;
import net.minecraft.core.Direction;
import net.minecraft.core.Holder;
import net.minecraft.core.RegistryAccess;
import net.minecraft.core.particles.ParticleOptions;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceKey;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.util.RandomSource;
import net.minecraft.world.Difficulty;
import net.minecraft.world.damagesource.DamageSource;
import net.minecraft.world.damagesource.DamageSources;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.biome.Biome;
import net.minecraft.world.level.block.Block;
import net.minecraft.world.level.block.Blocks;
import net.minecraft.world.level.block.EntityBlock;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.level.border.WorldBorder;
import net.minecraft.world.level.chunk.LevelChunk;
import net.minecraft.world.level.dimension.DimensionType;
import net.minecraft.world.level.levelgen.Heightmap;
import net.minecraft.world.level.material.FluidState;
import net.minecraft.world.level.storage.LevelData;
import net.minecraft.world.phys.AABB;
import net.minecraft.world.phys.BlockHitResult;
import net.minecraft.world.phys.Vec3;
import net.neoforged.neoforge.capabilities.BlockCapability;
import net.neoforged.neoforge.common.NeoForge;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.entity.EntityLeaveLevelEvent;

public abstract class Level {
    public static final ResourceKey<Level> OVERWORLD = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("overworld"));
    public static final ResourceKey<Level> NETHER = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_nether"));
    public static final ResourceKey<Level> END = ResourceKey.create(Registries.DIMENSION, ResourceLocation.withDefaultNamespace("the_end"));
    public final boolean isClientSide;
    /**
     * Seeded with 0, so every run rolls the same numbers; the game's level random has no fixed
     * seed.
     */
    public final RandomSource random = RandomSource.create(0L);
    private final ResourceKey<Level> dimension;
    private final DimensionType dimensionType;
    private final WorldBorder worldBorder = new WorldBorder();
    private final Map<Long, TreeMap<Integer, BlockState>> columns = new HashMap<>();
    protected final Map<BlockPos, BlockEntity> blockEntities = new LinkedHashMap<>();
    protected final Map<Integer, Entity> entities = new LinkedHashMap<>();
    protected final List<ScheduledTick> scheduledTicks = new ArrayList<>();
    protected long gameTime;
    protected long dayTime;
    protected boolean raining;
    protected boolean thundering;
    private DamageSources damageSources;
    private ResourceKey<Biome> biome;
    private final LevelData levelData = new LevelData() {
        public boolean isRaining() { return Level.this.isRaining(); }
        public boolean isThundering() { return Level.this.isThundering(); }
    };

    protected Level(ResourceKey<Level> dimension, boolean isClientSide) {
        this.dimension = dimension;
        this.isClientSide = isClientSide;
        // Dimension types come from the key alone, not a registry; any key other than the nether
        // or end gets the overworld's.
        this.dimensionType = dimension == NETHER ? new DimensionType(false, true, true, 0, 256, 128)
                : dimension == END ? new DimensionType(false, false, false, 0, 256, 256)
                : new DimensionType(true, false, false, -64, 384, 384);
    }

    protected record ScheduledTick(BlockPos pos, Block block, long due) {
    }

    public boolean isClientSide() { return isClientSide; }

    public ResourceKey<Level> dimension() { return dimension; }

    public DimensionType dimensionType() { return dimensionType; }

    public RegistryAccess registryAccess() { return RegistryAccess.ImmutableRegistryAccess.INSTANCE; }

    public DamageSources damageSources() {
        if (damageSources == null) damageSources = new DamageSources(registryAccess());
        return damageSources;
    }

    public RandomSource getRandom() { return random; }

    /**
     * Fixed at NORMAL; the game reads the world's difficulty setting.
     */
    public Difficulty getDifficulty() { return Difficulty.NORMAL; }

    public LevelData getLevelData() { return levelData; }

    public WorldBorder getWorldBorder() { return worldBorder; }

    // ---- time and weather ----

    public long getGameTime() { return gameTime; }

    public long getDayTime() { return dayTime; }

    public boolean isRaining() { return raining; }

    public boolean isThundering() { return raining && thundering; }

    // ---- build height and chunks (everything counts as loaded) ----

    public int getMinBuildHeight() { return dimensionType.minY(); }

    public int getMaxBuildHeight() { return dimensionType.minY() + dimensionType.height(); }

    public int getLogicalHeight() { return dimensionType.logicalHeight(); }

    public boolean isOutsideBuildHeight(BlockPos pos) { return pos.getY() < getMinBuildHeight() || pos.getY() >= getMaxBuildHeight(); }

    public boolean isInWorldBounds(BlockPos pos) {
        return !isOutsideBuildHeight(pos) && Math.abs(pos.getX()) < 30_000_000 && Math.abs(pos.getZ()) < 30_000_000;
    }

    public boolean isLoaded(BlockPos pos) { return isInWorldBounds(pos); }

    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public boolean areEntitiesLoaded(long chunkPos) { return true; }

    /**
     * Each call builds a new LevelChunk, so two calls for one chunk give different objects.
     */
    public LevelChunk getChunk(int chunkX, int chunkZ) { return new LevelChunk(this, new ChunkPos(chunkX, chunkZ)); }

    public boolean mayInteract(Player player, BlockPos pos) { return worldBorder.isWithinBounds(pos); }

    // ---- blocks ----

    private static long column(int x, int z) { return (long) x << 32 | (z & 0xFFFFFFFFL); }

    public BlockState getBlockState(BlockPos pos) {
        TreeMap<Integer, BlockState> col = columns.get(column(pos.getX(), pos.getZ()));
        BlockState state = col == null ? null : col.get(pos.getY());
        return state == null ? Blocks.AIR.defaultBlockState() : state;
    }

    public FluidState getFluidState(BlockPos pos) { return getBlockState(pos).getFluidState(); }

    public boolean setBlock(BlockPos pos, BlockState state, int flags) {
        if (isOutsideBuildHeight(pos)) return false;
        BlockPos at = pos.immutable();
        BlockState old = getBlockState(at);
        if (old == state) return false;
        long key = column(at.getX(), at.getZ());
        if (state.isAir()) {
            TreeMap<Integer, BlockState> col = columns.get(key);
            if (col != null) {
                col.remove(at.getY());
                if (col.isEmpty()) columns.remove(key);
            }
        } else {
            columns.computeIfAbsent(key, k -> new TreeMap<>()).put(at.getY(), state);
        }
        BlockEntity be = blockEntities.get(at);
        if (be != null && old.getBlock() != state.getBlock()) {
            blockEntities.remove(at);
            be.setRemoved();
            be = null;
        }
        if (!isClientSide) old.onRemove(this, at, state, false);
        if (state.getBlock() instanceof EntityBlock entityBlock) {
            if (be == null) {
                be = entityBlock.newBlockEntity(at, state);
                if (be != null) {
                    be.setLevel(this);
                    blockEntities.put(at, be);
                    be.onLoad();
                }
            } else {
                be.setBlockState(state);
            }
        }
        if (!isClientSide) state.onPlace(this, at, old, false);
        // Only flag bit 2 is looked at; neighbour and shape updates never run, unlike the game.
        if (!isClientSide && (flags & 2) != 0) sendBlockUpdated(at, old, state, flags);
        return true;
    }

    public boolean setBlockAndUpdate(BlockPos pos, BlockState state) { return setBlock(pos, state, 3); }

    public boolean removeBlock(BlockPos pos, boolean isMoving) {
        // isMoving is ignored; the game passes it on as a flag.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3);
    }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock) { return destroyBlock(pos, dropBlock, null); }

    public boolean destroyBlock(BlockPos pos, boolean dropBlock, Entity entity) {
        BlockState state = getBlockState(pos);
        if (state.isAir()) return false;
        // No drops, sound or particles: dropBlock and entity are ignored, unlike the game, which
        // drops resources and plays the break effect.
        return setBlock(pos, getFluidState(pos).createLegacyBlock(), 3);
    }

    /**
     * Does nothing; the game sends the change to clients and updates pathfinding here.
     */
    public void sendBlockUpdated(BlockPos pos, BlockState oldState, BlockState newState, int flags) {
    }

    public BlockEntity getBlockEntity(BlockPos pos) { return blockEntities.get(pos); }

    public void scheduleTick(BlockPos pos, Block block, int delay) {
        // Only records the tick and its due game time (current time plus delay); nothing in this
        // class runs it.
        scheduledTicks.add(new ScheduledTick(pos.immutable(), block, getGameTime() + delay));
    }

    public <T, C> T getCapability(BlockCapability<T, C> capability, BlockPos pos, C context) {
        return capability.getCapability(this, pos, null, null, context);
    }

    public Holder<Biome> getBiome(BlockPos pos) {
        String id = dimension == NETHER ? "nether_wastes" : dimension == END ? "the_end" : "plains";
        return registryAccess().registryOrThrow(Registries.BIOME).getHolderOrThrow(
                biome != null ? biome : ResourceKey.create(Registries.BIOME, ResourceLocation.withDefaultNamespace(id)));
    }

    // Stand-in only: one biome for the whole level (the game's come from world generation).
    public void setBiome(ResourceKey<Biome> biome) {
        this.biome = biome;
    }

    // The top of a column: the highest matching block + 1, or the bottom of the world when there is none.
    public int getHeight(Heightmap.Types type, int x, int z) {
        TreeMap<Integer, BlockState> col = columns.get(column(x, z));
        if (col != null) {
            for (Map.Entry<Integer, BlockState> e : col.descendingMap().entrySet()) {
                if (type.isOpaque().test(e.getValue())) return e.getKey() + 1;
            }
        }
        return getMinBuildHeight();
    }

    public BlockPos getHeightmapPos(Heightmap.Types type, BlockPos pos) {
        return new BlockPos(pos.getX(), getHeight(type, pos.getX(), pos.getZ()), pos.getZ());
    }

    // No light engine: open sky counts as full daylight, anything under a block as dark.
    public int getMaxLocalRawBrightness(BlockPos pos) {
        TreeMap<Integer, BlockState> col = columns.get(column(pos.getX(), pos.getZ()));
        // Time of day is ignored, so open sky reads 15 even at night, where the game subtracts sky
        // darkening; any block above, even glass, gives 0.
        return col == null || col.higherKey(pos.getY()) == null ? 15 : 0;
    }

    private Iterable<BlockPos> positionsIn(AABB box) {
        List<BlockPos> out = new ArrayList<>();
        int x0 = (int) Math.floor(box.minX), x1 = (int) Math.ceil(box.maxX) - 1;
        int y0 = (int) Math.floor(box.minY), y1 = (int) Math.ceil(box.maxY) - 1;
        int z0 = (int) Math.floor(box.minZ), z1 = (int) Math.ceil(box.maxZ) - 1;
        for (int x = x0; x <= x1; x++) for (int y = y0; y <= y1; y++) for (int z = z0; z <= z1; z++) out.add(new BlockPos(x, y, z));
        return out;
    }

    public boolean noBlockCollision(Entity entity, AABB box) {
        for (BlockPos pos : positionsIn(box)) {
            // Any non-empty collision shape in a touched cell counts, even if it lies clear of the
            // box, unlike the game, which tests the shapes against the box.
            if (!getBlockState(pos).getCollisionShape(this, pos).isEmpty()) return false;
        }
        return true;
    }

    /**
     * Only blocks are checked; entities and the world border are not, unlike the game.
     */
    public boolean noCollision(Entity entity, AABB box) { return noBlockCollision(entity, box); }

    public boolean noCollision(AABB box) { return noBlockCollision(null, box); }

    public boolean containsAnyLiquid(AABB box) {
        for (BlockPos pos : positionsIn(box)) {
            if (!getFluidState(pos).isEmpty()) return true;
        }
        return false;
    }

    // A plain ray march through the block map, one block at a time.
    public BlockHitResult clip(ClipContext ctx) {
        Vec3 from = ctx.getFrom(), to = ctx.getTo();
        Vec3 d = to.subtract(from);
        int x = (int) Math.floor(from.x), y = (int) Math.floor(from.y), z = (int) Math.floor(from.z);
        int sx = (int) Math.signum(d.x), sy = (int) Math.signum(d.y), sz = (int) Math.signum(d.z);
        double tdx = sx == 0 ? Double.MAX_VALUE : Math.abs(1 / d.x);
        double tdy = sy == 0 ? Double.MAX_VALUE : Math.abs(1 / d.y);
        double tdz = sz == 0 ? Double.MAX_VALUE : Math.abs(1 / d.z);
        double tx = sx == 0 ? Double.MAX_VALUE : tdx * (sx > 0 ? x + 1 - from.x : from.x - x);
        double ty = sy == 0 ? Double.MAX_VALUE : tdy * (sy > 0 ? y + 1 - from.y : from.y - y);
        double tz = sz == 0 ? Double.MAX_VALUE : tdz * (sz > 0 ? z + 1 - from.z : from.z - z);
        for (int i = 0; i < 4096; i++) {
            BlockPos pos = new BlockPos(x, y, z);
            if (ctx.hits(getBlockState(pos))) {
                // The hit lies on the full block cube, not the block's own shape, so a slab is hit
                // at its cube's face.
                AABB cube = new AABB(pos);
                Vec3 hit = cube.clip(from, to).orElse(from);
                return new BlockHitResult(hit, face(hit, pos, d), pos, cube.contains(from));
            }
            if (tx > 1 && ty > 1 && tz > 1) break;
            if (tx <= ty && tx <= tz) {
                x += sx;
                tx += tdx;
            } else if (ty <= tz) {
                y += sy;
                ty += tdy;
            } else {
                z += sz;
                tz += tdz;
            }
        }
        return BlockHitResult.miss(to, Direction.getNearest(d.x, d.y, d.z).getOpposite(), BlockPos.containing(to));
    }

    private static Direction face(Vec3 hit, BlockPos pos, Vec3 d) {
        double e = 1.0E-7;
        if (Math.abs(hit.x - pos.getX()) < e) return Direction.WEST;
        if (Math.abs(hit.x - pos.getX() - 1) < e) return Direction.EAST;
        if (Math.abs(hit.y - pos.getY()) < e) return Direction.DOWN;
        if (Math.abs(hit.y - pos.getY() - 1) < e) return Direction.UP;
        if (Math.abs(hit.z - pos.getZ()) < e) return Direction.NORTH;
        if (Math.abs(hit.z - pos.getZ() - 1) < e) return Direction.SOUTH;
        return Direction.getNearest(d.x, d.y, d.z).getOpposite();
    }

    // ---- entities ----

    public Entity getEntity(int id) { return entities.get(id); }

    public List<? extends Player> players() {
        List<Player> out = new ArrayList<>();
        for (Entity e : entities.values()) {
            if (e instanceof Player p) out.add(p);
        }
        return out;
    }

    public boolean addFreshEntity(Entity entity) {
        if (NeoForge.EVENT_BUS.post(new EntityJoinLevelEvent(entity, this, false)).isCanceled()) return false;
        // A second entity with the same id replaces the first; the game refuses an entity whose
        // UUID is already present.
        entities.put(entity.getId(), entity);
        return true;
    }

    // Stand-in only: takes an entity out of this level's list and posts EntityLeaveLevelEvent.
    public void removeEntity(Entity entity) {
        if (entities.remove(entity.getId()) != null) NeoForge.EVENT_BUS.post(new EntityLeaveLevelEvent(entity, this));
    }

    public List<Entity> getEntities(Entity except, AABB box) { return getEntities(except, box, e -> true); }

    public List<Entity> getEntities(Entity except, AABB box, Predicate<? super Entity> filter) {
        List<Entity> out = new ArrayList<>();
        for (Entity e : new ArrayList<>(entities.values())) {
            if (e != except && !e.isRemoved() && e.getBoundingBox().intersects(box) && filter.test(e)) out.add(e);
        }
        return out;
    }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box) { return getEntitiesOfClass(type, box, e -> true); }

    public <T extends Entity> List<T> getEntitiesOfClass(Class<T> type, AABB box, Predicate<? super T> filter) {
        List<T> out = new ArrayList<>();
        for (Entity e : getEntities(null, box)) {
            if (type.isInstance(e) && filter.test(type.cast(e))) out.add(type.cast(e));
        }
        return out;
    }

    // Drops entities that were removed, posting EntityLeaveLevelEvent for each.
    protected void dropRemovedEntities() {
        for (Iterator<Entity> it = new ArrayList<>(entities.values()).iterator(); it.hasNext();) {
            Entity e = it.next();
            if (e.isRemoved()) removeEntity(e);
        }
    }

    /**
     * Does nothing; the game sends a damage event packet to clients.
     */
    public void broadcastDamageEvent(Entity entity, DamageSource source) {
    }

    // ---- sounds and particles: not simulated ----

    public void playSound(Player except, BlockPos pos, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void playSound(Player except, double x, double y, double z, SoundEvent sound, SoundSource source, float volume, float pitch) {
    }

    public void addParticle(ParticleOptions particle, double x, double y, double z, double dx, double dy, double dz) {
    }
}
