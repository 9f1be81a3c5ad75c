// Stand-in for Iron's Spells' ChangeManaEvent: posted by MagicData.setMana; the new value may be replaced.
package io.redspace.ironsspellbooks.api.events;

import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.event.entity.player.PlayerEvent;

public class ChangeManaEvent extends PlayerEvent {
    private final float oldMana;
    private float newMana;

    public ChangeManaEvent(Player player, float oldMana, float newMana) {
        super(player);
        this.oldMana = oldMana;
        this.newMana = newMana;
    }

    public float getOldMana() {
        return oldMana;
    }

    public float getNewMana() {
        return newMana;
    }

    public void setNewMana(float newMana) {
        this.newMana = newMana;
    }
}
