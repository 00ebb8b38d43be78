// Stand-in for android-maps-utils' ClusterManager with its distance-based
// algorithm: items are put in the app's point quadtree by their Mercator position, and
// each item not yet taken gathers the untaken items within 100 pixels around it at the map's zoom;
// the clusters go to the renderer.
package com.google.maps.android.clustering;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.google.maps.android.geometry.Bounds;
import com.google.maps.android.geometry.Point;
import com.google.maps.android.projection.SphericalMercatorProjection;
import com.google.maps.android.quadtree.PointQuadTree;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

public class ClusterManager<T extends ClusterItem> {
    private static final int maxDistance = 100;
    private final GoogleMap map;
    private final List<T> items = new ArrayList<>();
    private DefaultClusterRenderer<T> renderer;

    /**
     * The renderer stays null until setRenderer, whereas android-maps-utils' constructor makes a
     * DefaultClusterRenderer itself.
     */
    public ClusterManager(Context context, GoogleMap map) {
        this.map = map;
    }

    public void setRenderer(DefaultClusterRenderer<T> renderer) {
        this.renderer = renderer;
    }

    public void addItems(Collection<T> items) {
        this.items.addAll(items);
    }

    public void clearItems() {
        items.clear();
    }

    /**
     * Clusters and renders at once on the calling thread; android-maps-utils runs the clustering
     * in a background task and renders afterwards.
     */
    public void cluster() {
        SphericalMercatorProjection projection = new SphericalMercatorProjection(1);
        PointQuadTree<QuadItem<T>> tree = new PointQuadTree<>(0, 1, 0, 1);
        List<QuadItem<T>> quadItems = new ArrayList<>();
        for (T item : items) {
            QuadItem<T> quadItem = new QuadItem<>(item, projection.toPoint(item.getPosition()));
            quadItems.add(quadItem);
            tree.add(quadItem);
        }
        // The fractional zoom is used as it is, where the library's distance-based algorithm first
        // truncates the zoom to an integer.
        double halfSpan = maxDistance / Math.pow(2, map.getZoom()) / 256 / 2;
        Set<QuadItem<T>> taken = new HashSet<>();
        List<Cluster<T>> clusters = new ArrayList<>();
        for (QuadItem<T> candidate : quadItems) {
            if (taken.contains(candidate)) {
                continue;
            }
            Point p = candidate.point;
            StaticCluster<T> cluster = new StaticCluster<>(candidate.item.getPosition());
            for (QuadItem<T> near : tree.search(new Bounds(p.x - halfSpan, p.x + halfSpan, p.y - halfSpan, p.y + halfSpan))) {
                if (taken.add(near)) {
                    cluster.items.add(near.item);
                }
            }
            clusters.add(cluster);
        }
        renderer.onClustersChanged(clusters);
    }

    private static final class QuadItem<T> implements PointQuadTree.Item {
        final T item;
        final Point point;

        QuadItem(T item, Point point) {
            this.item = item;
            this.point = point;
        }

        @Override
        public Point getPoint() {
            return point;
        }
    }

    /** A cluster at the position of the item that gathered it. */
    private static final class StaticCluster<T extends ClusterItem> implements Cluster<T> {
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
