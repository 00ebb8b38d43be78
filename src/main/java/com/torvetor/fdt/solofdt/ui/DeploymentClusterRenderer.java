package com.torvetor.fdt.solofdt.ui;

import android.content.Context;

import com.google.android.gms.maps.model.MarkerOptions;
import com.torvetor.fdt.solofdt.bean.DeploymentInfo;

public final class DeploymentClusterRenderer extends com.google.maps.android.a.b.b<DeploymentInfo> {
    public DeploymentClusterRenderer(Context context, com.google.android.gms.maps.c mMap,
            com.google.maps.android.a.c<DeploymentInfo> mClusterManager) {
        // The application context keeps the renderer from holding a reference to the calling
        // Activity.
        super(context.getApplicationContext(), mMap, mClusterManager);
    }

    @Override
    protected void a(com.google.maps.android.a.a_2<DeploymentInfo> cluster, MarkerOptions markerOptions) {
        super.a(cluster, markerOptions);
        // Runs after the default setup, so every cluster gets the same 0.0f argument as status-0
        // items.
        markerOptions.a(com.google.android.gms.maps.model.b.a(0.0f));
    }

    @Override
    protected void a(DeploymentInfo deploymentInfo, MarkerOptions markerOptions) {
        // status 0 gets hue 0 (red), any other status hue 210 (azure)
        markerOptions.a(com.google.android.gms.maps.model.b.a(deploymentInfo.getDeployment_status() == 0 ? 0.0f : 210.0f))
                .a(deploymentInfo.getLine_no() + "  " + deploymentInfo.getStation_no());
        markerOptions.b(deploymentInfo.getSign());
    }
}
