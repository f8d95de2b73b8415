// Stand-in for the Presage SDK: a singleton that never has an ad. adToServe() reports
// onAdNotFound later, posted to the main thread. Written from this app's callers only. This is
// not the real SDK.
package io.presage;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import io.presage.utils.IADHandler;

public final class Presage {

    private static Presage instance;

    private Presage() {
    }

    public static synchronized Presage getInstance() {
        if (instance == null) {
            instance = new Presage();
        }
        return instance;
    }

    public void setContext(Context context) {
        // Nothing is kept: the stand-in never needs a context.
    }

    public void start() {
        // Nothing to start.
    }

    public void adToServe(String type, final IADHandler handler) {
        new Handler(Looper.getMainLooper()).post(new Runnable() {
            @Override
            public void run() {
                if (handler != null) {
                    handler.onAdNotFound();
                }
            }
        });
    }
}
