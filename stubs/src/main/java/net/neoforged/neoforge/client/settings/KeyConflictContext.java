// Stand-in for NeoForge's KeyConflictContext: the standard contexts.
package net.neoforged.neoforge.client.settings;

import net.minecraft.client.Minecraft;

/**
 * Unlike NeoForge's enum, these contexts have no conflicts check.
 */
public enum KeyConflictContext implements IKeyConflictContext {
    UNIVERSAL, GUI, IN_GAME;

    @Override
    public boolean isActive() {
        return switch (this) {
            case UNIVERSAL -> true;
            case GUI -> Minecraft.getInstance().screen != null;
            case IN_GAME -> Minecraft.getInstance().screen == null;
        };
    }
}
