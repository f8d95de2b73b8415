// Stand-in for the OneAudience SDK: init() does nothing.
// Written from this app's callers only. This is not the real SDK.
package com.oneaudience.sdk;

import android.content.Context;

public final class OneAudience {

    private OneAudience() {
    }

    public static void init(Context context, String apiKey) {
        // Nothing to set up.
    }
}
