// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.network.simple;

import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import io.netty.buffer.ByteBufUtil;
import io.netty.buffer.Unpooled;
import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.fml.LogicalSide;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.server.ServerLifecycleHooks;

/**
 * Messages by index: each send writes the index byte and the encoder's bytes, and the other side reads them back
 * with the decoder and calls the handler with a context for that side.
 */
public class SimpleChannel {
    private static final Logger LOGGER = LoggerFactory.getLogger("SimpleChannel");

    private record Handler<M>(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {}

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Handler<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Handler<?>> byType = new ConcurrentHashMap<>();

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted,
            Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public <M> void registerMessage(int index, Class<M> type, BiConsumer<M, FriendlyByteBuf> encoder,
            Function<FriendlyByteBuf, M> decoder, BiConsumer<M, Supplier<NetworkEvent.Context>> consumer) {
        if (index < 0 || index > 255) throw new IllegalArgumentException("Message index " + index + " out of 0..255");
        Handler<M> handler = new Handler<>(index, type, encoder, decoder, consumer);
        byIndex.put(index, handler);
        byType.put(type, handler);
    }

    /** Server to client: delivered to the in-process client when the player is the one it plays, otherwise dropped. */
    public <M> void send(PacketDistributor.PacketTarget target, M message) {
        for (ServerPlayer player : target.players()) {
            byte[] bytes = encode(message);
            // Handled at once on the sending thread; Forge hands packets to the network thread.
            if (player.m_20148_().equals(NetworkRegistry.localPlayer())) receive(bytes, new NetworkEvent.Context(LogicalSide.CLIENT, null));
        }
    }

    /** Client to server: the sender is the player the client plays, looked up on the current server. */
    public <M> void sendToServer(M message) {
        byte[] bytes = encode(message);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        UUID id = NetworkRegistry.localPlayer();
        ServerPlayer sender = server == null || id == null ? null : server.m_6846_().m_11259_(id);
        if (server != null) receive(bytes, new NetworkEvent.Context(LogicalSide.SERVER, sender));
    }

    @SuppressWarnings("unchecked")
    private <M> byte[] encode(M message) {
        Handler<M> handler = (Handler<M>) byType.get(message.getClass());
        if (handler == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + id());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(handler.index());
        handler.encoder().accept(message, buf);
        return ByteBufUtil.getBytes(buf);
    }

    /** The other side reads the message back from the bytes alone. */
    private <M> void receive(byte[] bytes, NetworkEvent.Context context) {
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.wrappedBuffer(bytes));
        int index = buf.readUnsignedByte();
        @SuppressWarnings("unchecked")
        Handler<M> handler = (Handler<M>) byIndex.get(index);
        // Forge logs an invalid discriminator byte and drops the packet; this throws.
        if (handler == null) throw new IllegalStateException("Received unknown message index " + index + " on channel " + id());
        M message = handler.decoder().apply(buf);
        if (buf.readableBytes() > 0) {
            LOGGER.warn("Message {} on {} left {} bytes unread", handler.type().getSimpleName(), id(), buf.readableBytes());
        }
        handler.consumer().accept(message, () -> context);
        if (!context.getPacketHandled()) {
            LOGGER.warn("Message {} on {} was not marked handled", handler.type().getSimpleName(), id());
        }
    }

    /** Called when the client connects: both sides run the same code, so each side's accepted-version test gets the one version. */
    public void checkVersions() {
        String v = version.get();
        // Forge disconnects the client, listing the mismatched channels, instead of throwing.
        if (!clientAccepted.test(v) || !serverAccepted.test(v)) {
            throw new IllegalStateException("Channel " + id() + " refused protocol version " + v + ": connection refused");
        }
    }

    private String id() {
        return name.m_135827_() + ":" + name.m_135815_();
    }
}
