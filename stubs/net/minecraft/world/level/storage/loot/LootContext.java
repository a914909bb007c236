// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.world.level.storage.loot;

import java.util.HashMap;
import java.util.Map;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.world.level.storage.loot.parameters.LootContextParam;

/** What a loot roll knows: the level and the parameters given (block state, origin...). */
public class LootContext {
    private final ServerLevel level;
    private final Map<LootContextParam<?>, Object> params;

    private LootContext(ServerLevel level, Map<LootContextParam<?>, Object> params) {
        this.level = level;
        this.params = Map.copyOf(params);
    }

    /** getParamOrNull. */
    @SuppressWarnings("unchecked")
    public <T> T m_78953_(LootContextParam<T> param) { return (T) params.get(param); }

    /** getLevel. */
    public ServerLevel m_78952_() { return level; }

    public static class Builder {
        private final ServerLevel level;
        private final Map<LootContextParam<?>, Object> params = new HashMap<>();

        public Builder(ServerLevel level) { this.level = level; }

        public <T> Builder withParameter(LootContextParam<T> param, T value) {
            if (value == null) throw new IllegalArgumentException("Missing value for " + param);
            params.put(param, value);
            return this;
        }

        public LootContext create() { return new LootContext(level, params); }
    }
}
