// Stand-in for Minecraft's KeyMapping: a named binding with a click counter and a held flag.
package net.minecraft.client;

import com.mojang.blaze3d.platform.InputConstants;
import java.util.LinkedHashMap;
import java.util.Map;
import net.minecraft.network.chat.Component;
import net.neoforged.neoforge.client.settings.IKeyConflictContext;
import net.neoforged.neoforge.client.settings.KeyConflictContext;

public class KeyMapping {
    // Stand-in only: every mapping by name, for the host's key input.
    public static final Map<String, KeyMapping> ALL = new LinkedHashMap<>();

    private final IKeyConflictContext context;
    private final InputConstants.Key key;
    private int clickCount;
    private boolean down;

    public KeyMapping(String name, IKeyConflictContext context, InputConstants.Type type, int keyCode, String category) {
        this.context = context;
        this.key = type.getOrCreate(keyCode);
        ALL.put(name, this);
    }

    public KeyMapping(String name, int keyCode, String category) {
        this(name, KeyConflictContext.UNIVERSAL, InputConstants.Type.KEYSYM, keyCode, category);
    }

    public boolean consumeClick() {
        if (clickCount == 0) return false;
        clickCount--;
        return true;
    }

    public boolean isDown() {
        return down && context.isActive();
    }

    public boolean matches(int keyCode, int scanCode) {
        return key.getValue() == keyCode;
    }

    public Component getTranslatedKeyMessage() {
        int code = key.getValue();
        return Component.literal(code > 32 && code < 127 ? String.valueOf((char) code) : "#" + code);
    }

    public static void click(InputConstants.Key pressed) {
        for (KeyMapping mapping : ALL.values()) {
            if (mapping.key.getType() == pressed.getType() && mapping.key.getValue() == pressed.getValue()) {
                mapping.clickCount++;
            }
        }
    }

    // Stand-in only: one press of this mapping's key, counted as the real key handler counts it.
    public void click() {
        clickCount++;
    }

    // Stand-in only: holds or releases the key; a new hold counts one press.
    public void setDown(boolean down) {
        if (down && !this.down) clickCount++;
        this.down = down;
    }
}
