// Stand-in for Iron's Spells' AbstractSpell: a spell's id and mana cost per level.
package io.redspace.ironsspellbooks.api.spells;

public abstract class AbstractSpell {
    private final int baseManaCost;
    private final int manaCostPerLevel;

    protected AbstractSpell(String spellId, int baseManaCost, int manaCostPerLevel) {
        this.baseManaCost = baseManaCost;
        this.manaCostPerLevel = manaCostPerLevel;
    }

    public int getManaCost(int level) {
        return baseManaCost + manaCostPerLevel * (level - 1);
    }
}
