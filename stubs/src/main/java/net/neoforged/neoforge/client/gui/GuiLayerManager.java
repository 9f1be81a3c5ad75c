// Stand-in for NeoForge's GuiLayerManager: the ordered HUD layers, drawn with RenderGuiLayerEvent around each.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.List;
import net.minecraft.client.DeltaTracker;
import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.LayeredDraw;
import net.minecraft.resources.ResourceLocation;
import net.neoforged.neoforge.client.event.RenderGuiLayerEvent;
import net.neoforged.neoforge.common.NeoForge;

public class GuiLayerManager {
    private record Named(ResourceLocation id, LayeredDraw.Layer layer) {
    }

    // Vanilla layers draw nothing in the stand-in but the hearts and the effects (as text); they stay so that
    // events and ordering apply to them.
    private static final List<Named> LAYERS = new ArrayList<>(List.of(
            new Named(VanillaGuiLayers.PLAYER_HEALTH, (g, d) -> Minecraft.getInstance().gui.renderHealthLevel(g)),
            new Named(VanillaGuiLayers.ARMOR_LEVEL, (g, d) -> { }),
            new Named(VanillaGuiLayers.EFFECTS, (g, d) -> Minecraft.getInstance().gui.renderEffects(g, d)),
            new Named(VanillaGuiLayers.DEBUG_OVERLAY, (g, d) -> { }),
            new Named(VanillaGuiLayers.CHAT, (g, d) -> { })));

    public static void add(ResourceLocation other, int offset, ResourceLocation id, LayeredDraw.Layer layer) {
        int at = LAYERS.size();
        for (int i = 0; i < LAYERS.size(); i++) {
            if (LAYERS.get(i).id().equals(other)) at = i + offset;
        }
        LAYERS.add(at, new Named(id, layer));
    }

    public static void render(GuiGraphics graphics, DeltaTracker deltaTracker) {
        for (Named named : LAYERS) {
            if (NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Pre(named.id())).isCanceled()) continue;
            named.layer().render(graphics, deltaTracker);
            NeoForge.EVENT_BUS.post(new RenderGuiLayerEvent.Post(named.id()));
        }
    }
}
