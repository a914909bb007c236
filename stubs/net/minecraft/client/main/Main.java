// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): the example that plays the host's part, not the game's launcher.
package net.minecraft.client.main;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.nio.charset.StandardCharsets;
import java.nio.file.Path;

/**
 * Single-player in one process: standard input is the player's chat box. `/command args` runs a
 * command as the player (permission level 2), other text is a chat message; `/stop` or the end of
 * input saves the world and ends. Log lines go to standard output.
 */
public final class Main {
    private static volatile boolean quit;

    public static void main(String[] args) throws Exception {
        System.setProperty("org.slf4j.simpleLogger.logFile", "System.out");
        SinglePlayer game = SinglePlayer.open(Path.of(args.length > 0 ? args[0] : "run"));
        System.out.println("World ready. Type /commands or chat; /stop ends.");

        Thread loop = new Thread(() -> {
            long next = System.nanoTime();
            while (!quit) {
                game.tick();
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
            if (typed.equals("/stop")) break;
            if (!typed.isEmpty()) game.server.execute(() -> game.type(typed));
        }
        game.server.execute(() -> quit = true);
        loop.join();
        game.close();
        System.out.println("World saved.");
    }
}
