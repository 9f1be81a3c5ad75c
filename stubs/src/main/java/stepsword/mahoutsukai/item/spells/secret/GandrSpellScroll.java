// Stand-in for Mahou Tsukai's GandrSpellScroll: a scroll priced by its scaling getter.
package stepsword.mahoutsukai.item.spells.secret;

import net.minecraft.world.item.Item;

import stepsword.mahoutsukai.dataattachments.mahou.IMahou;
import stepsword.mahoutsukai.item.spells.SpellScroll;

public class GandrSpellScroll extends SpellScroll {
    public GandrSpellScroll(Item.Properties properties, int initialManaCost) {
        super(properties, initialManaCost);
    }

    public int getManaCostScaling(IMahou mahou) {
        return getInitialManaCost();
    }
}
