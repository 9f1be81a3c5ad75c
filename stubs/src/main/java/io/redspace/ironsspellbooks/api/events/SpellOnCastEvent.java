// Stand-in for Iron's Spells' SpellOnCastEvent: posted as a cast starts; its mana cost may be replaced.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class SpellOnCastEvent extends PlayerEvent {
    private int manaCost;

    public SpellOnCastEvent(Player player, int manaCost) {
        super(player);
        this.manaCost = manaCost;
    }

    public int getManaCost() {
        return manaCost;
    }

    public void setManaCost(int manaCost) {
        this.manaCost = manaCost;
    }
}
