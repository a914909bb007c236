// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.network;

import java.util.concurrent.CompletableFuture;

import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;

public class NetworkEvent {
    private NetworkEvent() {}

    /** What a message handler gets: the receiving side, the sending player (server side only). */
    public static class Context {
        private final LogicalSide side;
        private final ServerPlayer sender;
        private boolean packetHandled;

        public Context(LogicalSide side, ServerPlayer sender) {
            this.side = side;
            this.sender = sender;
        }

        /** Queues the work on the receiving side; it runs at that side's next tick. */
        public CompletableFuture<Void> enqueueWork(Runnable work) {
            CompletableFuture<Void> done = new CompletableFuture<>();
            side.execute(() -> {
                try {
                    work.run();
                    done.complete(null);
                } catch (RuntimeException | Error e) {
                    done.completeExceptionally(e);
                    throw e;
                }
            });
            return done;
        }

        public void setPacketHandled(boolean handled) {
            packetHandled = handled;
        }

        public boolean getPacketHandled() {
            return packetHandled;
        }

        public ServerPlayer getSender() {
            return sender;
        }
    }
}
