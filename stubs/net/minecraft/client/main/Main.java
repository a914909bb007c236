// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): the example that plays the host's part, not the game's launcher.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

import com.mojang.authlib.GameProfile;

import net.minecraft.client.Minecraft;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.commands.CommandSourceStack;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraftforge.fml.loading.FMLPaths;
import net.minecraftforge.network.NetworkRegistry;

/**
 * Single-player in one process: the integrated server and a headless client, the mod loaded through
 * the loader, standard input as the player's chat box. `/command args` runs a command as the player
 * (permission level 2), other text is a chat message; `/stop` or the end of input saves and ends.
 */
public final class Main {
    private static volatile boolean quit;

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        Path gameDir = Path.of(args.length > 0 ? args[0] : "run").toAbsolutePath();
        FMLPaths.setGameDir(gameDir);
        ModLoader.load(Dist.CLIENT);
        MinecraftServer server = new MinecraftServer(gameDir.resolve("saves").resolve("world"));
        server.start();
        ServerPlayer player = server.login("Dev");
        NetworkRegistry.setLocalPlayer(player.m_20148_());
        Minecraft client = Minecraft.m_91087_();
        ClientLevel level = new ClientLevel(player.m_9236_().m_46472_(), 0L);
        client.setLevel(level);
        client.setPlayer(new LocalPlayer(level, player.m_20183_(), player.m_146908_(),
                new GameProfile(player.m_20148_(), "Dev")));
        System.out.println("World ready. Type /commands or chat; /stop ends.");

        Thread loop = new Thread(() -> {
            long next = System.nanoTime();
            while (!quit) {
                server.tick();
                client.tick();
                client.render(0.0F);
                next += 50_000_000L;
                long wait = next - System.nanoTime();
                if (wait > 0) {
                    try {
                        Thread.sleep(wait / 1_000_000L, (int) (wait % 1_000_000L));
                    } catch (InterruptedException e) {
                        return;
                    }
                }
            }
        }, "Server thread");
        loop.start();

        BufferedReader in = new BufferedReader(new InputStreamReader(System.in, StandardCharsets.UTF_8));
        String line;
        while ((line = in.readLine()) != null) {
            String typed = line.strip();
            if (typed.isEmpty()) continue;
            if (typed.equals("/stop")) break;
            server.execute(() -> {
                if (typed.startsWith("/")) {
                    server.m_129892_().m_230957_(new CommandSourceStack(player, player.m_20182_(),
                            player.m_284548_(), 2, player.m_6302_(), server), typed.substring(1));
                } else {
                    MinecraftForge.EVENT_BUS.post(new ServerChatEvent(player, typed));
                }
            });
        }
        server.execute(() -> quit = true);
        loop.join();
        server.stop();
        System.out.println("World saved.");
    }
}
