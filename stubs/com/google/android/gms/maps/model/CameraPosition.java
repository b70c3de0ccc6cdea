// Stand-in for the Google Play services class com.google.android.gms.maps.model.CameraPosition,
// which can't run here (the real maps library needs the Play services app). Written for
// this project: the point the map camera looks at and its zoom level.
package com.google.android.gms.maps.model;

public final class CameraPosition {
    public final LatLng target;
    public final float zoom;

    // Used by GoogleMap; this two-argument form is the stand-in's own.
    public CameraPosition(LatLng target, float zoom) {
        this.target = target;
        this.zoom = zoom;
    }
}
