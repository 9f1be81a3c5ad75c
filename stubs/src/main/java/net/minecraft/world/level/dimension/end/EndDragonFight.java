// Stand-in for Minecraft's EndDragonFight: only what this mod calls (no fight is ever running).
package net.minecraft.world.level.dimension.end;

import java.util.Optional;

import net.minecraft.core.BlockPos;

public class EndDragonFight {
    public Data saveData() { return new Data(Optional.empty()); }

    public record Data(Optional<BlockPos> exitPortalLocation) {
    }
}
