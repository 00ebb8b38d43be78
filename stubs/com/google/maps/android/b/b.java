// Stand-in for android-maps-utils' Point (shrunk name): a point in projected map units.
package com.google.maps.android.b;

public class b {
    public final double a;
    public final double b;

    public b(double x, double y) {
        this.a = x;
        this.b = y;
    }
}
