// Stand-in for the Google Play services class
// com.google.android.gms.maps.model.BitmapDescriptorFactory, which can't run here (the real
// maps library needs the Play services app). Written for this project: wraps a bitmap in a
// BitmapDescriptor.
package com.google.android.gms.maps.model;

import android.graphics.Bitmap;

public final class BitmapDescriptorFactory {
    private BitmapDescriptorFactory() {
    }

    public static BitmapDescriptor fromBitmap(Bitmap image) {
        return new BitmapDescriptor(image);
    }
}
