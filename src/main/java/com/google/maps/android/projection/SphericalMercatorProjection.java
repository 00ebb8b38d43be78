/*
 * Projects latitude/longitude with spherical Mercator into a square world worldWidth wide, so
 * longitude -180, 0 and 180 give x of 0, 0.5 and 1 times worldWidth.
 */
package com.google.maps.android.projection;

import com.google.android.gms.maps.model.LatLng;
import com.google.maps.android.geometry.Point;

public class SphericalMercatorProjection
{
  final double worldWidth;

  public SphericalMercatorProjection(double worldWidth)
  {
    this.worldWidth = worldWidth;
  }

  // Spherical Mercator: longitude maps linearly to x, latitude through the log-tangent to y.
  public Point toPoint(LatLng latLng)
  {
    double x = 0.5D + latLng.longitude / 360.0D;
    double sinLatitude = Math.sin(Math.toRadians(latLng.latitude));
    double logTerm = Math.log((1.0D + sinLatitude) / (1.0D - sinLatitude));
    // Dividing by -2π puts latitude 0 at y 0.5, and northern latitudes move toward 0.
    double y = 0.5D * logTerm / (-6.283185307179586D) + 0.5D;
    return new Point(this.worldWidth * x, y * this.worldWidth);
  }
}
