// Stand-in for Minecraft's EditBox: a one-line text value that takes typed characters at its end.
package net.minecraft.client.gui.components;

import java.util.function.Consumer;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.network.chat.Component;
import org.lwjgl.glfw.GLFW;

public class EditBox extends AbstractWidget {
    private final Font font;
    private String value = "";
    private int maxLength = 32;
    private Consumer<String> responder;
    private Component hint;

    public EditBox(Font font, int x, int y, int width, int height, Component message) {
        super(x, y, width, height, message);
        this.font = font;
    }

    public String getValue() {
        return value;
    }

    public void setValue(String text) {
        value = text.length() > maxLength ? text.substring(0, maxLength) : text;
        if (responder != null) responder.accept(value);
    }

    public void setMaxLength(int maxLength) {
        this.maxLength = maxLength;
        if (value.length() > maxLength) setValue(value);
    }

    public void setResponder(Consumer<String> responder) {
        this.responder = responder;
    }

    public void setHint(Component hint) {
        this.hint = hint;
    }

    /**
     * Does nothing here; Minecraft's EditBox draws its text in this color.
     */
    public void setTextColor(int color) {
    }

    public void setVisible(boolean visible) {
        this.visible = visible;
    }

    @Override
    protected void renderWidget(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        int tx = getX() + 4;
        int ty = getY() + (height - 8) / 2;
        if (!value.isEmpty()) {
            graphics.drawString(font, value, tx, ty, -1);
        } else if (hint != null && !isFocused()) {
            graphics.drawString(font, hint, tx, ty, -1);
        }
    }

    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        boolean inside = isMouseOver(mouseX, mouseY);
        if (visible) setFocused(inside);
        return inside;
    }

    /**
     * Only Backspace works here, always at the end; Minecraft's EditBox also moves a cursor,
     * deletes forward and handles selection and clipboard keys.
     */
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (!visible || !isFocused() || keyCode != GLFW.GLFW_KEY_BACKSPACE) return false;
        if (!value.isEmpty()) setValue(value.substring(0, value.length() - 1));
        return true;
    }

    public boolean charTyped(char codePoint, int modifiers) {
        if (!visible || !isFocused()) return false;
        if (codePoint >= ' ' && codePoint != 127 && value.length() < maxLength) setValue(value + codePoint);
        return true;
    }
}
