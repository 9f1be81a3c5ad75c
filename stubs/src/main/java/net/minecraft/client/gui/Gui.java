// Stand-in for Minecraft's Gui: the HUD's side heights, the action-bar message, and the hearts and effects drawn as text.
package net.minecraft.client.gui;

import java.util.Locale;

import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.minecraft.world.effect.MobEffectCategory;
import net.minecraft.world.effect.MobEffectInstance;

public class Gui {
    public int leftHeight = 39;

    public void setOverlayMessage(Component message, boolean animateColor) {
        System.out.println("[actionbar] " + message.getString());
    }

    // Stand-in: the heart row, where it sits, as "Health H / M" (half hearts rounded up, as the hearts show).
    public void renderHealthLevel(GuiGraphics graphics) {
        Minecraft minecraft = Minecraft.getInstance();
        LocalPlayer player = minecraft.player;
        if (player == null || minecraft.options.hideGui || !minecraft.gameMode.canHurtPlayer()) return;
        graphics.drawString(minecraft.font, "Health " + Mth.ceil(player.getHealth()) + " / " + Mth.ceil(player.getMaxHealth()),
                graphics.guiWidth() / 2 - 91, graphics.guiHeight() - leftHeight, 0xFFFFFFFF);
        leftHeight += 10;
    }

    // Stand-in: each effect icon at the top right, as the effect's name and its time left.
    public void renderEffects(GuiGraphics graphics, DeltaTracker deltaTracker) {
        Minecraft minecraft = Minecraft.getInstance();
        if (minecraft.player == null || minecraft.options.hideGui) return;
        int beneficial = 0;
        int harmful = 0;
        for (MobEffectInstance effect : minecraft.player.getActiveEffects()) {
            if (!effect.showIcon()) continue;
            boolean good = effect.getEffect().value().getCategory() == MobEffectCategory.BENEFICIAL;
            int x = graphics.guiWidth() - 25 * (good ? ++beneficial : ++harmful);
            int seconds = effect.getDuration() / 20;
            String time = effect.isInfiniteDuration() ? "**:**" : String.format(Locale.ROOT, "%d:%02d", seconds / 60, seconds % 60);
            graphics.drawString(minecraft.font, effect.getEffect().value().getDisplayName().getString() + " " + time,
                    x, good ? 1 : 27, 0xFFFFFFFF);
        }
    }
}
