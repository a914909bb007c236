package com.ixreria.theworldisalive.client;

import net.minecraft.client.Minecraft;
import net.minecraft.client.gui.screens.Screen;
import net.minecraft.client.gui.screens.TitleScreen;
import net.minecraftforge.api.distmarker.Dist;
import net.minecraftforge.client.event.ScreenEvent;
import net.minecraftforge.event.TickEvent;
import net.minecraftforge.eventbus.api.SubscribeEvent;
import net.minecraftforge.fml.common.Mod;

@Mod.EventBusSubscriber(modid = "theworldisalive", value = Dist.CLIENT)
public final class ClientForgeEvents {
    /**
     * Static, so it holds only for this game session and the intro shows once per launch.
     */
    private static boolean introShown;

    private ClientForgeEvents() {}

    @SubscribeEvent
    public static void clientTick(TickEvent.ClientTickEvent event) {
        // Runs only in the END phase, so each client tick counts once.
        if (event.phase != TickEvent.Phase.END) return;
        // Ticks before the intro check, so it keeps running after the intro has played.
        RitualScreenFx.tick();
        if (introShown) return;

        Minecraft minecraft = Minecraft.m_91087_();
        if (!(minecraft.f_91080_ instanceof TitleScreen title)) return;
        // Set before switching screens, so the new screen cannot trigger the intro again.
        introShown = true;
        // The intro plays once per session on the first title screen; until the
        // credits have been seen they follow it before returning to the title.
        Screen next = CreditsScreen.hasBeenSeen() ? title : new CreditsScreen(title);
        minecraft.m_91152_(new IntroScreen(next));
    }

    /** Adds the support banner to the title screen once the credits have been
     *  seen, unless it was dismissed. */
    @SubscribeEvent
    public static void titleScreenInit(ScreenEvent.Init.Post event) {
        if (!(event.getScreen() instanceof TitleScreen title)) return;
        // Runs on every title screen rebuild, including resizes, since listeners are rebuilt with
        // the screen.
        if (!CreditsScreen.hasBeenSeen() || SupportBanner.isDismissed()) return;
        event.addListener(SupportBanner.topRight(title));
    }
}
