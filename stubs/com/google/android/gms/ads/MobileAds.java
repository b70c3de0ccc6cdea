// Stand-in for the Google Play services class com.google.android.gms.ads.MobileAds, which
// can't run here (the real ads SDK needs the Play services app). Written for this project:
// initialisation does nothing, as no ads are fetched or shown.
package com.google.android.gms.ads;

import android.content.Context;

public final class MobileAds {
    private MobileAds() {
    }

    public static void initialize(Context context, String applicationId) {
    }
}
