// Stand-in for the Presage SDK: callbacks of an ad request.
// Written from this app's callers only. This is not the real SDK.
package io.presage.utils;

public interface IADHandler {

    void onAdNotFound();

    void onAdFound();

    void onAdError(int errorCode);

    void onAdDisplayed();

    void onAdClosed();
}
