// Stand-in for the Facebook Audience Network SDK: a banner that is an empty View. loadAd() only
// logs; nothing is ever drawn. Written from this app's callers only. This is not the real SDK.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private static final String TAG = "AdView";

    private final String placementId;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
    }

    public void loadAd() {
        Log.i(TAG, "Banner requested for placement " + placementId + " (stand-in, shows nothing)");
    }
}
