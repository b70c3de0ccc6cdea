// Stand-in for the Google Play services interface com.google.android.gms.maps.OnMapReadyCallback,
// which can't run here (the real maps library needs the Play services app). Written for
// this project: SupportMapFragment.getMapAsync calls it with the fragment's GoogleMap.
package com.google.android.gms.maps;

public interface OnMapReadyCallback {
    void onMapReady(GoogleMap googleMap);
}
