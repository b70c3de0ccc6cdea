// Stand-in for the Google Play services class com.google.android.gms.maps.model.Polyline,
// which can't run here (the real maps library needs the Play services app). Written for
// this project: a line the GoogleMap stand-in keeps, with the points and style it was
// added with.
package com.google.android.gms.maps.model;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

public final class Polyline {
    private final List<LatLng> points;
    private final int color;
    private final float width;

    // Used by GoogleMap.addPolyline only; not part of the real API.
    public Polyline(PolylineOptions options) {
        points = Collections.unmodifiableList(new ArrayList<>(options.getPoints()));
        color = options.getColor();
        width = options.getWidth();
    }

    public List<LatLng> getPoints() {
        return points;
    }

    public int getColor() {
        return color;
    }

    public float getWidth() {
        return width;
    }
}
