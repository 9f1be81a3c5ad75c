// Stand-in for NeoForge's RegisterGuiLayersEvent: places mod HUD layers among the vanilla ones.
package net.neoforged.neoforge.client.event;

import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.bus.api.Event;
import net.neoforged.fml.event.IModBusEvent;
import net.neoforged.neoforge.client.gui.GuiLayerManager;

/**
 * NeoForge also offers registerAboveAll and registerBelowAll, absent here.
 */
public class RegisterGuiLayersEvent extends Event implements IModBusEvent {
    public void registerAbove(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        GuiLayerManager.add(other, 1, id, layer);
    }

    public void registerBelow(ResourceLocation other, ResourceLocation id, LayeredDraw.Layer layer) {
        GuiLayerManager.add(other, 0, id, layer);
    }
}
