/*
 * Registers the finale commands on each command-registration event. Each command is a thin wrapper
 * that forwards the source's player or level to a FinaleSequence method and returns its result as
 * the command result. sacredtree, sacredseed and tentacles are top-level commands. The numbered
 * phase entries merge under /world phase, and the finale controls hang under /world video, which
 * DevCommands gates to unlocked players. Several routes reach the same method with different
 * integer arguments, so that number, not the command's name, picks the behaviour.
 */
package com.ixreria.theworldisalive.command;

import com.ixreria.theworldisalive.world.FinaleSequence;
import com.mojang.brigadier.CommandDispatcher;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.commands.Commands;
import net.minecraft.network.chat.Component;
import net.minecraftforge.event.RegisterCommandsEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive")
public final class FinaleCommands {
    /**
     * Forge hands this handler the dispatcher to fill, and the full tree below is registered again
     * on every such event.
     */
    @SubscribeEvent
    public static void register(RegisterCommandsEvent event) {
        // Bare /sacredtree passes mode 2 to prepare, and its prepare child passes 0. /world phase
        // 7 passes 1, its prepare child 0, and ascend 3. /world video finale start also passes 1.
        // revert, stop and status take only the source's level. Under finale, stop and return both
        // call stop, so return is an alias.
        CommandDispatcher<CommandSourceStack> dispatcher = event.getDispatcher();

        // Sacred tree controls.
        dispatcher.register(Commands.m_82127_("sacredtree")
                .requires(source -> source.m_6761_(2))
                .executes(c -> FinaleSequence.prepare(c.getSource().m_81375_(), 2))
                .then(Commands.m_82127_("prepare").executes(c -> FinaleSequence.prepare(c.getSource().m_81375_(), 0)))
                .then(Commands.m_82127_("relight").executes(c -> FinaleSequence.relight(c.getSource().m_81375_())))
                .then(Commands.m_82127_("blood").executes(c -> FinaleSequence.bloodLake(c.getSource().m_81375_())))
                .then(Commands.m_82127_("raise").executes(c -> FinaleSequence.raiseTree(c.getSource().m_81375_())))
                .then(Commands.m_82127_("revert").executes(c -> FinaleSequence.revert(c.getSource().m_81372_()))));

        // Phase 7 under /world phase.
        DevCommands.phase(dispatcher, Commands
                .m_82127_("7")
                .requires(source -> source.m_6761_(2))
                .executes(c -> FinaleSequence.prepare(c.getSource().m_81375_(), 1))
                .then(Commands.m_82127_("prepare").executes(c -> FinaleSequence.prepare(c.getSource().m_81375_(), 0)))
                .then(Commands.m_82127_("ascend").executes(c -> FinaleSequence.prepare(c.getSource().m_81375_(), 3))));

        // Phase 8 and the seed command.
        DevCommands.phase(dispatcher, Commands
                .m_82127_("8")
                .requires(source -> source.m_6761_(2))
                .executes(c -> FinaleSequence.visit(c.getSource().m_81375_())));
        // Registered at top level, outside the /world tree, although it sits beside phase 8.
        dispatcher.register(Commands.m_82127_("sacredseed")
                .requires(source -> source.m_6761_(2))
                .executes(c -> FinaleSequence.giveSeed(c.getSource().m_81375_())));

        // Phase 9 and the tentacle attack.
        DevCommands.phase(dispatcher, Commands
                .m_82127_("9")
                .requires(source -> source.m_6761_(2))
                .executes(c -> FinaleSequence.attack(c.getSource().m_81375_(), false)));
        // Calls the same attack method as phase 9 but passes true instead of false; rebuild goes
        // to a separate method.
        dispatcher.register(Commands.m_82127_("tentacles")
                .requires(source -> source.m_6761_(2))
                .executes(c -> FinaleSequence.attack(c.getSource().m_81375_(), true))
                .then(Commands.m_82127_("rebuild")
                        .executes(c -> FinaleSequence.rebuildAttack(c.getSource().m_81375_()))));

        // Finale controls under /world video, for unlocked players only.
        DevCommands.video(dispatcher, Commands
                .m_82127_("finale")
                .requires(source -> source.m_6761_(2))
                .then(Commands.m_82127_("ending")
                        .executes(c -> FinaleSequence.ending(c.getSource().m_81375_())))
                .executes(c -> {
                    // Bare /world video finale reports status exactly as the status child does.
                    // The false flag keeps the message from being relayed to other operators.
                    c.getSource().m_81324_().m_288197_(() -> Component.m_237113_(
                                    FinaleSequence.status(c.getSource().m_81372_())),
                            false);
                    // Always reports one success, whatever the status text says.
                    return 1;
                })
                .then(Commands.m_82127_("start")
                        .executes(c -> FinaleSequence.prepare(c.getSource().m_81375_(), 1)))
                .then(Commands.m_82127_("status")
                        .executes(c -> {
                            // Same handler as the bare finale node, reachable by name.
                            c.getSource().m_81324_().m_288197_(() -> Component.m_237113_(
                                            FinaleSequence.status(c.getSource().m_81372_())),
                                    false);
                            return 1;
                        }))
                .then(Commands.m_82127_("next")
                        .executes(c -> FinaleSequence.advance(c.getSource().m_81375_())))
                .then(Commands.m_82127_("stop")
                        .executes(c -> FinaleSequence.stop(c.getSource().m_81372_())))
                .then(Commands.m_82127_("resume")
                        .executes(c -> FinaleSequence.resume(c.getSource().m_81375_())))
                .then(Commands.m_82127_("return")
                        .executes(c -> FinaleSequence.stop(c.getSource().m_81372_())))
                .then(Commands.m_82127_("revert")
                        .executes(c -> FinaleSequence.revert(c.getSource().m_81372_()))));
    }

    /**
     * Private because the class is only used through its static event handler.
     */
    private FinaleCommands() {
    }
}
