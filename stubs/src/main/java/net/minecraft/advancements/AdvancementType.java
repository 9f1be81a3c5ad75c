// Stand-in for Minecraft's AdvancementType: the frame, which picks the chat announcement and its colour.
package net.minecraft.advancements;

import net.minecraft.ChatFormatting;
import net.minecraft.network.chat.Component;
import net.minecraft.network.chat.MutableComponent;
import net.minecraft.server.level.ServerPlayer;

/**
 * Vanilla also gives each frame a display name and a codec; neither exists here.
 */
public enum AdvancementType {
    TASK("task", ChatFormatting.GREEN),
    CHALLENGE("challenge", ChatFormatting.DARK_PURPLE),
    GOAL("goal", ChatFormatting.GREEN);

    private final String name;
    private final ChatFormatting chatColor;

    AdvancementType(String name, ChatFormatting chatColor) {
        this.name = name;
        this.chatColor = chatColor;
    }

    public ChatFormatting getChatColor() { return chatColor; }

    public MutableComponent createAnnouncement(AdvancementHolder advancement, ServerPlayer player) {
        return Component.translatable("chat.type.advancement." + name, player.getDisplayName(), Advancement.name(advancement));
    }
}
