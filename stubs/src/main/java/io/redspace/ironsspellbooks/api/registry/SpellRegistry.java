// Stand-in for Iron's Spells' SpellRegistry: spells by id, the empty spell for unknown ids.
package io.redspace.ironsspellbooks.api.registry;

import io.redspace.ironsspellbooks.api.spells.AbstractSpell;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class SpellRegistry {
    private static final AbstractSpell NONE = new AbstractSpell("irons_spellbooks:none", 0, 0) {
    };
    private static final Map<String, AbstractSpell> SPELLS = new ConcurrentHashMap<>();

    public static AbstractSpell getSpell(String spellId) {
        return SPELLS.getOrDefault(spellId, NONE);
    }
}
