// Stand-in for android-maps-utils' DefaultClusterRenderer (shrunk name b): puts the clusters on the
// map anew, a cluster of at least four items as one marker titled with its size, a smaller one as
// its items' markers, each through the hooks that subclasses override.
package com.google.maps.android.a.b;

import android.content.Context;

import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.a.a_2;
import com.google.maps.android.a.b_2;
import com.google.maps.android.a.c;

import java.util.Collection;

public class b<T extends b_2> {
    private static final int minClusterSize = 4;
    private final com.google.android.gms.maps.c map;

    public b(Context context, com.google.android.gms.maps.c map, c<T> manager) {
        this.map = map;
    }

    public void onClustersChanged(Collection<? extends a_2<T>> clusters) {
        map.clear();
        for (a_2<T> cluster : clusters) {
            if (cluster.getSize() >= minClusterSize) {
                MarkerOptions options = new MarkerOptions().position(cluster.getPosition());
                a(cluster, options);
                map.addMarker(options);
            } else {
                for (T item : cluster.getItems()) {
                    MarkerOptions options = new MarkerOptions().position(item.getPosition());
                    a(item, options);
                    map.addMarker(options);
                }
            }
        }
    }

    /** Before a cluster's marker is added. */
    protected void a(a_2<T> cluster, MarkerOptions markerOptions) {
        markerOptions.a(String.valueOf(cluster.getSize()));
    }

    /** Before an item's marker is added. */
    protected void a(T item, MarkerOptions markerOptions) {
    }
}
