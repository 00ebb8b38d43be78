// Stand-in for android-maps-utils' Bounds (shrunk name), as the first commit's point quadtree reads
// it: a = minX, b = minY, c = maxX, d = maxY, e = midX, f = midY.
package com.google.maps.android.b;

public class a_2 {
    public final double a;
    public final double b;
    public final double c;
    public final double d;
    public final double e;
    public final double f;

    public a_2(double minX, double maxX, double minY, double maxY) {
        this.a = minX;
        this.b = minY;
        this.c = maxX;
        this.d = maxY;
        this.e = (minX + maxX) / 2;
        this.f = (minY + maxY) / 2;
    }

    /** Whether the point lies inside, edges included. */
    public boolean a(double x, double y) {
        return a <= x && x <= c && b <= y && y <= d;
    }

    public boolean a(com.google.maps.android.b.b point) {
        return a(point.a, point.b);
    }

    /** Whether the two bounds overlap. */
    public boolean a(a_2 other) {
        return other.a < c && a < other.c && other.b < d && b < other.d;
    }

    /** Whether the other bounds lie wholly inside these. */
    public boolean b(a_2 other) {
        return other.a >= a && other.c <= c && other.b >= b && other.d <= d;
    }
}
