// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.brigadier;

public class LiteralMessage implements Message {
    private final String text;

    public LiteralMessage(String text) {
        this.text = text;
    }

    @Override
    public String getString() {
        return text;
    }

    @Override
    public String toString() {
        return text;
    }
}
