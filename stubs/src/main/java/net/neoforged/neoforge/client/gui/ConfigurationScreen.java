// Stand-in for NeoForge's ConfigurationScreen: lists the mod's config entries by their translated names with their values; a clicked entry takes a typed value on Enter.
package net.neoforged.neoforge.client.gui;

import java.util.ArrayList;
import java.util.Comparator;
import java.util.List;
import java.util.Locale;

import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.network.chat.Component;
import net.minecraft.util.Mth;
import net.neoforged.fml.ModContainer;
import net.neoforged.fml.config.ModConfig;
import net.neoforged.fml.event.config.ModConfigEvent;
import net.neoforged.neoforge.common.ModConfigSpec;
import net.neoforged.neoforge.common.TranslatableEnum;
import org.lwjgl.glfw.GLFW;

/**
 * A flat list of text rows takes the place of NeoForge's buttons and per-file sub-screens with
 * edit widgets.
 */
public class ConfigurationScreen extends Screen {
    private static final int TOP = 24;
    private static final int ROW = 12;
    private final ModContainer mod;
    private final Screen parent;
    // One row per config file, section and value, client configs first.
    private final List<Row> rows = new ArrayList<>();
    private int scroll;
    private Row editing;
    private String typed = "";

    private record Row(Component name, int depth, ModConfigSpec.ConfigValue<?> value, ModConfig config) {
    }

    public ConfigurationScreen(ModContainer mod, Screen parent) {
        super(Component.translatable(mod.getModId() + ".configuration.title"));
        this.mod = mod;
        this.parent = parent;
        for (ModConfig config : mod.getConfigs().stream().sorted(Comparator.comparing(ModConfig::getType)).toList()) {
            String file = config.getFileName().replaceAll("[^a-zA-Z0-9]+", ".").toLowerCase(Locale.ROOT);
            rows.add(new Row(Component.translatable(mod.getModId() + ".configuration.section." + file), 0, null, config));
            for (ModConfigSpec.Entry e : ((ModConfigSpec) config.getSpec()).entries()) {
                Component name = e.translationKey() != null ? Component.translatable(e.translationKey())
                        : Component.literal(e.path().get(e.path().size() - 1));
                rows.add(new Row(name, e.path().size(), e.value(), config));
            }
        }
    }

    private int visibleRows() {
        return (height - TOP) / ROW;
    }

    @Override
    public void render(GuiGraphics graphics, int mouseX, int mouseY, float partialTick) {
        super.render(graphics, mouseX, mouseY, partialTick);
        graphics.drawCenteredString(font, title, width / 2, 8, 0xFFFFFF);
        for (int i = scroll; i < Math.min(rows.size(), scroll + visibleRows()); i++) {
            Row row = rows.get(i);
            String text = row.name().getString();
            if (row.value() != null) {
                Object value = row.value().get();
                text += ": " + (row == editing ? typed + "_"
                        : value instanceof TranslatableEnum t ? t.getTranslatedName().getString() : value);
            }
            graphics.drawString(font, text, 10 + 10 * row.depth(), TOP + (i - scroll) * ROW,
                    row.value() == null ? 0xFFFF55 : 0xFFFFFF);
        }
    }

    @Override
    public boolean mouseClicked(double mouseX, double mouseY, int button) {
        int i = scroll + Math.floorDiv((int) mouseY - TOP, ROW);
        editing = mouseY >= TOP && i < Math.min(rows.size(), scroll + visibleRows()) ? rows.get(i) : null;
        if (editing != null && editing.value() == null) editing = null;
        typed = "";
        return editing != null;
    }

    @Override
    public boolean mouseScrolled(double mouseX, double mouseY, double scrollX, double scrollY) {
        scroll = Mth.clamp(scroll - (int) scrollY, 0, Math.max(0, rows.size() - visibleRows()));
        return true;
    }

    @Override
    public boolean charTyped(char codePoint, int modifiers) {
        if (editing == null) return false;
        typed += codePoint;
        return true;
    }

    @Override
    public boolean keyPressed(int keyCode, int scanCode, int modifiers) {
        if (editing != null && keyCode == GLFW.GLFW_KEY_BACKSPACE && !typed.isEmpty()) {
            typed = typed.substring(0, typed.length() - 1);
            return true;
        }
        if (editing != null && (keyCode == GLFW.GLFW_KEY_ENTER || keyCode == GLFW.GLFW_KEY_KP_ENTER)) {
            commit(editing.value());
            return true;
        }
        return super.keyPressed(keyCode, scanCode, modifiers);
    }

    // Sets the typed value when the spec allows it (saving the file) and has the mod reload the config.
    private <T> void commit(ModConfigSpec.ConfigValue<T> value) {
        try {
            value.set(value.parse(typed.trim()));
            mod.getEventBus().post(new ModConfigEvent.Reloading(editing.config()));
        } catch (IllegalArgumentException e) {
            System.out.println(editing.name().getString() + ": " + e.getMessage());
        }
        editing = null;
        typed = "";
    }

    @Override
    public void onClose() {
        minecraft.setScreen(parent);
    }
}
