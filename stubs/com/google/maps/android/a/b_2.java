// Stand-in for android-maps-utils' ClusterItem (shrunk name): anything with a position on the map.
package com.google.maps.android.a;

import com.google.android.gms.maps.model.LatLng;

public interface b_2 {
    LatLng getPosition();
}
