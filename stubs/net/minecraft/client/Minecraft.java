// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.client;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.function.Function;

import com.mojang.blaze3d.pipeline.RenderTarget;
import com.mojang.blaze3d.pipeline.TextureTarget;
import com.mojang.blaze3d.platform.GlStateManager;
import com.mojang.blaze3d.platform.Window;
import com.mojang.blaze3d.systems.RenderSystem;
import com.mojang.blaze3d.vertex.PoseStack;
import com.mojang.blaze3d.vertex.VertexBuffer;

import org.joml.Matrix4f;

import net.minecraft.client.color.block.BlockColors;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraft.client.particle.ParticleEngine;
import net.minecraft.client.renderer.GameRenderer;
import net.minecraft.client.renderer.MultiBufferSource;
import net.minecraft.client.renderer.block.BlockRenderDispatcher;
import net.minecraft.client.renderer.blockentity.BlockEntityRenderDispatcher;
import net.minecraft.client.renderer.culling.Frustum;
import net.minecraft.client.renderer.entity.EntityRenderDispatcher;
import net.minecraft.client.renderer.texture.TextureManager;
import net.minecraft.client.sounds.MusicManager;
import net.minecraft.client.sounds.SoundManager;
import net.minecraft.server.packs.resources.ResourceManager;
import net.minecraft.server.packs.resources.ResourceManagerReloadListener;
import net.minecraft.world.entity.Entity;
import net.minecraft.world.level.block.entity.BlockEntity;
import net.minecraft.world.phys.Vec3;
import net.minecraftforge.client.event.EntityRenderersEvent;
import net.minecraftforge.client.event.RegisterClientReloadListenersEvent;
import net.minecraftforge.client.event.RegisterColorHandlersEvent;
import net.minecraftforge.client.event.RegisterParticleProvidersEvent;
import net.minecraftforge.client.event.RegisterShadersEvent;
import net.minecraftforge.fml.ModLoader;
import net.minecraft.client.gui.Font;
import net.minecraft.client.gui.GuiGraphics;
import net.minecraft.client.multiplayer.ClientLevel;
import net.minecraft.client.player.LocalPlayer;
import net.minecraft.client.renderer.FogRenderer;
import net.minecraft.client.renderer.LevelRenderer;
import net.minecraft.client.renderer.RenderBuffers;
import net.minecraft.client.renderer.texture.TextureAtlas;
import net.minecraft.client.renderer.texture.TextureAtlasSprite;
import net.minecraft.resources.ResourceLocation;
import net.minecraftforge.client.event.ClientPlayerNetworkEvent;
import net.minecraftforge.client.event.RenderGuiEvent;
import net.minecraftforge.client.event.RenderLevelStageEvent;
import net.minecraftforge.client.event.ViewportEvent;
import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.fml.LogicalSide;

/**
 * The headless client: one per process, created on first use. The host drives it: setLevel/setPlayer
 * when the player joins, tick() once per game tick, render(partialTick) for a frame, disconnect() to leave.
 */
public class Minecraft {
    public static final boolean f_91002_ = System.getProperty("os.name", "").toLowerCase().contains("mac");
    private static Minecraft instance;

    public ClientLevel f_91073_;
    public LocalPlayer f_91074_;
    public final Options f_91066_ = new Options();
    public final Font f_91062_ = new Font();
    public final LevelRenderer f_91060_ = new LevelRenderer();

    public final GameRenderer f_91063_ = new GameRenderer();
    public final MouseHandler f_91067_ = new MouseHandler();
    public Screen f_91080_;

    private final ResourceManager resources = ResourceManager.classpath("assets");
    private final TextureManager textures = new TextureManager();
    private final SoundManager sounds = new SoundManager();
    private final MusicManager music = new MusicManager();
    private final BlockColors blockColors = new BlockColors();
    private final BlockRenderDispatcher blockRenderer = new BlockRenderDispatcher();
    private final EntityRenderDispatcher entityRenderers = new EntityRenderDispatcher();
    private final BlockEntityRenderDispatcher blockEntityRenderers = new BlockEntityRenderDispatcher();
    private final ParticleEngine particles = new ParticleEngine();
    private final List<ResourceManagerReloadListener> reloadListeners = new ArrayList<>();
    private final Window window = new Window(854, 480);
    private final RenderTarget mainTarget = new TextureTarget(854, 480, true, f_91002_);
    private final RenderBuffers renderBuffers = new RenderBuffers();
    private final Map<ResourceLocation, TextureAtlas> atlases = new HashMap<>();
    private final Camera camera = f_91063_.m_109153_();
    private boolean paused;
    private float partialTick;
    private GuiGraphics lastGui;

    public static synchronized Minecraft m_91087_() {
        if (instance == null) instance = new Minecraft();
        return instance;
    }

    public boolean m_91104_() { return paused; }

    public ResourceManager m_91098_() { return resources; }

    public TextureManager m_91097_() { return textures; }

    public SoundManager m_91106_() { return sounds; }

    public MusicManager m_91397_() { return music; }

    public BlockColors m_91298_() { return blockColors; }

