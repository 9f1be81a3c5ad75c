// Stand-in for Minecraft's EntityArgument: player selectors only, as this mod uses them.
package net.minecraft.commands.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.arguments.ArgumentType;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import java.util.Collection;
import java.util.List;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.arguments.selector.EntitySelector;
import net.minecraft.server.level.ServerPlayer;

public class EntityArgument implements ArgumentType<EntitySelector> {
    private final boolean single;

    private EntityArgument(boolean single) {
        this.single = single;
    }

    public static EntityArgument player() {
        return new EntityArgument(true);
    }

    public static EntityArgument players() {
        return new EntityArgument(false);
    }

    public static ServerPlayer getPlayer(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        return context.getArgument(name, EntitySelector.class).findSinglePlayer(context.getSource());
    }

    public static Collection<ServerPlayer> getPlayers(CommandContext<CommandSourceStack> context, String name)
            throws CommandSyntaxException {
        List<ServerPlayer> players = context.getArgument(name, EntitySelector.class).findPlayers(context.getSource());
        if (players.isEmpty()) throw new CommandSyntaxException("No player was found");
        return players;
    }

    @Override
    public EntitySelector parse(StringReader reader) throws CommandSyntaxException {
        int start = reader.getCursor();
        String text = reader.readUnquotedString();
        // Only @s, @p and @a are accepted; Minecraft also parses @r, @e and bracketed arguments.
        if (text.startsWith("@") && !List.of("@s", "@p", "@a").contains(text)) {
            reader.setCursor(start);
            throw reader.error("Unknown or unsupported selector '" + text + "'");
        }
        if (single && text.equals("@a")) {
            reader.setCursor(start);
            throw reader.error("Only one entity is allowed, but the provided selector allows more than one");
        }
        // Text over 16 characters fails here, so a UUID is refused, which Minecraft accepts.
        if (text.isEmpty() || text.length() > 16) {
            reader.setCursor(start);
            throw reader.error("Invalid name or UUID");
        }
        return new EntitySelector(text);
    }
}
