// Stand-in for Minecraft's ChunkGeneratorStructureState: no world generation, so no structure sets.
package net.minecraft.world.level.chunk;

import java.util.List;

import net.minecraft.core.Holder;
import net.minecraft.world.level.levelgen.structure.StructureSet;

public class ChunkGeneratorStructureState {
    public List<Holder<StructureSet>> possibleStructureSets() { return List.of(); }
}
