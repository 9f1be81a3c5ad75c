// Stand-in for Ars Nouveau's ManaCap: one entity's mana and max mana.
package com.hollingsworth.arsnouveau.common.capability;

import net.minecraft.server.level.ServerPlayer;

public class ManaCap {
    private double mana;
    private int maxMana;

    public double getCurrentMana() {
        return mana;
    }

    public int getMaxMana() {
        return maxMana;
    }

    public void setMaxMana(int maxMana) {
        this.maxMana = maxMana;
    }

    public double setMana(double mana) {
        this.mana = Math.max(0, Math.min(mana, maxMana));
        return this.mana;
    }

    public double removeMana(double amount) {
        return setMana(mana - amount);
    }

    // No Ars Nouveau client runs here to receive it.
    public void syncToClient(ServerPlayer player) {
    }
}
