// Stand-in for android-maps-utils' ClusterManager (shrunk name c) with its distance-based
// algorithm: items are put in the first commit's point quadtree by their Mercator position, and
// each item not yet taken gathers the untaken items within 100 pixels around it at the map's zoom;
// the clusters go to the renderer.
package com.google.maps.android.a;

import android.content.Context;

import com.google.android.gms.maps.model.LatLng;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class c<T extends b_2> {
    private static final int maxDistance = 100;
    private final com.google.android.gms.maps.c map;
    private final List<T> items = new ArrayList<>();
    private com.google.maps.android.a.b.b<T> renderer;

    public c(Context context, com.google.android.gms.maps.c map) {
        this.map = map;
    }

    public void setRenderer(com.google.maps.android.a.b.b<T> renderer) {
        this.renderer = renderer;
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    public void cluster() {
        com.google.maps.android.c.b projection = new com.google.maps.android.c.b(1);
        com.google.maps.android.d.a_2<QuadItem<T>> tree = new com.google.maps.android.d.a_2<>(0, 1, 0, 1);
        List<QuadItem<T>> quadItems = new ArrayList<>();
        for (T item : items) {
            QuadItem<T> quadItem = new QuadItem<>(item, projection.a(item.getPosition()));
            quadItems.add(quadItem);
            tree.a(quadItem);
        }
        double halfSpan = maxDistance / Math.pow(2, map.getZoom()) / 256 / 2;
        Set<QuadItem<T>> taken = new HashSet<>();
        List<a_2<T>> clusters = new ArrayList<>();
        for (QuadItem<T> candidate : quadItems) {
            if (taken.contains(candidate)) {
                continue;
            }
            com.google.maps.android.b.b p = candidate.point;
            StaticCluster<T> cluster = new StaticCluster<>(candidate.item.getPosition());
            for (QuadItem<T> near : tree.a(new com.google.maps.android.b.a_2(p.a - halfSpan, p.a + halfSpan, p.b - halfSpan, p.b + halfSpan))) {
                if (taken.add(near)) {
                    cluster.items.add(near.item);
                }
            }
            clusters.add(cluster);
        }
        renderer.onClustersChanged(clusters);
    }

    private static final class QuadItem<T> implements com.google.maps.android.d.a_2.a_3 {
        final T item;
        final com.google.maps.android.b.b point;

        QuadItem(T item, com.google.maps.android.b.b point) {
            this.item = item;
            this.point = point;
        }

        @Override
        public com.google.maps.android.b.b d() {
            return point;
        }
    }

    /** A cluster at the position of the item that gathered it. */
    private static final class StaticCluster<T extends b_2> implements a_2<T> {
        private final LatLng position;
        final List<T> items = new ArrayList<>();

        StaticCluster(LatLng position) {
            this.position = position;
        }

        @Override
        public LatLng getPosition() {
            return position;
        }

        @Override
        public Collection<T> getItems() {
            return items;
        }

        @Override
        public int getSize() {
            return items.size();
        }
    }
}
