// Stand-in for Minecraft's AdvancementHolder: only the id this mod needs.
package net.minecraft.advancements;

import net.minecraft.resources.ResourceLocation;

public record AdvancementHolder(ResourceLocation id) {
}
