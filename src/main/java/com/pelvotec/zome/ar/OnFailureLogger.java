package com.pelvotec.zome.ar;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

/**
 * A single stateless listener shared by every scan task. It logs failures under "ARCamera".
 */
final class OnFailureLogger implements OnFailureListener {
    public static final OnFailureLogger instance;

    @Override
    public final void onFailure(Exception e) {
        String message = e.getMessage();
        Log.e("ARCamera", "qrDetector error " + message);

    }
    static {
        OnFailureLogger logger = new OnFailureLogger();
        instance = logger;
    }

    OnFailureLogger() {
    }
}
