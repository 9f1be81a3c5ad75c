/*
 * Builds stacks of the mod's items and reads their tooltips as the client player sees them: the
 * dragon heart's ritual line, a passive scroll's title and Circle line, and the warden meridian's
 * line before and after its refinement is granted.
 */
package com.solsaren.client;

import static org.junit.jupiter.api.Assertions.assertTrue;

import com.solsaren.Play;
import com.solsaren.config.ManaConfig;
import com.solsaren.item.PassiveScrollItem;
import com.solsaren.passive.Passive;
import com.solsaren.registry.ModRegistries;

import java.util.stream.Collectors;

import net.minecraft.network.chat.Component;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.item.TooltipFlag;

import org.junit.jupiter.api.Test;

/** What hovering the mod's items shows: their own lines and the refinement lines added by event. */
class ItemTooltipsTest {
    private static final Play PLAY = new Play();

    /**
     * Joins each tooltip line's plain string with newlines, so contains and startsWith can be
     * checked against the whole tooltip at once.
     */
    private static String tooltip(ItemStack stack) {
        return stack.getTooltipLines(Item.TooltipContext.EMPTY, PLAY.host.mc.player, TooltipFlag.NORMAL).stream()
                .map(Component::getString).collect(Collectors.joining("\n"));
    }

    @Test
    void heartScrollAndRefinementTooltips() {
        String heart = tooltip(new ItemStack(ModRegistries.PRIMORDIAL_DRAGON_HEART.get()));
        // The seconds are read from the live server config, so this check holds whatever
        // ritualSeconds is set to.
        assertTrue(heart.contains("Meditate for " + ManaConfig.SERVER.ritualSeconds.get() + " seconds"), heart);
        assertTrue(heart.contains("Dragon Veins"), heart);

        Passive passive = Passive.VALUES[0];
        String scroll = tooltip(PassiveScrollItem.of(passive));
        assertTrue(scroll.startsWith("Scroll of " + passive.displayName().getString()), scroll);
        assertTrue(scroll.contains("Circle " + passive.circle() + " passive"), scroll);

        String meridian = tooltip(new ItemStack(ModRegistries.WARDEN_MERIDIAN.get()));
        assertTrue(meridian.contains("Requires Circle III") && !meridian.contains("Already absorbed"), meridian);
        // The command changes the server-side player, but tooltips are built for the client
        // player, so a tick runs before the tooltip is read again.
        PLAY.run("/mana set circle @s 3", "/mana refine give @s warden_meridians", "tick 1");
        assertTrue(tooltip(new ItemStack(ModRegistries.WARDEN_MERIDIAN.get())).contains("Already absorbed"));
    }
}
