// Stand-in for Iron's Spells' MagicData: one entity's mana; setMana posts ChangeManaEvent for players.
package io.redspace.ironsspellbooks.api.magic;

import io.redspace.ironsspellbooks.api.events.ChangeManaEvent;

import java.util.Map;
import java.util.WeakHashMap;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.neoforged.neoforge.common.NeoForge;

public class MagicData {
    /**
     * Mana lives in a weak map keyed by entity, so it is never saved and goes once the entity is
     * collected.
     */
    private static final Map<LivingEntity, MagicData> DATA = new WeakHashMap<>();

    private final LivingEntity owner;
    private float mana;

    private MagicData(LivingEntity owner) {
        this.owner = owner;
    }

    public static MagicData getPlayerMagicData(LivingEntity entity) {
        synchronized (DATA) {
            return entity == null ? null : DATA.computeIfAbsent(entity, MagicData::new);
        }
    }

    public float getMana() {
        return mana;
    }

    public void setMana(float mana) {
        if (owner instanceof Player player) {
            ChangeManaEvent event = NeoForge.EVENT_BUS.post(new ChangeManaEvent(player, this.mana, mana));
            mana = event.getNewMana();
        }
        this.mana = mana;
    }

    // No casting runs here.
    public boolean isCasting() {
        return false;
    }
}
