// Stand-in for Google Maps' GoogleMap with its MapView: a plain view that keeps a
// camera and the markers added, draws each as a dot in its hue with its title, pans when dragged
// and reports a tapped marker. Web Mercator, a world of 256 * 2^zoom pixels.
package com.google.android.gms.maps;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.Color;
import android.graphics.Paint;
import android.graphics.Point;
import android.util.AttributeSet;
import android.view.MotionEvent;
import android.view.View;

import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.maps.android.projection.SphericalMercatorProjection;

import java.util.ArrayList;
import java.util.List;

public class GoogleMap extends View {
    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    public interface OnMarkerClickListener {
        boolean onMarkerClick(Marker marker);
    }

    private final List<Marker> markers = new ArrayList<>();
    private final Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
    private final float dp = getResources().getDisplayMetrics().density;
    private LatLng target = new LatLng(0, 0);
    private float zoom = 2;
    private OnCameraIdleListener idleListener;
    private OnMarkerClickListener clickListener;
    private float lastX;
    private float lastY;
    private boolean dragged;

    public GoogleMap(Context context, AttributeSet attrs) {
        super(context, attrs);
        paint.setTextSize(12 * dp);
    }

    public Marker addMarker(MarkerOptions options) {
        Marker marker = new Marker(options);
        markers.add(marker);
        invalidate();
        return marker;
    }

    /**
     * Google Maps' GoogleMap has no such getter; this one hands out the live list, so changing it
     * changes what is drawn and tapped.
     */
    public List<Marker> getMarkers() {
        return markers;
    }

    public void clear() {
        markers.clear();
        invalidate();
    }

    /**
     * Takes the target and zoom directly, where Google Maps' moveCamera takes a CameraUpdate; the
     * idle listener is called before this returns.
     */
    public void moveCamera(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
        invalidate();
        cameraIdle();
    }

    public float getZoom() {
        return zoom;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        idleListener = listener;
    }

    public void setOnMarkerClickListener(OnMarkerClickListener listener) {
        clickListener = listener;
    }

    private double worldSize() {
        return 256 * Math.pow(2, zoom);
    }

    private com.google.maps.android.geometry.Point toWorld(LatLng latLng) {
        return new SphericalMercatorProjection(worldSize()).toPoint(latLng);
    }

    /** The inverse of the projection: a world pixel back to latitude and longitude. */
    private LatLng fromWorld(double x, double y) {
        double w = worldSize();
        double latitude = Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y / w))));
        return new LatLng(latitude, (x / w - 0.5) * 360);
    }

    public Point toScreenLocation(LatLng latLng) {
        com.google.maps.android.geometry.Point point = toWorld(latLng);
        com.google.maps.android.geometry.Point centre = toWorld(target);
        return new Point((int) Math.round(point.x - centre.x + getWidth() / 2.0), (int) Math.round(point.y - centre.y + getHeight() / 2.0));
    }

    private LatLng fromScreenLocation(float x, float y) {
        com.google.maps.android.geometry.Point centre = toWorld(target);
        return fromWorld(centre.x + x - getWidth() / 2.0, centre.y + y - getHeight() / 2.0);
    }

    /** The area the view shows. */
    public LatLngBounds getVisibleBounds() {
        return new LatLngBounds(fromScreenLocation(0, getHeight()), fromScreenLocation(getWidth(), 0));
    }

    private void cameraIdle() {
        if (idleListener != null) {
            idleListener.onCameraIdle();
        }
    }

    @Override
    protected void onSizeChanged(int w, int h, int oldw, int oldh) {
        cameraIdle();
    }

    @Override
    protected void onDraw(Canvas canvas) {
        for (Marker marker : markers) {
            Point p = toScreenLocation(marker.getPosition());
            paint.setColor(Color.HSVToColor(new float[]{marker.getHue(), 1, 1}));
            canvas.drawCircle(p.x, p.y, 6 * dp, paint);
            // Each title is drawn beside its dot at all times, while Google Maps shows a title
            // only in the info window of a tapped marker.
            if (marker.getTitle() != null) {
                paint.setColor(Color.BLACK);
                canvas.drawText(marker.getTitle(), p.x + 8 * dp, p.y + 4 * dp, paint);
            }
        }
    }

    /** A drag pans the map; a touch let go where it began taps the nearest marker within 16 dp. */
    @Override
    public boolean onTouchEvent(MotionEvent event) {
        switch (event.getActionMasked()) {
            case MotionEvent.ACTION_DOWN:
                lastX = event.getX();
                lastY = event.getY();
                dragged = false;
                break;
            case MotionEvent.ACTION_MOVE:
                if (dragged || Math.hypot(event.getX() - lastX, event.getY() - lastY) > 8 * dp) {
                    target = fromScreenLocation(getWidth() / 2f + lastX - event.getX(), getHeight() / 2f + lastY - event.getY());
                    lastX = event.getX();
                    lastY = event.getY();
                    dragged = true;
                    invalidate();
                }
                break;
            case MotionEvent.ACTION_UP:
                if (dragged) {
                    cameraIdle();
                } else if (clickListener != null) {
                    Marker nearest = null;
                    double best = 16 * dp;
                    for (Marker marker : markers) {
                        Point p = toScreenLocation(marker.getPosition());
                        double distance = Math.hypot(p.x - event.getX(), p.y - event.getY());
                        if (distance <= best) {
                            best = distance;
                            nearest = marker;
                        }
                    }
                    if (nearest != null) {
                        // The listener's answer is ignored: returning false here neither moves the
                        // camera to the marker nor opens its info window, which Google Maps does
                        // by default.
                        clickListener.onMarkerClick(nearest);
                    }
                }
                break;
        }
        return true;
    }
}
