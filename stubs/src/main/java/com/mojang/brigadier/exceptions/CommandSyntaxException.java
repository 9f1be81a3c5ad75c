// Stand-in for Brigadier's CommandSyntaxException: a parse or command error with a readable message.
package com.mojang.brigadier.exceptions;

public class CommandSyntaxException extends Exception {
    private final String input;
    private final int cursor;

    public CommandSyntaxException(String message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(String message, String input, int cursor) {
        // No stack trace is kept here; Brigadier keeps one unless its static flag is cleared.
        super(message, null, false, false);
        this.input = input;
        this.cursor = cursor;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return super.getMessage();
        int at = Math.min(cursor, input.length());
        String before = input.substring(Math.max(0, at - 10), at);
        return super.getMessage() + " at position " + at + ": " + (at > 10 ? "..." : "") + before + "<--[HERE]";
    }
}
