// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.brigadier.exceptions;

import com.mojang.brigadier.Message;

/** Bad command input: a message, and where in the input it went wrong when known. */
public class CommandSyntaxException extends Exception {
    private final Message message;
    private final String input;
    private final int cursor;

    public CommandSyntaxException(Message message) {
        this(message, null, -1);
    }

    public CommandSyntaxException(Message message, String input, int cursor) {
        super(message.getString(), null, false, false);
        this.message = message;
        this.input = input;
        this.cursor = cursor;
    }

    public Message getRawMessage() {
        return message;
    }

    public String getInput() {
        return input;
    }

    public int getCursor() {
        return cursor;
    }

    @Override
    public String getMessage() {
        if (input == null || cursor < 0) return message.getString();
        int at = Math.min(cursor, input.length());
        // Adds text after <--[HERE] and no leading ...; Brigadier ends at the mark.
        return message.getString() + " at position " + at + ": " + input.substring(Math.max(0, at - 10), at) + "<--[HERE]"
                + input.substring(at, Math.min(input.length(), at + 10));
    }
}
