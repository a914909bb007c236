/*
 * Forwards a started flag to Forge event bus listeners as a Request event, but only outside
 * production; in production each call does nothing.
 */
package com.ixreria.theworldisalive.client;

import net.minecraftforge.common.MinecraftForge;
import net.minecraftforge.eventbus.api.Event;
import net.minecraftforge.fml.loading.FMLEnvironment;

public final class VideoReferencePlayer {
    /** Development-only hook: outside production, posts a request on the Forge event bus. */
    public static void receive(boolean started) {
        if (!FMLEnvironment.production) MinecraftForge.EVENT_BUS.post(new Request(started));
    }

    /**
     * Carries the flag unchanged, read back through open().
     */
    public static final class Request extends Event {
        private final boolean open;
        public Request(boolean open) { this.open = open; }
        public boolean open() { return open; }
    }

    private VideoReferencePlayer() {}
}
