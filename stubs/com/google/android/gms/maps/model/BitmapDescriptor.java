// Stand-in for the Google Play services class com.google.android.gms.maps.model.BitmapDescriptor,
// which can't run here (the real maps library needs the Play services app). Written for
// this project: it simply holds the bitmap used as a marker icon.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptor {
    private final Bitmap bitmap;

    BitmapDescriptor(Bitmap bitmap) {
        this.bitmap = bitmap;
    }

    // Test access, not part of the real API.
    public Bitmap getBitmap() {
        return bitmap;
    }
}
