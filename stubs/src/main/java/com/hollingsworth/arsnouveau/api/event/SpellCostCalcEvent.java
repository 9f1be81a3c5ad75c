// Stand-in for Ars Nouveau's SpellCostCalcEvent: a spell's mana cost, open to change before and after the discounts.
package com.hollingsworth.arsnouveau.api.event;

import com.hollingsworth.arsnouveau.api.spell.SpellContext;

import net.neoforged.bus.api.Event;

public class SpellCostCalcEvent extends Event {
    public SpellContext context;
    public int currentCost;

    public SpellCostCalcEvent(SpellContext context, int currentCost) {
        this.context = context;
        this.currentCost = currentCost;
    }

    public static class Pre extends SpellCostCalcEvent {
        public Pre(SpellContext context, int currentCost) {
            super(context, currentCost);
        }
    }

    public static class Post extends SpellCostCalcEvent {
        public Post(SpellContext context, int currentCost) {
            super(context, currentCost);
        }
    }
}
