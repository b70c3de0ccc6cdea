// Stand-in for the Google Play services class com.google.android.gms.maps.GoogleMap, which
// can't run here (the real maps library needs the Play services app). Written for this
// project: it draws no map. It keeps the markers and polylines the app adds, tracks the
// camera (Web Mercator, 256 px tiles at zoom 0), shows info windows from the app's adapter
// inside a plain placeholder view whose colour follows the map type, and turns clicks on
// that view into map clicks.
package com.google.android.gms.maps;

import android.view.Gravity;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.ViewParent;
import android.widget.FrameLayout;

import com.google.android.gms.maps.model.CameraPosition;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.LatLngBounds;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;
import com.google.android.gms.maps.model.Polyline;
import com.google.android.gms.maps.model.PolylineOptions;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class GoogleMap {
    private static final double TILE_SIZE = 256;
    private static final float MIN_ZOOM = 2f;
    private static final float MAX_ZOOM = 21f;
    private static final int DEFAULT_WIDTH = 1080;
    private static final int DEFAULT_HEIGHT = 1920;

    public interface OnMapClickListener {
        void onMapClick(LatLng point);
    }

    public interface InfoWindowAdapter {
        View getInfoWindow(Marker marker);

        View getInfoContents(Marker marker);
    }

    public interface OnInfoWindowClickListener {
        void onInfoWindowClick(Marker marker);
    }

    public interface OnCameraIdleListener {
        void onCameraIdle();
    }

    private final List<Marker> markers = new ArrayList<>();
    private final List<Polyline> polylines = new ArrayList<>();
    private final int[] padding = new int[4];
    private int mapType = 1;
    private LatLng target = new LatLng(0, 0);
    private float zoom = MIN_ZOOM;

    private FrameLayout view;
    private float touchX = Float.NaN;
    private float touchY = Float.NaN;
    private Marker shownMarker;
    private View shownWindow;

    private OnMapClickListener mapClickListener;
    private InfoWindowAdapter infoWindowAdapter;
    private OnInfoWindowClickListener infoWindowClickListener;
    private OnCameraIdleListener cameraIdleListener;

    GoogleMap() {
    }

    // Called by SupportMapFragment with the placeholder view it created.
    void attachView(FrameLayout view) {
        hideInfoWindow();
        this.view = view;
        view.setBackgroundColor(colorFor(mapType));
        view.setOnTouchListener((v, event) -> {
            if (event.getActionMasked() == MotionEvent.ACTION_DOWN) {
                touchX = event.getX();
                touchY = event.getY();
            }
            return false;
        });
        view.setOnClickListener(v -> onViewClicked());
    }

    public void setPadding(int left, int top, int right, int bottom) {
        padding[0] = left;
        padding[1] = top;
        padding[2] = right;
        padding[3] = bottom;
    }

    public int getMapType() {
        return mapType;
    }

    public void setMapType(int type) {
        mapType = type;
        if (view != null) {
            view.setBackgroundColor(colorFor(type));
        }
    }

    public void clear() {
        markers.clear();
        polylines.clear();
        hideInfoWindow();
    }

    public Marker addMarker(MarkerOptions options) {
        if (options.getPosition() == null) {
            throw new IllegalArgumentException("no position in MarkerOptions");
        }
        Marker marker = new Marker(options, this::showInfoWindow, m -> m == shownMarker);
        markers.add(marker);
        return marker;
    }

    public Polyline addPolyline(PolylineOptions options) {
        Polyline polyline = new Polyline(options);
        polylines.add(polyline);
        return polyline;
    }

    /**
     * The camera jumps to the new position at once and the idle listener runs before animateCamera
     * returns; the real map animates over time and reports idle afterwards.
     */
    public void animateCamera(CameraUpdate update) {
        LatLngBounds bounds = update.bounds;
        LatLng sw = bounds.southwest;
        LatLng ne = bounds.northeast;
        target = new LatLng((sw.latitude + ne.latitude) / 2, (sw.longitude + ne.longitude) / 2);

        // Before the view has a size, the fit assumes a 1080 by 1920 view, whereas the real map
        // rejects a bounds update with padding only until the map has been laid out.
        double width = viewWidth() - 2.0 * update.padding - padding[0] - padding[2];
        double height = viewHeight() - 2.0 * update.padding - padding[1] - padding[3];
        double boundsWidth = (lngToX(ne.longitude) - lngToX(sw.longitude)) * TILE_SIZE;
        double boundsHeight = (latToY(sw.latitude) - latToY(ne.latitude)) * TILE_SIZE;
        double fit = MAX_ZOOM;
        if (boundsWidth > 0) {
            fit = Math.min(fit, log2(Math.max(width, 1) / boundsWidth));
        }
        if (boundsHeight > 0) {
            fit = Math.min(fit, log2(Math.max(height, 1) / boundsHeight));
        }
        fit = Math.max(MIN_ZOOM, Math.min(MAX_ZOOM, fit));
        float rounded = (float) fit;
        zoom = rounded > fit ? Math.nextDown(rounded) : rounded;

        if (cameraIdleListener != null) {
            cameraIdleListener.onCameraIdle();
        }
    }

    public CameraPosition getCameraPosition() {
        return new CameraPosition(target, zoom);
    }

    public void setOnMapClickListener(OnMapClickListener listener) {
        mapClickListener = listener;
    }

    public void setInfoWindowAdapter(InfoWindowAdapter adapter) {
        infoWindowAdapter = adapter;
    }

    public void setOnInfoWindowClickListener(OnInfoWindowClickListener listener) {
        infoWindowClickListener = listener;
    }

    public void setOnCameraIdleListener(OnCameraIdleListener listener) {
        cameraIdleListener = listener;
    }

    // Test access, not part of the real API.
    public List<Marker> getMarkers() {
        return Collections.unmodifiableList(new ArrayList<>(markers));
    }

    // Test access, not part of the real API.
    public List<Polyline> getPolylines() {
        return Collections.unmodifiableList(new ArrayList<>(polylines));
    }

    // Test access, not part of the real API: {left, top, right, bottom}.
    public int[] getPadding() {
        return padding.clone();
    }

    private void showInfoWindow(Marker marker) {
        if (!markers.contains(marker)) {
            return;
        }
        hideInfoWindow();
        if (infoWindowAdapter == null || view == null) {
            return;
        }
        View window = infoWindowAdapter.getInfoWindow(marker);
        if (window == null) {
            window = infoWindowAdapter.getInfoContents(marker);
        }
        if (window == null) {
            return;
        }
        ViewParent parent = window.getParent();
        if (parent instanceof ViewGroup) {
            ((ViewGroup) parent).removeView(window);
        }
        window.setOnClickListener(v -> {
            if (infoWindowClickListener != null) {
                infoWindowClickListener.onInfoWindowClick(marker);
            }
        });
        // The window is placed at the centre of the placeholder, not above the marker as on the
        // real map.
        view.addView(window, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER));
        shownMarker = marker;
        shownWindow = window;
    }

    private void hideInfoWindow() {
        if (shownWindow != null && view != null) {
            view.removeView(shownWindow);
        }
        shownWindow = null;
        shownMarker = null;
    }

    private void onViewClicked() {
        float x = touchX;
        float y = touchY;
        touchX = Float.NaN;
        touchY = Float.NaN;
        if (mapClickListener == null) {
            return;
        }
        // With no touch position recorded, as when the click is performed in code, the click is
        // reported at the camera target; the real map reports only touched points.
        if (Float.isNaN(x) || Float.isNaN(y)) {
            mapClickListener.onMapClick(target);
            return;
        }
        double worldSize = TILE_SIZE * Math.pow(2, zoom);
        double px = lngToX(target.longitude) * worldSize + (x - viewWidth() / 2.0);
        double py = latToY(target.latitude) * worldSize + (y - viewHeight() / 2.0);
        mapClickListener.onMapClick(new LatLng(yToLat(py / worldSize), xToLng(px / worldSize)));
    }

    private int viewWidth() {
        return hasSize() ? view.getWidth() : DEFAULT_WIDTH;
    }

    private int viewHeight() {
        return hasSize() ? view.getHeight() : DEFAULT_HEIGHT;
    }

    private boolean hasSize() {
        return view != null && view.getWidth() > 0 && view.getHeight() > 0;
    }

    private static int colorFor(int type) {
        switch (type) {
            case 1:
                return 0xffe9e5dc; // normal
            case 2:
                return 0xff2e4a36; // satellite
            case 3:
                return 0xffcfdcb4; // terrain
            case 4:
                return 0xff4a5a40; // hybrid
            default:
                return 0xfff0f0f0;
        }
    }

    // Web Mercator with the world as the unit square: x grows east, y grows south.
    private static double lngToX(double longitude) {
        return (longitude + 180) / 360;
    }

    private static double latToY(double latitude) {
        double sin = Math.sin(Math.toRadians(latitude));
        sin = Math.max(-0.9999, Math.min(0.9999, sin));
        return 0.5 - Math.log((1 + sin) / (1 - sin)) / (4 * Math.PI);
    }

    private static double xToLng(double x) {
        double longitude = x * 360 - 180;
        return ((longitude + 180) % 360 + 360) % 360 - 180;
    }

    private static double yToLat(double y) {
        y = Math.max(0, Math.min(1, y));
        return Math.toDegrees(Math.atan(Math.sinh(Math.PI * (1 - 2 * y))));
    }

    private static double log2(double value) {
        return Math.log(value) / Math.log(2);
    }
}
