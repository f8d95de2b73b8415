// Stand-in for the Facebook Audience Network SDK: the banner size constant the app asks for (its
// height in dp). Written from this app's callers only. This is not the real SDK.
package com.facebook.ads;

public final class AdSize {

    public static final AdSize BANNER_HEIGHT_50 = new AdSize(50);

    final int heightDp;

    private AdSize(int heightDp) {
        this.heightDp = heightDp;
    }
}
