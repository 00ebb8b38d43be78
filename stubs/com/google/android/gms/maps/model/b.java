// Stand-in for Google Maps' BitmapDescriptorFactory (shrunk name).
package com.google.android.gms.maps.model;

public final class b {
    private b() {
    }

    /** The default marker in the given hue (0 red ... 210 azure ... 360). */
    public static a a(float hue) {
        return new a(hue);
    }
}
