// Stand-in for the game host (Minecraft 1.20.1 / Forge 47): a plain replacement written from the mod's calls, not the game's code.
package net.minecraft.core;

import java.util.Arrays;
import java.util.Iterator;

public enum Direction {
    DOWN(0, -1, "down", Axis.Y, 0, -1, 0),
    UP(1, -1, "up", Axis.Y, 0, 1, 0),
    NORTH(2, 2, "north", Axis.Z, 0, 0, -1),
    SOUTH(3, 0, "south", Axis.Z, 0, 0, 1),
    WEST(4, 1, "west", Axis.X, -1, 0, 0),
    EAST(5, 3, "east", Axis.X, 1, 0, 0);

    private static final Direction[] BY_3D = values();
    private final int data3d, data2d;
    private final String name;
    private final Axis axis;
    private final Vec3i normal;

    Direction(int data3d, int data2d, String name, Axis axis, int x, int y, int z) {
        this.data3d = data3d; this.data2d = data2d; this.name = name; this.axis = axis;
        this.normal = new Vec3i(x, y, z);
    }

    public int getStepX() { return normal.getX(); }
    public int getStepY() { return normal.getY(); }
    public int getStepZ() { return normal.getZ(); }
    public int m_122429_() { return getStepX(); }
    public int m_122431_() { return getStepZ(); }

    public Vec3i getNormal() { return normal; }
    public Vec3i m_122436_() { return getNormal(); }

    public Axis getAxis() { return axis; }
    public Axis m_122434_() { return getAxis(); }

    public String getName() { return name; }
    public String m_122433_() { return getName(); }

    public int get3DDataValue() { return data3d; }
    public int m_122411_() { return get3DDataValue(); }

    /**
     * A negative value wraps with floorMod here, so -1 gives EAST; the game's Direction takes the
     * absolute value of the remainder instead, so -1 gives UP there.
     */
    public static Direction from3DDataValue(int value) { return BY_3D[Math.floorMod(value, BY_3D.length)]; }
    public static Direction m_122376_(int value) { return from3DDataValue(value); }

    public static Direction byName(String name) {
        if (name == null) return null;
        for (Direction d : BY_3D) if (d.name.equals(name)) return d;
        return null;
    }
    public static Direction m_122402_(String name) { return byName(name); }

    /** Yaw of a horizontal direction: south 0, west 90, north 180, east 270 (vertical ones give 0). */
    public float toYRot() { return (data2d & 3) * 90.0F; }
    public float m_122435_() { return toYRot(); }

    public Direction getOpposite() {
        return switch (this) {
            case DOWN -> UP; case UP -> DOWN; case NORTH -> SOUTH;
            case SOUTH -> NORTH; case WEST -> EAST; case EAST -> WEST;
        };
    }
    public Direction m_122424_() { return getOpposite(); }

    /** Clockwise seen from above: north, east, south, west. */
    public Direction getClockWise() {
        return switch (this) {
            case NORTH -> EAST; case EAST -> SOUTH; case SOUTH -> WEST; case WEST -> NORTH;
            default -> throw new IllegalStateException("Unable to get Y-rotated facing of " + this);
        };
    }
    public Direction m_122427_() { return getClockWise(); }

    public Direction getCounterClockWise() {
        return switch (this) {
            case NORTH -> WEST; case WEST -> SOUTH; case SOUTH -> EAST; case EAST -> NORTH;
            default -> throw new IllegalStateException("Unable to get CCW facing of " + this);
        };
    }
    public Direction m_122428_() { return getCounterClockWise(); }

    @Override public String toString() { return name; }

    public enum Axis {
        X("x"), Y("y"), Z("z");

        private final String name;
        Axis(String name) { this.name = name; }

        public boolean isHorizontal() { return this != Y; }
        public boolean m_122479_() { return isHorizontal(); }
        @Override public String toString() { return name; }
    }

    public enum Plane implements Iterable<Direction> {
        HORIZONTAL(NORTH, EAST, SOUTH, WEST),
        VERTICAL(UP, DOWN);

        private final Direction[] faces;
        Plane(Direction... faces) { this.faces = faces; }

        @Override public Iterator<Direction> iterator() { return Arrays.asList(faces).iterator(); }
    }
}
