// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): the single-player session the example and the tests share, not the game's code.
package net.minecraft.client.main;

import java.nio.charset.StandardCharsets;
import java.nio.file.Path;
import java.util.Arrays;
import java.util.UUID;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;

/** The integrated server and the headless client in one process, with the mod loaded and one player in. */
public final class SinglePlayer {
    public final MinecraftServer server;
    public final ServerPlayer player;
    public final Minecraft client;

    private SinglePlayer(Path gameDir) {
        if (!MixinAgent.booted()) throw new IllegalStateException("The mixins are not applied: start java with -javaagent:<agent jar>=theworldisalive.mixins.json");
        FMLPaths.setGameDir(gameDir);
        ModLoader.load(Dist.CLIENT);
        client = Minecraft.m_91087_();
        client.start();
        server = new MinecraftServer(gameDir.resolve("saves").resolve("world"));
        server.start();
        // The client connects before the login event is posted, so what the server sends at login reaches it.
        NetworkRegistry.setLocalPlayer(UUID.nameUUIDFromBytes("OfflinePlayer:Dev".getBytes(StandardCharsets.UTF_8)));
        player = server.login("Dev");
        ClientLevel level = new ClientLevel(player.m_9236_().m_46472_(), 0L);
        level.mirror(player.m_9236_());
        client.m_91152_(null);
        client.setLevel(level);
        client.setPlayer(new LocalPlayer(level, player.m_20183_(), player.m_146908_(),
                new GameProfile(player.m_20148_(), player.m_6302_())));
    }

    public static SinglePlayer open(Path gameDir) {
        return new SinglePlayer(gameDir.toAbsolutePath());
    }

    public ServerLevel level() {
        return player.m_284548_();
    }

    /** A line typed into the chat box: `/command args` runs as the player at permission level 2, other text is chat. */
    public int type(String line) {
        if (line.startsWith("/")) {
            return server.m_129892_().m_230957_(new CommandSourceStack(player, player.m_20182_(), level(), 2,
                    player.m_6302_(), server), line.substring(1));
        }
        MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, line));
        return 1;
    }

    /**
     * One game tick of the server, then one of the client and a frame. The two players are kept in step
     * as the game's packets keep them: the client's own moves reach the server (unless the server moved
     * the player since, as a teleport does), and the server's moves reach the client.
     */
    public void tick() {
        LocalPlayer self = client.f_91074_;
        if (self != null && !Arrays.equals(place(self), synced) && Arrays.equals(place(player), synced)) put(player, place(self));
        server.tick();
        if (self != null) put(self, synced = place(player));
        client.tick();
        client.render(0.0F);
    }

    // Where the two players last agreed: x, y, z, yRot, xRot.
    private double[] synced;

    private static double[] place(Entity entity) {
        return new double[] {entity.m_20185_(), entity.m_20186_(), entity.m_20189_(), entity.m_146908_(), entity.m_146909_()};
    }

    private static void put(Entity entity, double[] at) {
        entity.m_7678_(at[0], at[1], at[2], (float) at[3], (float) at[4]);
    }

    public void tick(int ticks) {
        for (int i = 0; i < ticks; i++) tick();
    }

    /** Logs out, saves the world and stops the server. */
    public void close() {
        client.disconnect();
        server.stop();
    }
}
