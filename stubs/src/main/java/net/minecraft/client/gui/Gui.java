// Stand-in for Minecraft's Gui: the HUD's side heights and the action-bar message.
package net.minecraft.client.gui;

import net.minecraft.network.chat.Component;

public class Gui {
    public int leftHeight = 39;

    public void setOverlayMessage(Component message, boolean animateColor) {
        System.out.println("[actionbar] " + message.getString());
    }
}
