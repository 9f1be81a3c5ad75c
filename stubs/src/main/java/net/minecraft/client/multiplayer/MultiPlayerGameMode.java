// Stand-in for Minecraft's MultiPlayerGameMode: the local player's game mode.
package net.minecraft.client.multiplayer;

import net.minecraft.client.Minecraft;
import net.minecraft.client.player.LocalPlayer;

public class MultiPlayerGameMode {
    public boolean canHurtPlayer() {
        LocalPlayer player = Minecraft.getInstance().player;
        return player != null && !player.isCreative() && !player.isSpectator();
    }
}
