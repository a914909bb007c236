// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.network;

import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.function.Predicate;
import java.util.function.Supplier;

import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.network.simple.SimpleChannel;

/** The channels by id, and which player the in-process client plays. */
public class NetworkRegistry {
    private static final Map<String, SimpleChannel> CHANNELS = new LinkedHashMap<>();
    private static volatile UUID localPlayer;

    private NetworkRegistry() {}

    public static synchronized SimpleChannel newSimpleChannel(ResourceLocation name, Supplier<String> networkProtocolVersion,
            Predicate<String> clientAcceptedVersions, Predicate<String> serverAcceptedVersions) {
        String id = id(name);
        if (CHANNELS.containsKey(id)) throw new IllegalArgumentException("Network channel " + id + " already registered");
        SimpleChannel channel = new SimpleChannel(name, networkProtocolVersion, clientAcceptedVersions, serverAcceptedVersions);
        CHANNELS.put(id, channel);
        return channel;
    }

    static String id(ResourceLocation name) {
        return name.m_135827_() + ":" + name.m_135815_();
    }

    /** Ids ("namespace:path") of every channel, in creation order. */
    public static synchronized List<String> channelIds() {
        return new ArrayList<>(CHANNELS.keySet());
    }

    /** The in-process client connects as this player (its channel versions checked); packets to other players are encoded and dropped. */
    public static synchronized void setLocalPlayer(UUID player) {
        for (SimpleChannel channel : CHANNELS.values()) channel.checkVersions();
        localPlayer = player;
    }

    public static UUID localPlayer() {
        return localPlayer;
    }
}
