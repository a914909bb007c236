// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.commands;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Supplier;

import com.mojang.brigadier.LiteralMessage;
import com.mojang.brigadier.exceptions.CommandSyntaxException;
import com.mojang.brigadier.exceptions.SimpleCommandExceptionType;

import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.server.level.ServerLevel;
import net.minecraft.server.level.ServerPlayer;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.phys.Vec3;

/**
 * Who runs a command: entity (or null for the console), position, level, permission level, name, server.
 * Feedback is recorded in a list shared with the copies made from this source and printed unless suppressed.
 */
public class CommandSourceStack {
    private static final SimpleCommandExceptionType NOT_PLAYER =
            new SimpleCommandExceptionType(new LiteralMessage("A player is required to run this command here"));

    /** One message sent to this source; suppressed ones were recorded but not shown. */
    public record Feedback(boolean success, String text, boolean suppressed) {}

    private final Entity entity;
    private final Vec3 position;
    private final ServerLevel level;
    private final int permission;
    private final String name;
    private final MinecraftServer server;
    private final boolean silent;
    private final List<Feedback> feedback;

    public CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permission, String name, MinecraftServer server) {
        this(entity, position, level, permission, name, server, false, Collections.synchronizedList(new ArrayList<>()));
    }

    private CommandSourceStack(Entity entity, Vec3 position, ServerLevel level, int permission, String name,
            MinecraftServer server, boolean silent, List<Feedback> feedback) {
        this.entity = entity;
        this.position = position;
        this.level = level;
        this.permission = permission;
        this.name = name;
        this.server = server;
        this.silent = silent;
        this.feedback = feedback;
    }

    /** hasPermission */
    public boolean m_6761_(int level) {
        return permission >= level;
    }

    /** withSuppressedOutput: the same source whose feedback is recorded but not shown. */
    public CommandSourceStack m_81324_() {
        if (silent) return this;
        return new CommandSourceStack(entity, position, level, permission, name, server, true, feedback);
    }

    /** getLevel */
    public ServerLevel m_81372_() {
        return level;
    }

    /** getPosition */
    public Vec3 m_81371_() {
        return position;
    }

    /** getEntity */
    public Entity m_81373_() {
        return entity;
    }

    /** getServer */
    public MinecraftServer m_81377_() {
        return server;
    }

    /** getPlayerOrException */
    public ServerPlayer m_81375_() throws CommandSyntaxException {
        if (entity instanceof ServerPlayer player) return player;
        throw NOT_PLAYER.create();
    }

    public String getTextName() {
        return name;
    }

    /** sendSuccess */
    public void m_288197_(Supplier<Component> message, boolean allowLogging) {
        // allowLogging is ignored here; the game uses it to tell operators of the change.
        send(true, message.get());
    }

    /** sendFailure */
    public void m_81352_(Component message) {
        send(false, message);
    }

    private void send(boolean success, Component message) {
        String text = message.getString();
        feedback.add(new Feedback(success, text, silent));
        if (!silent) System.out.println("[" + name + "] " + (success ? "" : "Failed: ") + text);
    }

    /** Everything sent to this source and its copies, oldest first. */
    public List<Feedback> feedback() {
        synchronized (feedback) {
            return List.copyOf(feedback);
        }
    }
}
