/*
 * Logs feedback together with a name taken from the player; nothing is sent to the player.
 */
package com.ixreria.theworldisalive.command;

import com.mojang.logging.LogUtils;

import net.minecraft.network.chat.Component;
import net.minecraft.world.entity.player.Player;

public final class ModFeedback {
    public static void send(Player player, Component message) {
        // The message is flattened with getString, so any styling is lost and only plain text
        // reaches the log.
        LogUtils.getLogger().info("[World test / {}] {}", player.m_6302_(), message.getString());
    }

    private ModFeedback() {
    }
}
