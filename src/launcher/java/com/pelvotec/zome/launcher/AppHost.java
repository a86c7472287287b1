package com.pelvotec.zome.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;

import com.amazonaws.logging.LogFactory;
import com.pelvotec.zome.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSensor;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The host's part of a start, as Android does it on a phone: the device's motion sensors, the
 * manifest's content providers (by initOrder), then MainActivity with the launch intent, resumed.
 */
public final class AppHost {
    public static final int[] SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY};
    /** Providers start once per process; tests start the app again in the same one. */
    private static boolean providersCreated;

    private AppHost() {
    }

    public static ActivityController<MainActivity> launch(Intent intent) throws Exception {
        // The AWS SDK logs every offline retry to the console under a test runner.
        LogFactory.setLevel(LogFactory.Level.ERROR);
        Application application = RuntimeEnvironment.getApplication();
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        for (int type : SENSORS) {
            if (sensorManager.getDefaultSensor(type) == null) {
                shadowOf(sensorManager).addSensor(ShadowSensor.newInstance(type));
            }
        }

        ProviderInfo[] providers = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        for (ProviderInfo provider : providersCreated ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        providersCreated = true;

        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        return controller.setup();
    }
}