    public BlockRenderDispatcher m_91289_() { return blockRenderer; }

    private boolean windowActive;

    /** Whether the window has the input focus. */
    public boolean m_91302_() { return windowActive; }

    /** Stand-in: the window gains or loses the input focus (as the game's focus callback says). */
    public void setWindowActive(boolean active) { windowActive = active; }

    /** Opens a screen (null for none): the old one is removed, the new one built at the GUI size. */
    public void m_91152_(Screen screen) {
        // A null screen just leaves none open here; the game opens the title screen instead when
        // no level is loaded.
        if (f_91080_ != null) f_91080_.m_7861_();
        f_91080_ = screen;
        if (screen != null) screen.m_6575_(this, window.m_85445_(), window.m_85446_());
    }

    /**
     * Stand-in: the client starts: the mod-bus client registrations are posted, the resources load
     * (shaders, reload listeners, renderers) and the title screen opens, as the game does.
     */
    public void start() {
        RenderSystem.initRenderThread();
        if (!started) {
            started = true;
            registerClient();
        }
        m_91152_(new TitleScreen());
    }

    private boolean started;

    private void registerClient() {
        ModLoader.postModBus(new RegisterColorHandlersEvent.Block(blockColors));
        ModLoader.postModBus(new EntityRenderersEvent.RegisterRenderers(entityRenderers, blockEntityRenderers));
        ModLoader.postModBus(new RegisterParticleProvidersEvent(particles));
        ModLoader.postModBus(new RegisterClientReloadListenersEvent(reloadListeners));
        reload();
    }

    /** Stand-in: a resource reload: shaders register, the listeners run and the renderers are rebuilt. */
    public void reload() {
        ModLoader.postModBus(new RegisterShadersEvent(resources));
        for (ResourceManagerReloadListener listener : reloadListeners) listener.m_6213_(resources);
        entityRenderers.rebuild();
        blockEntityRenderers.rebuild();
    }

    public ParticleEngine particleEngine() { return particles; }

    public Window m_91268_() { return window; }

    public RenderTarget m_91385_() { return mainTarget; }

    public RenderBuffers m_91269_() { return renderBuffers; }

    public Function<ResourceLocation, TextureAtlasSprite> m_91258_(ResourceLocation atlas) {
        return atlases.computeIfAbsent(atlas, TextureAtlas::new)::m_118316_;
    }

    /**
     * While paused this gives 0; the game keeps the partial tick it had when it paused.
     */
    public float getPartialTick() { return paused ? 0.0F : partialTick; }

    /** Stand-in: the level the client shows (null leaves the world view). */
    public void setLevel(ClientLevel level) { f_91073_ = level; }

    /** Stand-in: the player the client plays. */
    public void setPlayer(LocalPlayer player) { f_91074_ = player; }

    /** Stand-in: pauses the game (ticks and frame timing stop advancing). */
    public void setPaused(boolean paused) { this.paused = paused; }

    /** Stand-in: leaves the world; listeners see LoggingOut while the level is still set. */
    public void disconnect() {
        if (f_91073_ == null && f_91074_ == null) return;
        MinecraftForge.EVENT_BUS.post(new ClientPlayerNetworkEvent.LoggingOut());
        f_91073_ = null;
        f_91074_ = null;
    }

    /**
     * The game compares with its one fixed client thread; here only a thread inside tick() or
     * render() counts, so calls between those return false.
     */
    private Thread clientThread;

    /** isSameThread: whether the caller is doing the client's work (its tick or a frame) right now. */
    public boolean m_18695_() { return Thread.currentThread() == clientThread; }

    private <T> T asClient(java.util.function.Supplier<T> work) {
        Thread was = clientThread;
        clientThread = Thread.currentThread();
        try {
            return work.get();
        } finally {
            clientThread = was;
        }
    }

    /** Stand-in: one client tick: queued work, then the tick events around the level's own tick. */
    public void tick() {
        asClient(() -> {
            tickClient();
            return null;
        });
    }

