// Stand-in for the Facebook Audience Network SDK: the error passed to onError. The stand-in never
// fails, so nothing creates one. Written from this app's callers only. This is not the real SDK.
package com.facebook.ads;

public class AdError {
}
