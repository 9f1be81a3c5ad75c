// Stand-in for Minecraft's ServerChunkCache: every chunk counts as loaded; no world generation.
package net.minecraft.server.level;

import net.minecraft.world.level.chunk.ChunkGenerator;
import net.minecraft.world.level.chunk.ChunkGeneratorStructureState;

public class ServerChunkCache {
    private final ChunkGenerator generator = new ChunkGenerator() { };
    private final ChunkGeneratorStructureState generatorState = new ChunkGeneratorStructureState();

    /**
     * Every chunk reports as loaded here, unlike Minecraft, which checks loaded chunks.
     */
    public boolean hasChunk(int chunkX, int chunkZ) { return true; }

    public ChunkGenerator getGenerator() { return generator; }

    public ChunkGeneratorStructureState getGeneratorState() { return generatorState; }
}
