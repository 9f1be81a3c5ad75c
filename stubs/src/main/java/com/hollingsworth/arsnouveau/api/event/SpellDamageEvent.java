// Stand-in for Ars Nouveau's SpellDamageEvent: the damage a spell is about to deal.
package com.hollingsworth.arsnouveau.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.Event;

public class SpellDamageEvent extends Event {
    public LivingEntity caster;
    public float damage;

    public SpellDamageEvent(LivingEntity caster, float damage) {
        this.caster = caster;
        this.damage = damage;
    }

    public static class Pre extends SpellDamageEvent {
        public Pre(LivingEntity caster, float damage) {
            super(caster, damage);
        }
    }
}
