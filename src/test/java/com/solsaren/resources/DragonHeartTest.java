package com.solsaren.resources;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.registry.ModRegistries;

import java.util.List;

import net.minecraft.world.entity.boss.enderdragon.EnderDragon;
import net.minecraft.world.entity.item.ItemEntity;
import net.minecraft.world.phys.AABB;

import org.junit.jupiter.api.Test;

/** A slain ender dragon (a dragon_heart_bearers member) leaves a Primordial Dragon Heart. */
class DragonHeartTest {
    private static final Play PLAY = new Play();

    @Test
    void killedDragonLeavesAHeart() {
        PLAY.run("spawn minecraft:ender_dragon 5 70 5");
        var level = PLAY.host.player.serverLevel();
        AABB around = new AABB(-10, 50, -10, 20, 90, 20);
        EnderDragon dragon = level.getEntitiesOfClass(EnderDragon.class, around, e -> true).get(0);
        dragon.hurt(PLAY.host.player.damageSources().generic(), 100_000f);
        PLAY.run("tick 25");

        // Outside the End there is no egg, so the heart is a guarded item where the dragon died.
        List<ItemEntity> hearts = level.getEntitiesOfClass(ItemEntity.class, around,
                item -> item.getItem().is(ModRegistries.PRIMORDIAL_DRAGON_HEART.get()));
        assertEquals(1, hearts.size());
        assertTrue(hearts.get(0).isInvulnerable());
    }

    private static int vertices() {
        return Integer.parseInt(PLAY.run("render").replace("vertices: ", ""));
    }

    @Test
    void aFloatingHeartIsDrawnUntilItIsTaken() {
        int before = vertices();
        PLAY.run("spawn mana_awakened:floating_dragon_heart 0.5 65 2.5", "tick 1");
        assertTrue(vertices() > before);
        // Walking into it pays it out and removes it.
        PLAY.run("tp 0.5 64 2.5", "tick 1");
        assertEquals(before, vertices());
    }
}
