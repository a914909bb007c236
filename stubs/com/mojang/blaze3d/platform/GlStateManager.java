// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package com.mojang.blaze3d.platform;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

/** Keeps the framebuffer state the calls set and records the frame's blits; no GL context exists. */
public class GlStateManager {
    public static final int READ_FRAMEBUFFER = 36008;
    public static final int DRAW_FRAMEBUFFER = 36009;
    public static final int FRAMEBUFFER = 36160;

    public record Blit(int source, int target, int srcX0, int srcY0, int srcX1, int srcY1,
                       int dstX0, int dstY0, int dstX1, int dstY1, int mask, int filter) {}

    public enum SourceFactor { ONE, SRC_ALPHA }

    public enum DestFactor { ONE, ONE_MINUS_SRC_ALPHA }

    private static final Set<Integer> framebuffers = new HashSet<>();
    private static final java.util.Map<Integer, Integer> boundBuffers = new java.util.HashMap<>();
    private static final List<Blit> blits = new ArrayList<>();
    private static int nextId = 1;
    private static int readFramebuffer;
    private static int drawFramebuffer;

    public static synchronized int glGenFramebuffers() {
        int id = nextId++;
        framebuffers.add(id);
        return id;
    }

    public static synchronized void _glDeleteFramebuffers(int id) {
        framebuffers.remove(id);
        if (readFramebuffer == id) readFramebuffer = 0;
        if (drawFramebuffer == id) drawFramebuffer = 0;
    }

    /**
     * Throws on an unknown id or target, where GL only records an error.
     */
    public static synchronized void _glBindFramebuffer(int target, int id) {
        if (id != 0 && !framebuffers.contains(id)) {
            throw new IllegalStateException("GL_INVALID_OPERATION: framebuffer " + id + " does not exist");
        }
        switch (target) {
            case READ_FRAMEBUFFER -> readFramebuffer = id;
            case DRAW_FRAMEBUFFER -> drawFramebuffer = id;
            case FRAMEBUFFER -> readFramebuffer = drawFramebuffer = id;
            default -> throw new IllegalArgumentException("GL_INVALID_ENUM: " + target);
        }
    }

    /**
     * Nothing is copied; the blit is only recorded, and kept until newFrame.
     */
    public static synchronized void _glBlitFrameBuffer(int srcX0, int srcY0, int srcX1, int srcY1,
                                                       int dstX0, int dstY0, int dstX1, int dstY1,
                                                       int mask, int filter) {
        blits.add(new Blit(readFramebuffer, drawFramebuffer, srcX0, srcY0, srcX1, srcY1,
            dstX0, dstY0, dstX1, dstY1, mask, filter));
    }

    public static synchronized int _glGenBuffers() { return nextId++; }

    public static synchronized void _glBindBuffer(int target, int buffer) { boundBuffers.put(target, buffer); }

    /** Stand-in: the buffer bound to a target (0 when none). */
    public static synchronized int boundBuffer(int target) { return boundBuffers.getOrDefault(target, 0); }

    /** Stand-in: framebuffer bound for reading. */
    public static synchronized int readFramebuffer() { return readFramebuffer; }

    /** Stand-in: framebuffer bound for drawing. */
    public static synchronized int drawFramebuffer() { return drawFramebuffer; }

    /** Stand-in: whether the framebuffer id is live. */
    public static synchronized boolean isFramebuffer(int id) { return framebuffers.contains(id); }

    /** Stand-in: the blits of the current frame, oldest first. */
    public static synchronized List<Blit> blits() { return List.copyOf(blits); }

    /** Stand-in: a new frame starts with no blits. */
    public static synchronized void newFrame() { blits.clear(); }
}
