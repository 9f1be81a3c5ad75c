// Stand-in for Minecraft's GuiGraphics: accepts every draw call and records the text drawn with x,y.
package net.minecraft.client.gui;

import com.mojang.blaze3d.vertex.PoseStack;
import java.util.ArrayList;
import java.util.List;
import net.minecraft.network.chat.Component;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.util.FormattedCharSequence;
import net.minecraft.world.item.ItemStack;
import org.joml.Vector3f;

public class GuiGraphics {
    private final int width;
    private final int height;
    private final PoseStack pose = new PoseStack();
    private final List<String> lines = new ArrayList<>();

    public GuiGraphics(int width, int height) {
        this.width = width;
        this.height = height;
    }

    // Stand-in only: the text drawn so far, one "x,y: text" per call.
    public List<String> lines() {
        return lines;
    }

    private int text(Font font, String text, int x, int y, boolean shadow) {
        Vector3f at = pose.last().pose().transformPosition(x, y, 0, new Vector3f());
        lines.add(Math.round(at.x) + "," + Math.round(at.y) + ": " + text);
        return x + font.width(text) + (shadow ? 1 : 0);
    }

    public PoseStack pose() {
        return pose;
    }

    public int guiWidth() {
        return width;
    }

    public int guiHeight() {
        return height;
    }

    public void flush() {
    }

    /**
     * Scissoring, like the fill, blit and item calls below, does nothing here; Minecraft's
     * GuiGraphics clips and draws.
     */
    public void enableScissor(int minX, int minY, int maxX, int maxY) {
    }

    public void disableScissor() {
    }

    public void fill(int minX, int minY, int maxX, int maxY, int color) {
    }

    public void fillGradient(int minX, int minY, int maxX, int maxY, int colorFrom, int colorTo) {
    }

    public void blit(ResourceLocation texture, int x, int y, float u, float v, int width, int height,
            int textureWidth, int textureHeight) {
    }

    public void renderItem(ItemStack stack, int x, int y) {
    }

    /**
     * The color argument is ignored in every drawString here; Minecraft's GuiGraphics draws the
     * text in that color.
     */
    public int drawString(Font font, String text, int x, int y, int color) {
        return text(font, text, x, y, true);
    }

    public int drawString(Font font, String text, int x, int y, int color, boolean shadow) {
        return text(font, text, x, y, shadow);
    }

    public int drawString(Font font, Component text, int x, int y, int color) {
        return text(font, text.getString(), x, y, true);
    }

    public int drawString(Font font, Component text, int x, int y, int color, boolean shadow) {
        return text(font, text.getString(), x, y, shadow);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color) {
        return text(font, text.text(), x, y, true);
    }

    public int drawString(Font font, FormattedCharSequence text, int x, int y, int color, boolean shadow) {
        return text(font, text.text(), x, y, shadow);
    }

    public void drawCenteredString(Font font, String text, int x, int y, int color) {
        text(font, text, x - font.width(text) / 2, y, true);
    }

    public void drawCenteredString(Font font, Component text, int x, int y, int color) {
        drawCenteredString(font, text.getString(), x, y, color);
    }

    /**
     * Lines go at fixed offsets from the mouse, with no background box and no shift to stay on
     * screen, unlike Minecraft's tooltip.
     */
    public void renderComponentTooltip(Font font, List<Component> tooltip, int mouseX, int mouseY) {
        for (int i = 0; i < tooltip.size(); i++) {
            text(font, tooltip.get(i).getString(), mouseX + 12, mouseY - 12 + i * 10, true);
        }
    }
}
