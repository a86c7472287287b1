/*
 * Lifecycle callbacks driven by WorkerThread: start once, update each interval, stop once.
 */
package com.pelvotec.zome.opengl;

public interface Worker {
    void onStart();

    void onUpdate();

    void onStop();
}
