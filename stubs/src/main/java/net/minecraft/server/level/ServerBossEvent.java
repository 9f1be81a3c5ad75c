// Stand-in for Minecraft's ServerBossEvent: only what this mod calls; prints a line when shown or changed.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import net.minecraft.network.chat.Component;
import net.minecraft.world.BossEvent;

public class ServerBossEvent extends BossEvent {
    private final List<ServerPlayer> players = new ArrayList<>();

    public ServerBossEvent(Component name, BossBarColor color, BossBarOverlay overlay) {
        super(name, color, overlay);
    }

    @Override
    public void setName(Component name) {
        super.setName(name);
        show();
    }

    @Override
    public void setProgress(float progress) {
        if (progress != this.progress) {
            super.setProgress(progress);
            show();
        }
    }

    public void addPlayer(ServerPlayer player) {
        if (!players.contains(player)) {
            players.add(player);
            print();
        }
    }

    public void removeAllPlayers() {
        players.clear();
    }

    private void show() {
        if (!players.isEmpty()) {
            print();
        }
    }

    /**
     * Prints instead of sending boss bar packets; a progress of 0.375 shows as 38%.
     */
    private void print() {
        System.out.println("[bossbar] " + name.getString() + " ("
                + String.format(Locale.ROOT, "%.0f", progress * 100.0F) + "%)");
    }
}
