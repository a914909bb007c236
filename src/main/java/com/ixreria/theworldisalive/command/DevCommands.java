/*
 * Keeps a persisted set of player UUIDs that controls access to the /world video branch. An
 * operator who types testdev in chat is added to the set, after which allowed lets that player
 * through. phase and video both register a world literal, and Brigadier merges the two into one
 * tree. phase needs only permission level 2, while video also needs membership in the set. The set
 * lives in the server's saved data and round-trips through load and the save override.
 */
package com.ixreria.theworldisalive.command;

import com.mojang.brigadier.CommandDispatcher;
import com.mojang.brigadier.builder.LiteralArgumentBuilder;

import java.util.HashSet;
import java.util.UUID;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.nbt.CompoundTag;
import net.minecraft.nbt.ListTag;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.level.saveddata.SavedData;
import net.minecraftforge.event.ServerChatEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class DevCommands extends SavedData {
    /**
     * Entries are only ever added in this class; nothing here removes one.
     */
    private final HashSet<UUID> players = new HashSet<>();

    private static DevCommands get(MinecraftServer server) {
        // Fetches the record named lookout_testdev, built by load when it is already stored and by
        // the no-argument constructor when it is not, so callers share one instance per server.
        return server.m_129783_().m_8895_().m_164861_(DevCommands::load, DevCommands::new, "lookout_testdev");
    }

    public static boolean allowed(CommandSourceStack source) {
        // All three checks must pass: permission level 2, a ServerPlayer behind the source, and
        // that player's UUID in the set. Sources with no player entity fail the second test.
        return source.m_6761_(2) && source.m_81373_() instanceof ServerPlayer player
                && get(source.m_81377_()).players.contains(player.m_20148_());
    }

    // Typing "testdev" in chat unlocks the video commands for an operator and resends the command tree.
    @SubscribeEvent
    public static void chat(ServerChatEvent event) {
        if (!event.getRawText().trim().equals("testdev")) return;

        // Cancelled before the operator check, so the word never reaches chat even when a
        // non-operator types it.
        event.setCanceled(true);
        ServerPlayer player = event.getPlayer();
        if (!player.m_20310_(2)) return;

        unlock(player);
        // Requires predicates are evaluated when the tree is sent, so without this resend the
        // client would not offer the newly allowed video branch.
        player.f_8924_.m_129892_().m_82095_(player);
    }

    public static void unlock(ServerPlayer player) {
        if (!player.m_20310_(2)) return;

        DevCommands data = get(player.f_8924_);
        // add returns false for a UUID already present, so only a genuinely new entry marks the
        // data for saving.
        if (data.players.add(player.m_20148_())) {
            data.m_77762_();
        }
    }

    public static void phase(CommandDispatcher<CommandSourceStack> dispatcher,
                             LiteralArgumentBuilder<CommandSourceStack> branch) {
        dispatcher.register(Commands.m_82127_("world")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("phase")
                        .requires(source -> source.m_6761_(2))
                        .then(branch)));
    }

    public static void video(CommandDispatcher<CommandSourceStack> dispatcher,
                             LiteralArgumentBuilder<CommandSourceStack> branch) {
        // Using allowed here instead of a bare permission check hides and blocks everything under
        // video for operators who are not unlocked.
        dispatcher.register(Commands.m_82127_("world")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("video")
                        .requires(DevCommands::allowed)
                        .then(branch)));
    }

    static DevCommands load(CompoundTag tag) {
        DevCommands data = new DevCommands();
        ListTag list = tag.m_128437_("Players", 10);
        for (int i = 0; i < list.size(); i++) {
            // Entries without an Id are skipped instead of failing the whole load.
            if (list.m_128728_(i).m_128403_("Id")) {
                data.players.add(list.m_128728_(i).m_128342_("Id"));
            }
        }
        return data;
    }

    @Override
    public CompoundTag m_7176_(CompoundTag tag) {
        ListTag list = new ListTag();
        // Each UUID becomes one compound with an Id key, which is the shape load reads back.
        for (UUID id : players) {
            CompoundTag entry = new CompoundTag();
            entry.m_128362_("Id", id);
            list.add(entry);
        }
        tag.m_128365_("Players", list);
        return tag;
    }
}
