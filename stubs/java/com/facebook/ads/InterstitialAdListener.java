// Stand-in for the Facebook Audience Network SDK: callbacks of an interstitial ad.
// Written from this app's callers only. This is not the real SDK.
package com.facebook.ads;

public interface InterstitialAdListener {

    void onInterstitialDisplayed(Ad ad);

    void onInterstitialDismissed(Ad ad);

    void onError(Ad ad, AdError adError);

    void onAdLoaded(Ad ad);

    void onAdClicked(Ad ad);
}
