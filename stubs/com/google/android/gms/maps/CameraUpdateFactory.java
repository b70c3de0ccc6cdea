// Stand-in for the Google Play services class com.google.android.gms.maps.CameraUpdateFactory,
// which can't run here (the real maps library needs the Play services app). Written for
// this project: creates the CameraUpdate that fits a LatLngBounds into the map view.
package com.google.android.gms.maps;

import com.google.android.gms.maps.model.LatLngBounds;

public final class CameraUpdateFactory {
    private CameraUpdateFactory() {
    }

    public static CameraUpdate newLatLngBounds(LatLngBounds bounds, int padding) {
        return new CameraUpdate(bounds, padding);
    }
}
