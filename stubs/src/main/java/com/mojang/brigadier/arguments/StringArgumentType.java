// Stand-in for Brigadier's StringArgumentType: one word, a quotable string or the rest of the line.
package com.mojang.brigadier.arguments;

import com.mojang.brigadier.StringReader;
import com.mojang.brigadier.context.CommandContext;
import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringArgumentType implements ArgumentType<String> {
    private final int kind;

    private StringArgumentType(int kind) {
        this.kind = kind;
    }

    /**
     * This is the only factory here, so kinds 1 and 2 are never built; Brigadier also has string()
     * and greedyString().
     */
    public static StringArgumentType word() {
        return new StringArgumentType(0);
    }

    public static String getString(CommandContext<?> context, String name) {
        return context.getArgument(name, String.class);
    }

    @Override
    public String parse(StringReader reader) throws CommandSyntaxException {
        if (kind == 2) {
            String text = reader.getRemaining();
            reader.setCursor(reader.getString().length());
            return text;
        }
        return kind == 1 ? reader.readString() : reader.readUnquotedString();
    }
}
