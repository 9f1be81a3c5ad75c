// Stand-in for Mahou Tsukai's SpellScroll: a scroll whose use draws its cost from the caster's Mahou mana.
package stepsword.mahoutsukai.item.spells;

import net.minecraft.world.entity.LivingEntity;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.item.Item;
import net.minecraft.world.item.ItemStack;
import net.minecraft.world.level.Level;

import stepsword.mahoutsukai.dataattachments.DataAttachments;
import stepsword.mahoutsukai.dataattachments.mahou.IMahou;

public class SpellScroll extends Item {
    private final int initialManaCost;

    public SpellScroll(Item.Properties properties, int initialManaCost) {
        super(properties);
        this.initialManaCost = initialManaCost;
    }

    public int getInitialManaCost() {
        return initialManaCost;
    }

    public void useAction(ItemStack stack, Level level, LivingEntity caster, boolean crouching) {
        if (caster instanceof Player player) {
            IMahou mahou = player.getData(DataAttachments.PLAYER_ATTACHMENTS);
            if (mahou.getStoredMana() >= initialManaCost) {
                mahou.setStoredMana(mahou.getStoredMana() - initialManaCost);
            }
        }
    }
}
