// Stand-in for android-maps-utils' Bounds, as the app's point quadtree reads it: an
// axis-aligned box with its middle.
package com.google.maps.android.geometry;

public class Bounds {
    public final double minX;
    public final double minY;
    public final double maxX;
    public final double maxY;
    public final double midX;
    public final double midY;

    public Bounds(double minX, double maxX, double minY, double maxY) {
        this.minX = minX;
        this.minY = minY;
        this.maxX = maxX;
        this.maxY = maxY;
        this.midX = (minX + maxX) / 2;
        this.midY = (minY + maxY) / 2;
    }

    /** Whether the point lies inside, edges included. */
    public boolean contains(double x, double y) {
        return minX <= x && x <= maxX && minY <= y && y <= maxY;
    }

    public boolean contains(Point point) {
        return contains(point.x, point.y);
    }

    /** Whether the two bounds overlap. */
    public boolean intersects(Bounds other) {
        return other.minX < maxX && minX < other.maxX && other.minY < maxY && minY < other.maxY;
    }

    /** Whether the other bounds lie wholly inside these. */
    public boolean contains(Bounds other) {
        return other.minX >= minX && other.maxX <= maxX && other.minY >= minY && other.maxY <= maxY;
    }
}
