// Stand-in for NeoForge's ConfigurationScreen: a plain screen that goes back to its parent on close.
package net.neoforged.neoforge.client.gui;

import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.neoforged.fml.ModContainer;

public class ConfigurationScreen extends Screen {
    private final Screen parent;

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable("neoforge.configuration.uitext.title"));
        this.parent = parent;
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
