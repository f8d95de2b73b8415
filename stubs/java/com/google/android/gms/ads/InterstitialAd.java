// Stand-in for the Google Mobile Ads SDK: an interstitial that always "loads". loadAd() reports
// onAdLoaded later, posted to the main thread, to whichever listener is set by then (the app may
// set it after loadAd). show() only logs. Written from this app's callers only. This is not the
// real SDK.
package com.google.android.gms.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd {

    private static final String TAG = "InterstitialAd";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private String adUnitId;
    private AdListener listener;
    private boolean loaded;

    public InterstitialAd(Context context) {
    }

    public void setAdUnitId(String adUnitId) {
        this.adUnitId = adUnitId;
    }

    public void setAdListener(AdListener listener) {
        this.listener = listener;
    }

    public void loadAd(AdRequest request) {
        handler.post(new Runnable() {
            @Override
            public void run() {
                loaded = true;
                // The listener is read now, not when loadAd() was called.
                AdListener current = listener;
                if (current != null) {
                    current.onAdLoaded();
                }
            }
        });
    }

    public boolean isLoaded() {
        return loaded;
    }

    public void show() {
        Log.i(TAG, "Interstitial shown for ad unit " + adUnitId + " (stand-in)");
    }
}
