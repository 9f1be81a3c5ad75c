// Stand-in for NeoForge's own mod class: the "neoforge" mod, registering only the attribute this mod uses.
package net.neoforged.neoforge.common;

import net.minecraft.core.registries.Registries;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.bus.api.IEventBus;
import net.neoforged.fml.common.Mod;
import net.neoforged.neoforge.registries.DeferredHolder;
import net.neoforged.neoforge.registries.DeferredRegister;

@Mod("neoforge")
public class NeoForgeMod {
    /**
     * Only this one attribute is registered here; NeoForge's own mod class registers many more
     * entries.
     */
    private static final DeferredRegister<Attribute> ATTRIBUTES = DeferredRegister.create(Registries.ATTRIBUTE, "neoforge");

    public static final DeferredHolder<Attribute, Attribute> CREATIVE_FLIGHT = ATTRIBUTES.register("creative_flight",
            () -> new RangedAttribute("neoforge.creative_flight", 0.0, 0.0, 1.0));

    public NeoForgeMod(IEventBus modBus) {
        ATTRIBUTES.register(modBus);
    }
}
