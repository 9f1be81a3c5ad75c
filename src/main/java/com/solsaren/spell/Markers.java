package com.solsaren.spell;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import net.minecraft.core.BlockPos;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.NbtUtils;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.entity.Display;
import net.minecraft.world.entity.EntityType;
import net.minecraft.world.level.Level;
import net.minecraft.world.level.block.state.BlockState;
import net.minecraft.world.phys.AABB;
import net.neoforged.neoforge.event.entity.EntityJoinLevelEvent;
import net.neoforged.neoforge.event.server.ServerStoppingEvent;

/**
 * Block markers for the sensing rites: a glowing copy of the found block, outlined in the rite's
 * colour, that removes itself after its time. Markers are never meant to outlive the server run.
 */
public final class Markers {
    /** Tagged onto every marker, and the hook that detects them on reload. */
    public static final String MARKER_TAG = "mana_awakened_marker";

    private record Marker(Level level, BlockPos pos, int rgb, Display.BlockDisplay display) {
    }

    private static final Map<UUID, Marker> LIVE = new HashMap<>();

    private Markers() {
    }

    /** Shows {@code state} at {@code pos}, glowing in {@code rgb}, for {@code ticks} server ticks. */
    public static void block(ServerLevel level, BlockPos pos, BlockState state, int rgb, int ticks) {
        Display.BlockDisplay display = EntityType.BLOCK_DISPLAY.create(level);
        if (display == null) return;
        CompoundTag tag = new CompoundTag();
        tag.put("block_state", NbtUtils.writeBlockState(state));
        tag.putInt("glow_color_override", rgb & 0xFFFFFF);
        display.load(tag);
        display.setPos(pos.getX(), pos.getY(), pos.getZ());
        display.setGlowingTag(true);
        display.addTag(MARKER_TAG);
        // Listed before it joins, so the join check knows it for a live marker.
        LIVE.put(display.getUUID(), new Marker(level, pos.immutable(), rgb, display));
        if (!level.addFreshEntity(display)) {
            LIVE.remove(display.getUUID());
            return;
        }
        UUID id = display.getUUID();
        DelayedTasks.later(ticks, () -> remove(id));
    }

    private static void remove(UUID id) {
        Marker marker = LIVE.remove(id);
        if (marker != null) marker.display().discard();
    }

    /** Live markers in {@code level} whose block overlaps {@code box}. */
    public static int liveIn(Level level, AABB box) {
        return colorsIn(level, box).size();
    }

    /** Colours of the live markers in {@code level} whose block overlaps {@code box}. */
    public static List<Integer> colorsIn(Level level, AABB box) {
        List<Integer> colors = new ArrayList<>();
        for (Marker marker : LIVE.values()) {
            if (marker.level() == level && box.intersects(new AABB(marker.pos()))) colors.add(marker.rgb());
        }
        return colors;
    }

    /** A tagged marker loaded from disk that no live entry claims is refused. */
    public static void onEntityJoin(EntityJoinLevelEvent event) {
        if (!event.loadedFromDisk() || event.getLevel().isClientSide()
                || !event.getEntity().getTags().contains(MARKER_TAG)) {
            return;
        }
        if (!LIVE.containsKey(event.getEntity().getUUID())) event.setCanceled(true);
        else if (event.getEntity() instanceof Display.BlockDisplay reloaded) {
            LIVE.computeIfPresent(reloaded.getUUID(), (key, m) -> new Marker(m.level(), m.pos(), m.rgb(), reloaded));
        }
    }

    public static void onServerStopping(ServerStoppingEvent event) {
        for (Marker marker : LIVE.values()) marker.display().discard();
        LIVE.clear();
    }
}
