// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.server.level;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import com.mojang.authlib.GameProfile;

import net.minecraft.commands.CommandSourceStack;
import net.minecraft.core.BlockPos;
import net.minecraft.network.chat.Component;
import net.minecraft.server.MinecraftServer;
import net.minecraft.sounds.SoundEvent;
import net.minecraft.sounds.SoundSource;
import net.minecraft.world.entity.player.Abilities;
import net.minecraft.world.entity.player.Player;
import net.minecraft.world.level.GameType;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.entity.player.PlayerEvent;

public class ServerPlayer extends Player {
    public final MinecraftServer f_8924_;
    private GameType gameMode = GameType.SURVIVAL;
    private final List<Component> messages = new ArrayList<>();

    /** Created at the origin; whoever logs the player in moves it to the spawn. */
    public ServerPlayer(MinecraftServer server, ServerLevel level, GameProfile profile) {
        super(level, BlockPos.f_121853_, 0.0F, profile);
        this.f_8924_ = server;
    }

    public ServerLevel m_284548_() { return (ServerLevel) m_9236_(); }

    // ---- game mode ----
    public GameType gameMode() { return gameMode; }

    /** Sets the game mode and the abilities that go with it; false when it was already that mode. */
    public boolean m_143403_(GameType mode) {
        // No PlayerChangeGameModeEvent is posted, unlike Forge, where a listener may cancel or
        // change the new mode.
        if (mode == gameMode) return false;
        gameMode = mode;
        Abilities abilities = m_150110_();
        abilities.f_35936_ = mode == GameType.CREATIVE || mode == GameType.SPECTATOR;
        abilities.f_35934_ = abilities.f_35936_;
        abilities.f_35937_ = mode == GameType.CREATIVE;
        abilities.f_35938_ = mode == GameType.SURVIVAL || mode == GameType.CREATIVE;
        abilities.f_35935_ = mode == GameType.SPECTATOR || abilities.f_35935_ && abilities.f_35936_;
        return true;
    }

    @Override public boolean m_5833_() { return gameMode == GameType.SPECTATOR; }
    public boolean m_7500_() { return gameMode == GameType.CREATIVE; }

    // ---- permissions and commands ----
    /** The single-player owner may use every command (level 4), other players none. */
    public int permissionLevel() { return f_8924_.m_7779_(m_36316_()) ? 4 : 0; }

    /**
     * The ops list is not consulted, unlike the game, which also grants levels to operators.
     */
    public boolean m_20310_(int level) { return permissionLevel() >= level; }

    public CommandSourceStack m_20203_() {
        return new CommandSourceStack(this, m_20182_(), m_284548_(), permissionLevel(), m_6302_(), f_8924_);
    }

    // ---- chat ----
    /** Keeps the message; the list is what the player was shown. */
    public void m_213846_(Component message) { messages.add(message); }

    public List<Component> receivedMessages() { return Collections.unmodifiableList(messages); }

    // ---- sounds only this player hears ----
    public record HeardSound(SoundEvent sound, SoundSource source, float volume, float pitch) {}

    private final List<HeardSound> heardSounds = new ArrayList<>();

    public void m_6330_(SoundEvent sound, SoundSource source, float volume, float pitch) {
        heardSounds.add(new HeardSound(sound, source, volume, pitch));
    }

    public List<HeardSound> heardSounds() { return Collections.unmodifiableList(heardSounds); }

    // ---- teleport ----
    /** Moves the player, into another level when dest is not the current one. */
    public void m_8999_(ServerLevel dest, double x, double y, double z, float yRot, float xRot) {
        ServerLevel from = m_284548_();
        if (dest != from) {
            from.removeEntity(this);
            m_284535_(dest);
            m_7678_(x, y, z, yRot, xRot);
            dest.addPlayer(this);
            MinecraftForge.EVENT_BUS.post(new PlayerEvent.PlayerChangedDimensionEvent(this, from.m_46472_(), dest.m_46472_()));
        } else {
            m_7678_(x, y, z, yRot, xRot);
        }
        m_5616_(yRot);
        m_183634_();
    }
}
