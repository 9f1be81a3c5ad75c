// Stand-in for Ars Nouveau's MaxManaCalcEvent: posted by whoever computes an entity's max mana.
package com.hollingsworth.arsnouveau.api.event;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.neoforge.event.entity.living.LivingEvent;

public class MaxManaCalcEvent extends LivingEvent {
    private int max;

    public MaxManaCalcEvent(LivingEntity entity, int max) {
        super(entity);
        this.max = max;
    }

    public int getMax() {
        return max;
    }

    public void setMax(int max) {
        this.max = max;
    }
}
