// Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdate,
// which can't run here (the real maps library needs the Play services app). Written for
// this project: holds the bounds and padding that GoogleMap.animateCamera fits the camera to.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdate {
    final LatLngBounds bounds;
    final int padding;

    CameraUpdate(LatLngBounds bounds, int padding) {
        this.bounds = bounds;
        this.padding = padding;
    }
}