    private void tickClient() {
        LogicalSide.CLIENT.runQueued();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.START));
        if (!paused && f_91073_ != null) {
            f_91073_.tickTime();
            if (f_91074_ != null) f_91060_.tickRain(f_91073_, f_91074_.m_20182_(), particles);
            particles.tick();
        }
        sounds.tick();
        MinecraftForge.EVENT_BUS.post(new TickEvent.ClientTickEvent(TickEvent.Phase.END));
    }

    /**
     * Stand-in: one frame at partialTick (0..1 of the way to the next tick). Posts the viewport and
     * level-stage events with the camera at the player's eyes, stores the fog they settle on in
     * RenderSystem, then posts the GUI event and returns what the GUI drew.
     */
    public GuiGraphics render(float partialTick) {
        return asClient(() -> renderFrame(partialTick));
    }

    private GuiGraphics renderFrame(float partialTick) {
        RenderSystem.initRenderThread();
        // A frame's buffers are drawn and dropped: the records hold this frame's draws only.
        renderBuffers.m_110104_().drawn().clear();
        VertexBuffer.draws().clear();
        GlStateManager.newFrame();
        this.partialTick = Math.max(0.0F, Math.min(1.0F, partialTick));
        if (mainTarget.f_83915_ != window.m_85441_() || mainTarget.f_83916_ != window.m_85442_()) {
            mainTarget.m_83941_(window.m_85441_(), window.m_85442_(), f_91002_);
        }
        GuiGraphics gui = new GuiGraphics();
        if (f_91073_ != null) {
            float pt = getPartialTick();
            if (f_91074_ != null) {
                camera.m_90575_(f_91073_, f_91074_, false, false, pt);
                renderLevel(pt);
            }
            MinecraftForge.EVENT_BUS.post(new RenderGuiEvent.Post(gui));
        }
        if (f_91080_ != null) f_91080_.m_88315_(gui, -1, -1, getPartialTick());
        lastGui = gui;
        return gui;
    }

    private void renderLevel(float pt) {
        ViewportEvent.ComputeCameraAngles angles =
            new ViewportEvent.ComputeCameraAngles(camera, pt, camera.yaw(), camera.pitch(), 0.0F);
        MinecraftForge.EVENT_BUS.post(angles);
        camera.setAngles(angles.getYaw(), angles.getPitch(), angles.getRoll());

        // Sky light peaks at noon (day time 6000) and is gone by midnight; rain dims it.
        double phase = (f_91073_.m_46468_() % 24000L - 6000L) / 24000.0D * Math.PI * 2.0D;
        float light = (float) Math.max(0.0D, Math.min(1.0D, 0.5D + Math.cos(phase)));
        light *= 1.0F - 0.5F * f_91073_.m_46722_(pt);
        float scale = 0.06F + 0.94F * light;
        ViewportEvent.ComputeFogColor color =
            new ViewportEvent.ComputeFogColor(camera, pt, 0.75F * scale, 0.85F * scale, scale);
        MinecraftForge.EVENT_BUS.post(color);
        RenderSystem.setShaderFogColor(color.getRed(), color.getGreen(), color.getBlue());

        float far = f_91066_.m_193772_() * 16.0F;
        ViewportEvent.RenderFog fog =
            new ViewportEvent.RenderFog(FogRenderer.FogMode.FOG_TERRAIN, camera, pt, far * 0.9F, far);
        MinecraftForge.EVENT_BUS.post(fog);
        RenderSystem.setShaderFogStart(fog.isCanceled() ? fog.getNearPlaneDistance() : far * 0.9F);
        RenderSystem.setShaderFogEnd(fog.isCanceled() ? fog.getFarPlaneDistance() : far);

        PoseStack poses = new PoseStack();
        // View rotation: roll, then pitch, then yaw turned to face the camera's look direction.
        float roll = (float) Math.toRadians(camera.roll());
        float pitch = (float) Math.toRadians(camera.pitch());
        float yaw = (float) Math.toRadians(camera.yaw() + 180.0F);
        poses.m_85850_().m_252922_().rotateZ(roll).rotateX(pitch).rotateY(yaw);
        poses.m_85850_().m_252943_().rotateZ(roll).rotateX(pitch).rotateY(yaw);
        mainTarget.m_83947_(true);
        // The field of view is fixed at 70 degrees; the game takes it from the FOV option and its
        // modifiers.
        Matrix4f projection = new Matrix4f().perspective((float) Math.toRadians(70.0D),
            window.m_85441_() / (float) window.m_85442_(), 0.05F, far * 4.0F);
        RenderSystem.setProjectionMatrix(projection);
        Frustum frustum = new Frustum(poses.m_85850_().m_252922_(), projection);
        Vec3 cam = camera.m_90583_();
        frustum.m_113002_(cam.f_82479_, cam.f_82480_, cam.f_82481_);
        f_91063_.lightTexture().updateLightTexture(pt);
        f_91060_.renderSky(f_91073_, cam, pt);
        f_91060_.renderClouds(poses, projection, pt, cam.f_82479_, cam.f_82480_, cam.f_82481_);
        entityRenderers.m_114408_(camera);
        MultiBufferSource.BufferSource buffers = renderBuffers.m_110104_();
        for (Entity entity : f_91073_.renderedEntities()) {
            // Every entity and block entity is drawn at full brightness (0xF000F0), not at the
            // light of its position as in the game.
            entityRenderers.render(entity, frustum, pt, poses, buffers, 0xF000F0);
        }
        for (BlockEntity blockEntity : f_91073_.renderedBlockEntities()) {
            blockEntityRenderers.render(blockEntity, camera, pt, poses, buffers, 0xF000F0);
        }
        buffers.m_109911_();
        // All stages are posted back to back after the entities; the game posts each at its own
        // point in the level render.
        for (RenderLevelStageEvent.Stage stage : RenderLevelStageEvent.Stage.values()) {
            MinecraftForge.EVENT_BUS.post(new RenderLevelStageEvent(stage, poses, camera, pt));
        }
    }

    /** Stand-in: the camera of the last frame. */
    public Camera camera() { return camera; }

    /** Stand-in: what the GUI drew in the last frame (null before the first). */
    public GuiGraphics lastGui() { return lastGui; }
}
