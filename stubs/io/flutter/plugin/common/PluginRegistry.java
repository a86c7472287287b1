// Stand-in for the Flutter engine's PluginRegistry: what a plugin registered the old way gets.
package io.flutter.plugin.common;

import android.app.Activity;

public interface PluginRegistry {
    /**
     * Flutter's Registrar has many more methods, such as textures().
     */
    interface Registrar {
        Activity activity();

        BinaryMessenger messenger();

        Registrar addRequestPermissionsResultListener(RequestPermissionsResultListener listener);
    }

    interface RequestPermissionsResultListener {
        boolean onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults);
    }
}
