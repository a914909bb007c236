/*
 * Defines one Forge SimpleChannel and the messages it carries from server to each single player:
 * blood flood state, reference player, comparison overlay, tree audio replay, finale, ash
 * atmosphere, phase transition, and screen effects. Each message is a record whose encoder writes
 * its fields in a fixed order and whose decoder reads them back in that same order. Every handler
 * queues its work and runs the client-side receiver only on the client dist, then marks the packet
 * handled. register must run before any send method is used.
 */
package com.ixreria.theworldisalive.network;

import com.ixreria.theworldisalive.client.BloodFloodClient;
import com.ixreria.theworldisalive.client.FinaleAtmosphere;
import com.ixreria.theworldisalive.client.PhaseTransitionScreen;
import com.ixreria.theworldisalive.client.RitualScreenFx;
import com.ixreria.theworldisalive.client.VideoComparisonOverlay;
import com.ixreria.theworldisalive.client.VideoReferencePlayer;

import java.util.function.Supplier;

import net.minecraft.network.FriendlyByteBuf;
import net.minecraft.resources.ResourceLocation;
import net.minecraft.server.level.ServerPlayer;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.fml.DistExecutor;
import net.minecraftforge.network.NetworkEvent;
import net.minecraftforge.network.NetworkRegistry;
import net.minecraftforge.network.PacketDistributor;
import net.minecraftforge.network.simple.SimpleChannel;

public final class RitualNetwork {
    private static final String VERSION = "11";
    /**
     * Client and server each accept only an exactly equal version string, so a peer carrying a
     * different version is refused on this channel.
     */
    private static final SimpleChannel CHANNEL = NetworkRegistry.newSimpleChannel(new ResourceLocation("theworldisalive", "ritual"), () -> VERSION, VERSION::equals, VERSION::equals);
    private RitualNetwork() {}

