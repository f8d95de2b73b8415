// Stand-in for the Facebook Audience Network SDK: a banner that is an empty View. loadAd() only
// logs; nothing is ever drawn. Like a banner it is as high as its size says and no more, so the
// views beside it keep their room. Written from this app's callers only. This is not the real SDK.
package com.facebook.ads;

import android.content.Context;
import android.util.Log;
import android.view.View;

public class AdView extends View {

    private static final String TAG = "AdView";

    private final String placementId;
    private final AdSize adSize;

    public AdView(Context context, String placementId, AdSize adSize) {
        super(context);
        this.placementId = placementId;
        this.adSize = adSize;
    }

    @Override
    protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
        int height = Math.round(adSize.heightDp * getResources().getDisplayMetrics().density);
        setMeasuredDimension(getDefaultSize(0, widthMeasureSpec), resolveSize(height, heightMeasureSpec));
    }

    public void loadAd() {
        Log.i(TAG, "Banner requested for placement " + placementId + " (stand-in, shows nothing)");
    }

    public void destroy() {
        // The stand-in holds nothing to release.
    }
}
