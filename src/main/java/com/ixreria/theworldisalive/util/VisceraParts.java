/*
 * Loads a GLB model that must hold exactly four meshes and turns each into a Part of bounds,
 * positions, per-vertex UV and cut flags. It throws IOException on a bad mesh count, vertex count,
 * bounds or cut attribute.
 */
package com.ixreria.theworldisalive.util;

import java.io.IOException;
import java.io.InputStream;

/** Reads the four anatomical parts, with their bounds, UVs and cut flags, from a GLB model. */
public final class VisceraParts {
    public record Part(float[] bounds, float[] positions, float[] uv, boolean[] cut) {}

    public static Part[] read(InputStream stream) throws IOException {
        GlbModel model = GlbModel.read(stream);
        if (model.meshCount() != 4) throw new IOException("Invalid anatomical parts");
        Part[] parts = new Part[model.meshCount()];
        for (int part = 0; part < parts.length; part++) {
            GlbModel.Mesh mesh = model.mesh(part);
            // Vertex data is eight floats per vertex with UV at offsets 3 and 4. Counts must form
            // whole triangles, from 3 to 300,000 vertices.
            int vertices = mesh.vertices().length / 8;
            if (vertices < 3 || vertices > 300_000 || vertices % 3 != 0)
                throw new IOException("Invalid anatomical part size");
            float[] bounds = GlbModel.array(
                    mesh.primitive().getAsJsonObject("extras"), "bounds", 6);
            // Bounds hold minimum x,y,z, then maximum x,y,z.
            for (int axis = 0; axis < 3; axis++) if (bounds[axis] > bounds[axis + 3])
                throw new IOException("Reversed bounds");
            float[] positions = mesh.positions();
            float[] uv = new float[vertices * 2];
            boolean[] cut = new boolean[vertices];
            // _CUT names an accessor read as one float per vertex; values above .5 mark a cut
            // vertex.
            int attribute = mesh.primitive().getAsJsonObject("attributes").get("_CUT").getAsInt();
            float[] cuts = model.floats(attribute, 1);
            if (cuts.length != vertices) throw new IOException("Invalid anatomical cut attributes");
            for (int vertex = 0; vertex < vertices; vertex++) {
                System.arraycopy(mesh.vertices(), vertex * 8 + 3, uv, vertex * 2, 2);
                cut[vertex] = cuts[vertex] > .5f;
            }
            parts[part] = new Part(bounds, positions, uv, cut);
        }
        return parts;
    }
}
