// Stand-in for android-maps-utils' Cluster (shrunk name): items grouped under one position.
package com.google.maps.android.a;

import com.google.android.gms.maps.model.LatLng;

import java.util.Collection;

public interface a_2<T extends b_2> {
    LatLng getPosition();

    Collection<T> getItems();

    int getSize();
}
