// Stand-in for the Google Play services class com.google.android.gms.ads.AdRequest, which
// can't run here (the real ads SDK needs the Play services app). Written for this project:
// an empty request object; no ads are fetched.
package com.google.android.gms.ads;

public final class AdRequest {
    private AdRequest() {
    }

    public static final class Builder {
        public AdRequest build() {
            return new AdRequest();
        }
    }
}
