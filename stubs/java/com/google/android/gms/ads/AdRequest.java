// Stand-in for the Google Mobile Ads SDK: an ad request that carries nothing.
// Written from this app's callers only. This is not the real SDK.
package com.google.android.gms.ads;

public final class AdRequest {

    private AdRequest() {
    }

    public static final class Builder {

        public Builder() {
        }

        public AdRequest build() {
            return new AdRequest();
        }
    }
}
