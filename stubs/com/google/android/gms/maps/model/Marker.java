// Stand-in for the Google Play services class com.google.android.gms.maps.model.Marker,
// which can't run here (the real maps library needs the Play services app). Written for
// this project: a marker the GoogleMap stand-in keeps; showing its info window is
// delegated back to the map that created it.
package com.google.android.gms.maps.model;

import java.util.function.Consumer;
import java.util.function.Predicate;

public final class Marker {
    private final LatLng position;
    private String title;
    private final BitmapDescriptor icon;
    private final float anchorU;
    private final float anchorV;
    private final float zIndex;
    private final boolean draggable;
    private final boolean visible;
    private Object tag;
    private final Consumer<Marker> infoWindowShower;
    private final Predicate<Marker> infoWindowShown;

    // Used by GoogleMap.addMarker only; not part of the real API.
    public Marker(MarkerOptions options, Consumer<Marker> infoWindowShower,
            Predicate<Marker> infoWindowShown) {
        position = options.position;
        title = options.title;
        icon = options.icon;
        anchorU = options.anchorU;
        anchorV = options.anchorV;
        zIndex = options.zIndex;
        draggable = options.draggable;
        visible = options.visible;
        this.infoWindowShower = infoWindowShower;
        this.infoWindowShown = infoWindowShown;
    }

    public LatLng getPosition() {
        return position;
    }

    public void setTitle(String title) {
        this.title = title;
    }

    public String getTitle() {
        return title;
    }

    public void setTag(Object tag) {
        this.tag = tag;
    }

    public Object getTag() {
        return tag;
    }

    public boolean isInfoWindowShown() {
        return infoWindowShown.test(this);
    }

    public void showInfoWindow() {
        infoWindowShower.accept(this);
    }
}
