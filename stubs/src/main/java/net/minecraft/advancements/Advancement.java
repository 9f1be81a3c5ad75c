// Stand-in for Minecraft's Advancement: its display and the names of its criteria (all of them complete it).
package net.minecraft.advancements;

import java.util.Optional;
import java.util.Set;

import net.minecraft.network.chat.Component;

public record Advancement(Optional<DisplayInfo> display, Set<String> criteria) {
    // The title in square brackets, in the frame's colour; an advancement without display shows its id.
    public static Component name(AdvancementHolder advancement) {
        return advancement.value().display()
                .<Component>map(d -> Component.translatable("chat.square_brackets", d.getTitle()).withStyle(d.getType().getChatColor()))
                .orElseGet(() -> Component.literal(advancement.id().toString()));
    }
}
