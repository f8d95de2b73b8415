// Stand-in for the Facebook Audience Network SDK: the ad type handed to listener callbacks.
// Written from this app's callers only. This is not the real SDK.
package com.facebook.ads;

public interface Ad {
}
