// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.entity.ai.attributes;

/** A named number a living entity has, with a default and a range its value is kept in. */
public class Attribute {
    private final String descriptionId;
    private final double defaultValue;
    private final double min;
    private final double max;

    public Attribute(String descriptionId, double defaultValue, double min, double max) {
        this.descriptionId = descriptionId;
        this.defaultValue = defaultValue;
        this.min = min;
        this.max = max;
    }

    public double m_22082_() { return defaultValue; }
    public double m_6740_(double value) { return Double.isNaN(value) ? min : Math.max(min, Math.min(max, value)); }

    @Override public String toString() { return descriptionId; }
}
