/*
 * Per-type face dimensions and tracking range. FaceSpawner uses MOUNTAIN's vertical radius to set
 * how far below the cliff top a mountain face's origin sits.
 */
package com.nortevio.carasdelentorno.world;

public enum FaceType {
    MOUNTAIN(22, 24, 128.0),
    CAVE(12, 24, 96.0);

    private final int radiusX;
    private final int radiusY;
    private final double trackingRange;

    FaceType(int radiusX, int radiusY, double trackingRange) {
        this.radiusX = radiusX;
        this.radiusY = radiusY;
        this.trackingRange = trackingRange;
    }

    public int radiusX() { return radiusX; }
    public int radiusY() { return radiusY; }
    public double trackingRange() { return trackingRange; }
}
