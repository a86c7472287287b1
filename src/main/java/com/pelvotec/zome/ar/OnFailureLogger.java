/*
 * Single shared, stateless failure listener that logs a task's exception message under the
 * "ARCamera" tag; QrCodeScanner attaches it to every barcode scan task.
 */
package com.pelvotec.zome.ar;

import android.util.Log;

import com.google.android.gms.tasks.OnFailureListener;

final class OnFailureLogger implements OnFailureListener {
    public static final OnFailureLogger instance = new OnFailureLogger();

    @Override
    public final void onFailure(Exception e) {
        Log.e("ARCamera", "qrDetector error " + e.getMessage());
    }

    OnFailureLogger() {
    }
}
