// Stand-in for Minecraft's EntitySelector: @s, @p, @a or a player name, resolved against the player list.
package net.minecraft.commands.arguments.selector;

import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.level.ServerPlayer;

public class EntitySelector {
    private final String text;

    public EntitySelector(String text) {
        this.text = text;
    }

    /**
     * Selectors work at any permission level here; Minecraft requires level 2 to use them.
     */
    public List<ServerPlayer> findPlayers(CommandSourceStack source) {
        List<ServerPlayer> all = source.getServer().getPlayerList().getPlayers();
        switch (text) {
            case "@s":
                return source.getPlayer() == null ? List.of() : List.of(source.getPlayer());
            case "@p":
                // Nearest player: the executing player itself, else the first one joined.
                if (source.getPlayer() != null) return List.of(source.getPlayer());
                return all.isEmpty() ? List.of() : List.of(all.get(0));
            case "@a":
                return List.copyOf(all);
            default:
                ServerPlayer player = source.getServer().getPlayerList().getPlayerByName(text);
                return player == null ? List.of() : List.of(player);
        }
    }

    public ServerPlayer findSinglePlayer(CommandSourceStack source) throws CommandSyntaxException {
        List<ServerPlayer> players = findPlayers(source);
        if (players.size() != 1) throw new CommandSyntaxException("No player was found");
        return players.get(0);
    }
}
