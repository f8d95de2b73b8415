// Stand-in for the Google Mobile Ads SDK: ad callbacks, each a no-op to be overridden.
// Written from this app's callers only. This is not the real SDK.
package com.google.android.gms.ads;

public class AdListener {

    public void onAdClosed() {
    }

    public void onAdFailedToLoad(int errorCode) {
    }

    public void onAdLoaded() {
    }
}
