// Stand-in for Ars Nouveau's CapabilityRegistry: each living entity's ManaCap.
package com.hollingsworth.arsnouveau.setup.registry;

import com.hollingsworth.arsnouveau.common.capability.ManaCap;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;

public class CapabilityRegistry {
    private static final Map<LivingEntity, ManaCap> MANA = new WeakHashMap<>();

    public static ManaCap getMana(LivingEntity entity) {
        synchronized (MANA) {
            return entity == null ? null : MANA.computeIfAbsent(entity, e -> new ManaCap());
        }
    }
}
