// Stand-in for the Facebook Audience Network SDK: an interstitial that always "loads". loadAd()
// reports onAdLoaded later, posted to the main thread, to whichever listener is set by then.
// show() only logs. Written from this app's callers only. This is not the real SDK.
package com.facebook.ads;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;
import android.util.Log;

public class InterstitialAd implements Ad {

    private static final String TAG = "InterstitialAd";

    private final Handler handler = new Handler(Looper.getMainLooper());
    private final String placementId;
    private InterstitialAdListener listener;
    private boolean loaded;

    private final Runnable reportLoaded = new Runnable() {
        @Override
        public void run() {
            loaded = true;
            // The listener is read now, not when loadAd() was called.
            InterstitialAdListener current = listener;
            if (current != null) {
                current.onAdLoaded(InterstitialAd.this);
            }
        }
    };

    public InterstitialAd(Context context, String placementId) {
        this.placementId = placementId;
    }

    public void setAdListener(InterstitialAdListener listener) {
        this.listener = listener;
    }

    public void loadAd() {
        handler.post(reportLoaded);
    }

    public boolean isAdLoaded() {
        return loaded;
    }

    public void show() {
        Log.i(TAG, "Interstitial shown for placement " + placementId + " (stand-in)");
    }

    public void destroy() {
        // A destroyed ad reports nothing more.
        handler.removeCallbacks(reportLoaded);
        listener = null;
        loaded = false;
    }
}
