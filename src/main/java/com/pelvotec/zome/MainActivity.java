/*
 * Hosts the Flutter UI and connects native channels to the engine's binary messenger, then routes
 * Android callbacks into them. configureFlutterEngine registers the generated plugins and
 * initializes the logger. It then builds the push, permission, particle, deep link, sound, sensor
 * and AR channels. onCreate sends the launch intent to the deep link handler, and onNewIntent
 * sends later intents to both push notifications and deep links. Permission results go to
 * PermissionsChannel before the superclass sees them. The static block loads the "zomenative"
 * library once, when the class is loaded.
 */
package com.pelvotec.zome;

import android.content.Intent;
import android.os.Bundle;

import androidx.core.app.ActivityCompat;

import com.pelvotec.zome.ar.PlatformArPlugin;
import com.pelvotec.zome.opengl.AppLogger;
import com.pelvotec.zome.particles.ParticlesChannel;
import com.pelvotec.zome.pushnotifications.PushNotificationsPlugin;

import io.flutter.embedding.android.FlutterActivity;
import io.flutter.embedding.engine.FlutterEngine;
import io.flutter.embedding.engine.renderer.FlutterRenderer;
import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugins.GeneratedPluginRegistrant;

public final class MainActivity extends FlutterActivity implements ActivityCompat.OnRequestPermissionsResultCallback {
    private DeepLinkHandler deepLinkHandler;
    private PushNotificationsPlugin pushNotificationsChannel;
    private PermissionsChannel permissionsChannel;

    @Override
    public void configureFlutterEngine(FlutterEngine flutterEngine) {
        GeneratedPluginRegistrant.registerWith(flutterEngine);

        AppLogger.instance.init(this);

        pushNotificationsChannel =
                new PushNotificationsPlugin(this, flutterEngine.getDartExecutor().getBinaryMessenger());
        permissionsChannel =
                new PermissionsChannel(this, flutterEngine.getDartExecutor().getBinaryMessenger());

        BinaryMessenger messenger = flutterEngine.getDartExecutor().getBinaryMessenger();
        FlutterRenderer renderer = flutterEngine.getRenderer();
        // This and the later channel objects are constructed without keeping a reference in a
        // field.
        new ParticlesChannel(messenger, renderer);

        deepLinkHandler = new DeepLinkHandler(flutterEngine.getDartExecutor().getBinaryMessenger());
        new SoundEngineChannel(flutterEngine.getDartExecutor().getBinaryMessenger());
        new SensorEngine(this, flutterEngine.getDartExecutor().getBinaryMessenger());
        new PlatformArPlugin(this, messenger, renderer);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // FlutterActivity's onCreate sets up the engine and calls configureFlutterEngine, so
        // deepLinkHandler is only non-null after super.onCreate; moving this call above it would
        // dereference null.
        deepLinkHandler.handleIntent(getIntent());
    }

    @Override
    protected void onNewIntent(Intent intent) {
        super.onNewIntent(intent);

        // Push notifications see the new intent before deep-link handling runs.
        pushNotificationsChannel.onNewIntent(intent);

        deepLinkHandler.handleIntent(intent);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, String[] permissions, int[] grantResults) {
        // Guards against a permission result that arrives before configureFlutterEngine has built
        // the channel.
        if (permissionsChannel != null) {
            permissionsChannel.handlePermissionResult(requestCode, permissions, grantResults);
        }

        super.onRequestPermissionsResult(requestCode, permissions, grantResults);
    }

    static {
        System.loadLibrary("zomenative");
    }
}