    /**
     * Ids must be unique within the channel, and both sides must register the same id for each
     * class.
     */
    public static void register() {
        // The boolean is written before the double, and the decoder reads them in that order;
        // changing one side alone corrupts the message.
        CHANNEL.registerMessage(8, BloodFloodState.class, (m,b)->{b.writeBoolean(m.active());b.writeDouble(m.height());}, b->new BloodFloodState(b.readBoolean(), b.readDouble()), (m,s)->{NetworkEvent.Context c=s.get(); c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->BloodFloodClient.receive(m.active(),m.height()))); c.setPacketHandled(true);});
        CHANNEL.registerMessage(7, ReferencePlayer.class, (m,b)->b.writeBoolean(m.open()), b->new ReferencePlayer(b.readBoolean()), (m,s)->{NetworkEvent.Context c=s.get(); c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->VideoReferencePlayer.receive(m.open()))); c.setPacketHandled(true);});
        // Title and hint are capped at 1024 and 2048 characters, and the same limits are used on
        // both write and read.
        CHANNEL.registerMessage(6, Comparison.class, (m,b)->{b.writeInt(m.index());b.m_130072_(m.title(),1024);b.m_130072_(m.hint(),2048);b.writeBoolean(m.implemented());b.writeBoolean(m.playable());b.writeLong(m.ticks());}, b->new Comparison(b.readInt(),b.m_130136_(1024),b.m_130136_(2048),b.readBoolean(),b.readBoolean(),b.readLong()), (m,s)->{NetworkEvent.Context c=s.get(); c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->VideoComparisonOverlay.receive(m.index(),m.title(),m.hint(),m.implemented(),m.playable(),m.ticks()))); c.setPacketHandled(true);});
        // Carries no payload; its handler only marks the packet handled.
        CHANNEL.registerMessage(4, ReplayTreeAudio.class, (m,b)->{}, b->new ReplayTreeAudio(), (m,s)->s.get().setPacketHandled(true));
        // Mode and age are written with m_130130_ and read with m_130242_; each pair must stay
        // matched, as must the field order.
        CHANNEL.registerMessage(3, Finale.class, (m,b)->{b.m_130130_(m.mode());b.m_130130_(m.age());b.writeLong(m.day());b.writeFloat(m.rain());b.writeFloat(m.thunder());}, b->new Finale(b.m_130242_(),b.m_130242_(),b.readLong(),b.readFloat(),b.readFloat()), (m,s)->{NetworkEvent.Context c=s.get(); c.enqueueWork(()->DistExecutor.unsafeRunWhenOn(Dist.CLIENT,()->()->FinaleAtmosphere.receive(m.mode(),m.age(),m.day(),m.rain(),m.thunder()))); c.setPacketHandled(true);});

        // The client receiver is named in full because the record here shares its simple name.
        CHANNEL.registerMessage(2, AshAtmosphere.class, (m, b) -> {b.writeBoolean(m.active()); b.writeLong(m.day()); b.writeFloat(m.rain()); b.writeFloat(m.thunder());},
                b -> new AshAtmosphere(b.readBoolean(), b.readLong(), b.readFloat(), b.readFloat()),
                (m, s) -> {NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> com.ixreria.theworldisalive.client.AshAtmosphere.receive(m.active(), m.day(), m.rain(), m.thunder()))); c.setPacketHandled(true);});

        CHANNEL.registerMessage(1, Transition.class, (m, b) -> b.writeBoolean(m.active()), b -> new Transition(b.readBoolean()),
                (m, s) -> {NetworkEvent.Context c = s.get(); c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                        () -> () -> PhaseTransitionScreen.show(m.active()))); c.setPacketHandled(true);});
        // Decodes through the ScreenFx buffer constructor and handles the message in
        // handleScreenFx.
        CHANNEL.registerMessage(0, ScreenFx.class, (m, b) -> {b.m_130130_(m.flashTicks()); b.m_130130_(m.shakeTicks()); b.m_130130_(m.moodTicks());}, ScreenFx::new, RitualNetwork::handleScreenFx);
    }

    public record Transition(boolean active) {}
    public record BloodFloodState(boolean active, double height) {}
    /**
     * Every sender in this class targets one player through PacketDistributor.PLAYER.
     */
    public static void bloodFlood(net.minecraft.server.level.ServerPlayer player, boolean active, double height) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new BloodFloodState(active, height)); }
    public record ReferencePlayer(boolean open) {}
    public static void referencePlayer(net.minecraft.server.level.ServerPlayer player, boolean open) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ReferencePlayer(open)); }
    public record Comparison(int index, String title, String hint, boolean implemented, boolean playable, long ticks) {}
    public static void comparison(net.minecraft.server.level.ServerPlayer player, int index, String title, String hint, boolean implemented, boolean playable, long ticks) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Comparison(index, title, hint, implemented, playable, ticks)); }
    public record ReplayTreeAudio() {}

    public record Finale(int mode, int age, long day, float rain, float thunder) {}
    /**
     * Samples the player's level at send time (m_46468_, plus m_46722_ and m_46661_ with 1.0F) and
     * bundles those values with mode and age.
     */
    public static void finale(net.minecraft.server.level.ServerPlayer player, int mode, int age) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Finale(mode, age, player.m_9236_().m_46468_(), player.m_9236_().m_46722_(1.0F), player.m_9236_().m_46661_(1.0F))); }

    public record AshAtmosphere(boolean active, long day, float rain, float thunder) {}
    /**
     * Takes the same level samples as finale, but without mode and age.
     */
    public static void ashAtmosphere(net.minecraft.server.level.ServerPlayer player, boolean active) { CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new AshAtmosphere(active, player.m_9236_().m_46468_(), player.m_9236_().m_46722_(1.0F), player.m_9236_().m_46661_(1.0F))); }

    public static void transition(ServerPlayer player, boolean active) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new Transition(active));
    }

    public record ScreenFx(int flashTicks, int shakeTicks, int moodTicks) {
        /**
         * Reads three values in the flash, shake and mood order that the encoder at registration
         * writes them.
         */
        public ScreenFx(FriendlyByteBuf b) {this(b.m_130242_(), b.m_130242_(), b.m_130242_());}
    }

    public static void sendScreenFx(ServerPlayer player, int flash, int shake, int mood) {
        CHANNEL.send(PacketDistributor.PLAYER.with(() -> player), new ScreenFx(flash, shake, mood));
    }

    /**
     * Queues the effect onto the receiving side's work queue, so RitualScreenFx.begin runs there
     * rather than on the network thread.
     */
    private static void handleScreenFx(ScreenFx m, Supplier<NetworkEvent.Context> ctx) {
        NetworkEvent.Context c = ctx.get();
        c.enqueueWork(() -> DistExecutor.unsafeRunWhenOn(Dist.CLIENT,
                () -> () -> RitualScreenFx.begin(m.flashTicks(), m.shakeTicks(), m.moodTicks())));
        // Marked handled straight away, while the queued work runs later.
        c.setPacketHandled(true);
    }
}
