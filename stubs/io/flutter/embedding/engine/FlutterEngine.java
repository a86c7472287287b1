// Stand-in for the Flutter engine: holds the messenger, the texture registry and the activity's
// permission listeners. No Dart VM and no rendering.
package io.flutter.embedding.engine;

import android.app.Activity;

import io.flutter.embedding.engine.dart.DartExecutor;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.PluginRegistry;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class FlutterEngine {
    private final DartExecutor dartExecutor = new DartExecutor();
    private final FlutterRenderer renderer = new FlutterRenderer();
    private final Activity activity;
    private final List<PluginRegistry.RequestPermissionsResultListener> permissionListeners = new CopyOnWriteArrayList<>();

    /**
     * Built from the activity here; the real FlutterEngine takes a Context and has no getActivity.
     */
    public FlutterEngine(Activity activity) {
        this.activity = activity;
    }

    public DartExecutor getDartExecutor() {
        return dartExecutor;
    }

    public FlutterRenderer getRenderer() {
        return renderer;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addRequestPermissionsResultListener(PluginRegistry.RequestPermissionsResultListener listener) {
        permissionListeners.add(listener);
    }

    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        for (PluginRegistry.RequestPermissionsResultListener listener : permissionListeners) {
            listener.onRequestPermissionsResult(requestCode, permissions, grantResults);
        }
    }
}
