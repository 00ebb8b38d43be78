// Stand-in for Google Maps' BitmapDescriptor (shrunk name): here only the hue of a default marker.
package com.google.android.gms.maps.model;

public final class a {
    public final float hue;

    a(float hue) {
        this.hue = hue;
    }
}
