/*
 * Sets up the simulated device and starts MainActivity under Robolectric. launch adds whichever
 * motion sensors are missing, registers two cameras when there are none, makes the in-app install
 * service unbindable, creates the manifest's content providers once per process, and then builds
 * MainActivity with the given intent (or the default one) and brings it to resumed. Every step
 * first checks the state left by an earlier launch, so starting again in the same process adds no
 * second sensor, camera or provider.
 */
package com.pelvotec.zome.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.hardware.Sensor;
import android.hardware.camera2.CameraCharacteristics;
import android.hardware.camera2.CameraManager;
import android.hardware.camera2.CameraMetadata;
import android.hardware.SensorManager;
import android.util.Size;

import com.amazonaws.logging.LogFactory;
import com.pelvotec.zome.MainActivity;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowCameraCharacteristics;
import org.robolectric.shadows.ShadowSensor;
import org.robolectric.shadows.StreamConfigurationMapBuilder;

import java.util.Arrays;
import java.util.Comparator;

/**
 * The host's part of a start, as Android does it on a phone: the device's motion sensors and
 * cameras, the manifest's content providers (by initOrder), then MainActivity with the launch
 * intent, resumed.
 */
public final class AppHost {
    /**
     * Each of these types is added only when the sensor manager has no default sensor of that type
     * yet.
     */
    private static final int[] SENSORS = {Sensor.TYPE_ACCELEROMETER, Sensor.TYPE_GYROSCOPE, Sensor.TYPE_GRAVITY};
    /** Providers start once per process; tests start the app again in the same one. */
    private static boolean providersCreated;

    private AppHost() {
    }

    /**
     * A null intent builds MainActivity with Robolectric's default launch intent.
     */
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

        // The phone has a back camera with a flash and a front camera, and no Play Store (so no ARCore).
        CameraManager cameraManager = (CameraManager) application.getSystemService(Context.CAMERA_SERVICE);
        // Only when no camera exists, so a later launch does not register ids "0" and "1" a second
        // time.
        if (cameraManager.getCameraIdList().length == 0) {
            shadowOf(cameraManager).addCamera("0", camera(CameraMetadata.LENS_FACING_BACK, 90, true));
            shadowOf(cameraManager).addCamera("1", camera(CameraMetadata.LENS_FACING_FRONT, 270, false));
        }
        // bindService then fails for this action, so code that binds to the install service sees
        // that it is unavailable.
        shadowOf(application).declareActionUnbindable("com.google.android.play.core.install.BIND_INSTALL_SERVICE");

        ProviderInfo[] providers = application.getPackageManager()
                .getPackageInfo(application.getPackageName(), PackageManager.GET_PROVIDERS).providers;
        // Highest initOrder first, as Android orders them; for example orders 0, 100 and 10 are
        // created as 100, 10, 0.
        Arrays.sort(providers, Comparator.comparingInt((ProviderInfo p) -> p.initOrder).reversed());
        // After the first launch an empty array is iterated, so no provider is created twice in
        // one process.
        for (ProviderInfo provider : providersCreated ? new ProviderInfo[0] : providers) {
            Robolectric.buildContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class))
                    .create(provider);
        }
        // Set only after every provider was created; if Class.forName or create throws, it stays
        // false and the next launch creates all of them again.
        providersCreated = true;

        ActivityController<MainActivity> controller = intent == null
                ? Robolectric.buildActivity(MainActivity.class)
                : Robolectric.buildActivity(MainActivity.class, intent);
        // setup runs create, start, postCreate, resume and visible in order.
        return controller.setup();
    }

    /**
     * Builds one camera at hardware level LIMITED with only the backward-compatible capability;
     * each of the three output formats offers 640x480 and 320x240.
     */
    private static CameraCharacteristics camera(int facing, int orientation, boolean flash) {
        CameraCharacteristics characteristics = ShadowCameraCharacteristics.newCameraCharacteristics();
        ShadowCameraCharacteristics shadow = shadowOf(characteristics);
        shadow.set(CameraCharacteristics.LENS_FACING, facing);
        shadow.set(CameraCharacteristics.SENSOR_ORIENTATION, orientation);
        shadow.set(CameraCharacteristics.FLASH_INFO_AVAILABLE, flash);
        shadow.set(CameraCharacteristics.INFO_SUPPORTED_HARDWARE_LEVEL, CameraMetadata.INFO_SUPPORTED_HARDWARE_LEVEL_LIMITED);
        shadow.set(CameraCharacteristics.REQUEST_AVAILABLE_CAPABILITIES,
                new int[]{CameraMetadata.REQUEST_AVAILABLE_CAPABILITIES_BACKWARD_COMPATIBLE});
        StreamConfigurationMapBuilder sizes = StreamConfigurationMapBuilder.newBuilder();
        // The HAL formats of preview (PRIVATE), analysis (YUV_420_888) and still (JPEG) streams.
        for (int format : new int[]{0x22, 0x23, 0x21}) {
            sizes.addOutputSize(format, new Size(640, 480)).addOutputSize(format, new Size(320, 240));
        }
        shadow.set(CameraCharacteristics.SCALER_STREAM_CONFIGURATION_MAP, sizes.build());
        return characteristics;
    }
}
