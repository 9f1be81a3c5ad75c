// Stand-in for NeoForge's LivingConversionEvent: Pre is cancelled to stop a mob converting.
package net.neoforged.neoforge.event.entity.living;

import net.minecraft.world.entity.LivingEntity;
import net.neoforged.bus.api.ICancellableEvent;

public abstract class LivingConversionEvent extends LivingEvent {
    protected LivingConversionEvent(LivingEntity entity) {
        super(entity);
    }

    public static class Pre extends LivingConversionEvent implements ICancellableEvent {
        public Pre(LivingEntity entity) {
            super(entity);
        }
    }
}
