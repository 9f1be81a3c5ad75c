// Stand-in for Iron's Spells' AttributeRegistry: its mana and spell power attributes.
package io.redspace.ironsspellbooks.api.registry;

import net.minecraft.core.Registry;
import net.minecraft.core.registries.BuiltInRegistries;
import net.minecraft.core.registries.Registries;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.world.entity.ai.attributes.Attribute;
import net.minecraft.world.entity.ai.attributes.RangedAttribute;
import net.neoforged.neoforge.registries.DeferredHolder;

public class AttributeRegistry {
    /**
     * Iron's registry holds many more attributes, such as per-school spell power; only these three
     * exist here.
     */
    public static final DeferredHolder<Attribute, Attribute> MAX_MANA = register("max_mana", 100.0);
    public static final DeferredHolder<Attribute, Attribute> MANA_REGEN = register("mana_regen", 1.0);
    public static final DeferredHolder<Attribute, Attribute> SPELL_POWER = register("spell_power", 1.0);

    // Iron's registers these through its own mod bus; here they are registered on first use.
    private static DeferredHolder<Attribute, Attribute> register(String name, double defaultValue) {
        ResourceLocation id = ResourceLocation.fromNamespaceAndPath("irons_spellbooks", name);
        // An id already registered keeps its attribute; only a holder to it is made.
        if (!BuiltInRegistries.ATTRIBUTE.containsKey(id)) {
            Registry.register(BuiltInRegistries.ATTRIBUTE, id,
                    new RangedAttribute("attribute.irons_spellbooks." + name, defaultValue, 0.0, Double.MAX_VALUE));
        }
        return DeferredHolder.create(Registries.ATTRIBUTE, id);
    }
}
