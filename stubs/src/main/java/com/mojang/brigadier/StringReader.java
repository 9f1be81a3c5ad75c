// Stand-in for Brigadier's StringReader: a cursor over the command text.
package com.mojang.brigadier;

import com.mojang.brigadier.exceptions.CommandSyntaxException;

public class StringReader {
    private final String string;
    private int cursor;

    public StringReader(String string) {
        this.string = string;
    }

    public String getString() {
        return string;
    }

    public int getCursor() {
        return cursor;
    }

    public void setCursor(int cursor) {
        this.cursor = cursor;
    }

    public boolean canRead() {
        return cursor < string.length();
    }

    public char peek() {
        return string.charAt(cursor);
    }

    public void skip() {
        cursor++;
    }

    public String getRemaining() {
        return string.substring(cursor);
    }

    public CommandSyntaxException error(String message) {
        return new CommandSyntaxException(message, string, cursor);
    }

    // Reads up to the next space.
    public String readUnquotedString() {
        // Unlike Brigadier, which stops at any character other than letters, digits and _ - . +,
        // this reads every non-space character.
        int start = cursor;
        while (canRead() && peek() != ' ') cursor++;
        return string.substring(start, cursor);
    }

    public String readString() throws CommandSyntaxException {
        if (!canRead() || peek() != '"' && peek() != '\'') return readUnquotedString();
        char quote = peek();
        StringBuilder sb = new StringBuilder();
        skip();
        while (canRead()) {
            char c = string.charAt(cursor++);
            // Any escaped character is kept here; Brigadier accepts only a backslash or the
            // opening quote after one and throws otherwise.
            if (c == '\\' && canRead()) {
                sb.append(string.charAt(cursor++));
            } else if (c == quote) {
                return sb.toString();
            } else {
                sb.append(c);
            }
        }
        throw error("Unclosed quoted string");
    }

    public int readInt() throws CommandSyntaxException {
        int start = cursor;
        String text = readUnquotedString();
        try {
            return Integer.parseInt(text);
        } catch (NumberFormatException e) {
            cursor = start;
            throw error(text.isEmpty() ? "Expected integer" : "Invalid integer '" + text + "'");
        }
    }

    public double readDouble() throws CommandSyntaxException {
        int start = cursor;
        String text = readUnquotedString();
        try {
            double value = Double.parseDouble(text);
            if (Double.isFinite(value) && !text.matches(".*[a-zA-Z].*")) return value;
        } catch (NumberFormatException ignored) {
        }
        cursor = start;
        throw error(text.isEmpty() ? "Expected double" : "Invalid double '" + text + "'");
    }
}
