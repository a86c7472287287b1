// Stand-in for the Flutter engine's ShimPluginRegistry: gives plugins written for the old
// Registrar the engine's messenger, activity and permission answers.
package io.flutter.embedding.engine.plugins.shim;

import android.app.Activity;

import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.PluginRegistry;

public class ShimPluginRegistry implements PluginRegistry {
    private final FlutterEngine engine;

    public ShimPluginRegistry(FlutterEngine engine) {
        this.engine = engine;
    }

    /**
     * Every key gets a fresh Registrar here; the real ShimPluginRegistry throws for a key already
     * in use.
     */
    public Registrar registrarFor(String pluginKey) {
        return new Registrar() {
            @Override
            public Activity activity() {
                return engine.getActivity();
            }

            @Override
            public BinaryMessenger messenger() {
                return engine.getDartExecutor().getBinaryMessenger();
            }

            @Override
            public Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener) {
                engine.addRequestPermissionsResultListener(listener);
                return this;
            }
        };
    }
}
