/*
 * Checks the GLB mesh reader against meshes shipped as resources and against damaged input. The
 * first test counts joints, animation matrices, indices, meshes and viscera parts. It also checks
 * that the fitted belly is refused when paired with a mesh other than the one its hash names. The
 * second test expects IOException for a bad header, a truncated file, a changed version and bad
 * JSON arrays. The third test traces the tissue surface's texture coordinates at their seams.
 */
package com.ixreria.theworldisalive.util;

import static org.junit.jupiter.api.Assertions.assertArrayEquals;
import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.nio.ByteBuffer;
import java.nio.ByteOrder;
import java.util.Arrays;

import org.junit.jupiter.api.Test;

import com.google.gson.JsonParser;

/** The rules the meshes rest on: GLB parsing and the checks the code makes of the shipped meshes; the tissue surface's seams. */
class GlbModelTest {
    static InputStream mesh(String name) {
        // getResourceAsStream returns null when the resource is absent, and that null is passed on
        // to the readers as it is.
        return GlbModelTest.class.getResourceAsStream("/assets/theworldisalive/mesh/" + name + ".glb");
    }

    @Test
    void shippedMeshesPassTheirChecks() throws IOException {
        GlbModel hand = GlbModel.read(mesh("lookout_hand_pointing"));
        assertEquals(16, hand.skinJoints().length);
        GlbModel.Animation fist = hand.animations().get("fist");
        // Each frame holds 16 values for each of the 16 joints, so 10 frames would give 2560.
        assertEquals(16 * 16 * fist.frames(), fist.matrices().length);
        assertEquals(3, hand.mesh(0).indices().length);
        assertEquals(6, GlbModel.read(mesh("human_statue")).meshCount());
        assertEquals(4, VisceraParts.read(mesh("tree_viscera")).length);
        // The fitted belly is taken only with the guts mesh its hash names.
        BellySuspensionPhysics.Skin skin = BellySuspensionPhysics.Skin.readFitted(mesh("guts"), mesh("tree_belly"), mesh("guts"));
        assertEquals(20, skin.parents().length);
        IOException stale = assertThrows(IOException.class,
                () -> BellySuspensionPhysics.Skin.readFitted(mesh("guts"), mesh("tree_belly"), mesh("heart")));
        assertTrue(stale.getMessage().contains("Notch source"));
        // Reading physics from the heart mesh must throw IOException.
        assertThrows(IOException.class, () -> GlbModel.read(mesh("heart")).physics());
    }

    @Test
    void malformedFilesAreRefused() throws IOException {
        byte[] good;
        try (InputStream in = mesh("heart")) { good = in.readAllBytes(); }
        assertThrows(IOException.class, () -> GlbModel.read(new ByteArrayInputStream("not a glb file at all".getBytes())));
        // Cutting the last 8 bytes leaves the file shorter than its own header claims.
        assertThrows(IOException.class, () -> GlbModel.read(new ByteArrayInputStream(Arrays.copyOf(good, good.length - 8))));
        byte[] version1 = good.clone();
        // In the GLB header, the little-endian uint32 at byte 4 is the container version. Writing
        // 1 there must make the reader refuse the file.
        ByteBuffer.wrap(version1).order(ByteOrder.LITTLE_ENDIAN).putInt(4, 1);
        assertThrows(IOException.class, () -> GlbModel.read(new ByteArrayInputStream(version1)));
        var node = JsonParser.parseString("{\"heads\":[1,2,3],\"bad\":[1,\"x\"]}").getAsJsonObject();
        // Asking for 3 floats from three numbers succeeds. Asking for 60, reading an array with a
        // non-number element, or reading a missing key throws.
        assertArrayEquals(new float[] {1, 2, 3}, GlbModel.array(node, "heads", 3));
        assertThrows(IOException.class, () -> GlbModel.array(node, "heads", 60));
        assertThrows(IOException.class, () -> GlbModel.array(node, "bad", 2));
        assertThrows(IOException.class, () -> GlbModel.array(node, "missing", 1));
    }

    @Test
    void tissueSurfaceHasNoSeamAlongAndClosesAround() {
        // Along the tube the texture mirrors each unit: continuous at every whole length, the same either way.
        for (double at : new double[] {1.0, 2.0, 3.0, -1.0}) {
            // Values just below and just above each whole length, including -1, must agree within
            // 1e-3.
            assertEquals(HangingTissueSurface.v(at - 1e-4), HangingTissueSurface.v(at + 1e-4), 1e-3);
        }
        assertEquals(HangingTissueSurface.v(0.3), HangingTissueSurface.v(-0.3));
        // Mirroring within each unit maps 1.3 to 0.7, and v gives the same value for 0.3 and -0.3.
        assertEquals(0.7F, HangingTissueSurface.v(1.3), 1e-6F);
        // Around it the turn spans the width once, the closing seam keeping 1.
        assertEquals(0.0F, HangingTissueSurface.u(0.0F));
        assertEquals(1.0F, HangingTissueSurface.u(1.0F));
        // Past the closing seam u stays at 1: an input of 1.5 gives 1.0, the same as 1.0 does.
        assertEquals(1.0F, HangingTissueSurface.u(1.5F));
    }
}
