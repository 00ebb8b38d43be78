/*
 * Sets how DeploymentInfo markers look on a Google Map when grouped by a maps-utils
 * ClusterManager. Grouped markers use a hue-0 default pin. Single items are coloured by deployment
 * status, titled with their line and station numbers, and given getSign as the snippet.
 */
package com.torvetor.fdt.solofdt.ui;

import android.content.Context;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.clustering.Cluster;
import com.google.maps.android.clustering.ClusterManager;
import com.google.maps.android.clustering.view.DefaultClusterRenderer;
import com.torvetor.fdt.solofdt.bean.DeploymentInfo;

public final class DeploymentClusterRenderer extends DefaultClusterRenderer<DeploymentInfo> {
    public DeploymentClusterRenderer(Context context, GoogleMap mMap,
            ClusterManager<DeploymentInfo> mClusterManager) {
        // The application context is passed on, so the renderer does not keep the calling context.
        super(context.getApplicationContext(), mMap, mClusterManager);
    }

    @Override
    protected void onBeforeClusterRendered(Cluster<DeploymentInfo> cluster, MarkerOptions markerOptions) {
        // The default step runs first, so the icon set on the next line replaces whatever icon it
        // chose.
        super.onBeforeClusterRendered(cluster, markerOptions);
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(0.0f));
    }

    @Override
    protected void onBeforeClusterItemRendered(DeploymentInfo deploymentInfo, MarkerOptions markerOptions) {
        // status 0 gets hue 0 (red), any other status hue 210 (azure)
        markerOptions.icon(BitmapDescriptorFactory.defaultMarker(deploymentInfo.getDeployment_status() == 0 ? 0.0f : 210.0f))
                .title(deploymentInfo.getLine_no() + "  " + deploymentInfo.getStation_no());
        markerOptions.snippet(deploymentInfo.getSign());
    }
}
