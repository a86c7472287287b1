/*
 * Process-wide singleton whose static initializer picks a random session UUID and builds a
 * per-session log file name from it; init only checks that its context is non-null.
 */
package com.pelvotec.zome.opengl;

import android.content.Context;

import kotlin.jvm.internal.Intrinsics;

import java.util.UUID;

public final class AppLogger {
    private static final UUID sessionId;
    private static final String logFileName;
    public static final AppLogger instance;

    public final void init(Context context) {
        Intrinsics.checkNotNullParameter(context, "context");
    }

    static {
        instance = new AppLogger();
        sessionId = UUID.randomUUID();
        logFileName = "ACME_" + sessionId + ".log";
    }

    private AppLogger() {
    }
}
