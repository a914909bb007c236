// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraftforge.network.simple;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;
import java.util.function.BiConsumer;
import java.util.function.Function;
import java.util.function.Predicate;
import java.util.function.Supplier;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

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

    /** A message as sent: the channel, the receiving side, the client's player, the index byte, its size, whether it arrived. */
    public record Sent(String channel, LogicalSide to, UUID player, int index, int bytes, boolean delivered) {}

    private final ResourceLocation name;
    private final Supplier<String> version;
    private final Predicate<String> clientAccepted;
    private final Predicate<String> serverAccepted;
    private final Map<Integer, Handler<?>> byIndex = new ConcurrentHashMap<>();
    private final Map<Class<?>, Handler<?>> byType = new ConcurrentHashMap<>();
    private final List<Sent> sent = new ArrayList<>();
    private Boolean versionsAccepted;

    public SimpleChannel(ResourceLocation name, Supplier<String> version, Predicate<String> clientAccepted,
            Predicate<String> serverAccepted) {
        this.name = name;
        this.version = version;
        this.clientAccepted = clientAccepted;
        this.serverAccepted = serverAccepted;
    }

    public ResourceLocation getName() {
        return name;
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
            FriendlyByteBuf bytes = encode(message);
            UUID id = player.m_20148_();
            boolean local = id.equals(NetworkRegistry.localPlayer());
            record(new Sent(id(), LogicalSide.CLIENT, id, bytes.getByte(0) & 0xFF, bytes.readableBytes(), local));
            if (local) receive(bytes, new NetworkEvent.Context(LogicalSide.CLIENT, null));
        }
    }

    /** Client to server: the sender is the player the client plays, looked up on the current server. */
    public <M> void sendToServer(M message) {
        FriendlyByteBuf bytes = encode(message);
        MinecraftServer server = ServerLifecycleHooks.getCurrentServer();
        UUID id = NetworkRegistry.localPlayer();
        ServerPlayer sender = server == null || id == null ? null : server.m_6846_().m_11259_(id);
        record(new Sent(id(), LogicalSide.SERVER, id, bytes.getByte(0) & 0xFF, bytes.readableBytes(), server != null));
        if (server != null) receive(bytes, new NetworkEvent.Context(LogicalSide.SERVER, sender));
    }

    @SuppressWarnings("unchecked")
    private <M> FriendlyByteBuf encode(M message) {
        checkVersions();
        Handler<M> handler = (Handler<M>) byType.get(message.getClass());
        if (handler == null) throw new IllegalArgumentException("Invalid message " + message.getClass().getName() + " on channel " + id());
        FriendlyByteBuf buf = new FriendlyByteBuf(Unpooled.buffer());
        buf.writeByte(handler.index());
        handler.encoder().accept(message, buf);
        return buf;
    }

    private <M> void receive(FriendlyByteBuf buf, NetworkEvent.Context context) {
        int index = buf.readUnsignedByte();
        @SuppressWarnings("unchecked")
        Handler<M> handler = (Handler<M>) byIndex.get(index);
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

    /** Both sides run the same code here, so each side's accepted-version test is called with the one version. */
    private synchronized void checkVersions() {
        if (versionsAccepted == null) {
            String v = version.get();
            versionsAccepted = clientAccepted.test(v) && serverAccepted.test(v);
            if (!versionsAccepted) LOGGER.error("Channel {} refuses protocol version {}", id(), v);
        }
        if (!versionsAccepted) throw new IllegalStateException("Channel " + id() + " refused protocol version " + version.get());
    }

    private synchronized void record(Sent s) {
        if (sent.size() >= 1000) sent.remove(0);
        sent.add(s);
    }

    /** The last 1000 messages sent on this channel, oldest first. */
    public synchronized List<Sent> sent() {
        return List.copyOf(sent);
    }

    private String id() {
        return name.m_135827_() + ":" + name.m_135815_();
    }
}
