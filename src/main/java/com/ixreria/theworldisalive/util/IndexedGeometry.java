package com.ixreria.theworldisalive.util;

import java.util.Arrays;

/**
 * Indexed triangle mesh with eight floats per vertex.
 *
 * @param vertices interleaved vertex data, eight floats per vertex
 * @param indices triangle indices into {@code vertices}
 */
public record IndexedGeometry(float[] vertices, int[] indices) {
    /**
     * Compacts vertex storage while preserving indexed topology.
     */
    public static IndexedGeometry referencedOnly(float[] vertices, int[] indices) {
        // Rejects empty or ragged buffers up front, so the division by eight below is exact and
        // every index triple is complete.
        if (vertices.length == 0 || vertices.length % 8 != 0 || indices.length == 0 || indices.length % 3 != 0) {
            throw new IllegalArgumentException("Invalid indexed triangle mesh");
        }

        int[] map = new int[vertices.length / 8];
        Arrays.fill(map, -1);
        int count = 0;
        // Numbers vertices in order of first reference, so the compacted buffer follows index
        // order rather than the original vertex order.
        for (int index : indices) {
            if (index < 0 || index >= map.length) {
                throw new IllegalArgumentException("Index outside vertex buffer");
            }
            if (map[index] < 0) {
                map[index] = count++;
            }
        }

        // When every vertex is referenced the input arrays themselves are returned, not copies.
        boolean dense = count == map.length;
        if (dense) {
            return new IndexedGeometry(vertices, indices);
        }

        float[] compact = new float[count * 8];
        int[] compactIndices = new int[indices.length];
        for (int oldIndex = 0; oldIndex < map.length; oldIndex++) {
            if (map[oldIndex] >= 0) {
                // Each referenced vertex is copied to its new slot once; indices are remapped
                // afterwards.
                System.arraycopy(vertices, oldIndex * 8, compact, map[oldIndex] * 8, 8);
            }
        }
        for (int i = 0; i < indices.length; i++) {
            compactIndices[i] = map[indices[i]];
        }
        return new IndexedGeometry(compact, compactIndices);
    }
}
