// Stand-in for Google Maps' Marker: what a marker was added with, as the map shows it.
package com.google.android.gms.maps.model;

public final class Marker {
    private final MarkerOptions options;

    public Marker(MarkerOptions options) {
        this.options = options;
    }

    public LatLng getPosition() {
        return options.getPosition();
    }

    public String getTitle() {
        return options.getTitle();
    }

    public String getSnippet() {
        return options.getSnippet();
    }

    /** The hue of its icon; a marker without one is the default red. */
    public float getHue() {
        return options.getIcon() == null ? 0f : options.getIcon().hue;
    }
}
