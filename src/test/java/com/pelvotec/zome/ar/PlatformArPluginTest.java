/*
 * Drives the platform_ar channel and its camera under Robolectric. Calls the platform makes back
 * to Dart are collected and flattened into "method payload" strings, so each test compares the
 * whole sequence: a cameraSupportUpdate after each support check, then cameraReady, cameraError or
 * cameraDisabled. Opening and closing the camera is asynchronous, so tests wait for a count of
 * messages instead of a fixed time. PlatformArPlugin.instance is static and outlives each test.
 */
package com.pelvotec.zome.ar;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageInfo;
import android.graphics.ImageFormat;
import android.hardware.camera2.CameraManager;
import android.media.ImageReader;
import android.os.Handler;
import android.os.Looper;

import androidx.camera.lifecycle.ProcessCameraProvider;

import com.pelvotec.zome.AppTest;
import com.pelvotec.zome.launcher.Reply;
import com.pelvotec.zome.launcher.Session;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import kotlin.Unit;

public class PlatformArPluginTest extends AppTest {
    private static final String AR = "platform_ar";

    @Before
    public void start() throws Exception {
        app.start(null);
    }

    @After
    public void forgetSupport() {
        // The static instance keeps its support status across tests, so setting it back to Unknown
        // starts each test from the same state.
        PlatformArPlugin.instance.setSupportStatus(SupportStatus.Unknown);
    }

    /** The platform's calls on platform_ar, as "method payload". */
    private List<String> toDart() {
        List<String> calls = new ArrayList<>();
        for (Session.Message message : app.on(AR)) {
            // Payloads are printed through toString, which is why support and ready build their
            // expected text in the same map format.
            calls.add(message.method + " " + message.payload);
        }
        return calls;
    }

    /** Lets the camera open or close until that many calls have reached Dart. */
    private void awaitCalls(int count) {
        app.settleUntil(() -> toDart().size() >= count, 5000);
    }

    private static String support(boolean ar) {
        // AR support and anchor images come from one flag here, and scene visualisation is false
        // in every case.
        return "cameraSupportUpdate {deviceAR=" + ar + ", anchorImages=" + ar + ", sceneVisualisation=false}";
    }

    private static String ready(int textureId, boolean flash) {
        // Every expected message has a 240 by 320 preview; only the texture id and the flash
        // differ.
        return "cameraReady {textureId=" + textureId + ", previewWidth=240, previewHeight=320, hasFlash=" + flash
                + ", hasAnchorImages=false, hasVisualisation=false}";
    }

    @Test
    public void supportCheckAnswersAtOnceAndReportsWhatARCoreFound() {
        // The reply is already a success before any settling, while the support update arrives
        // only after the 50 ms settle.
        Reply reply = app.messengerCall(AR, "getPlatformARSupport", null);
        assertEquals(Reply.Kind.SUCCESS, reply.kind);
        app.settle(50);
        // No Play Store and no ARCore app on this device.
        assertEquals(List.of(support(false)), toDart());
    }

    @Test
    public void withTheARCoreAppInstalledTheBackCameraIsTheArCamera() throws Exception {
        PackageInfo arcore = new PackageInfo();
        arcore.packageName = "com.google.ar.core";
        arcore.setLongVersionCode(261960000);
        // With this package installed, the support check reports AR, as the expected support(true)
        // shows.
        shadowOf(app.activity().getPackageManager()).installPackage(arcore);
        app.grant(Manifest.permission.CAMERA);

        // The ARCore SDK's native library is built for Android only: the AR session stops here.
        UnsatisfiedLinkError stop = assertThrows(UnsatisfiedLinkError.class,
                () -> app.call(AR, "enable", Map.of("front", false)));
        assertTrue(stop.getMessage().contains("arcore_sdk_jni"));
        // The support update was sent before the session failed.
        assertEquals(List.of(support(true)), toDart());

        // The camera of the failed session never opened, so pausing it waits for nothing.
        Thread pause = new Thread(() -> app.messengerCall(AR, "pause", null));
        // Runs on its own daemon thread with a 5000 ms join, so a pause that blocks fails the
        // assertion instead of hanging the run.
        pause.setDaemon(true);
        pause.start();
        pause.join(5000);
        assertFalse(pause.isAlive());
    }

    @Test
    public void withoutCameraPermissionTheRequestIsDropped() {
        ok(AR, "enable", Map.of("front", false));
        // enable itself answers success; the missing permission reaches Dart as a cameraError
        // call.
        assertEquals(List.of(support(false), "cameraError Missing permissions"), toDart());

        app.grant(Manifest.permission.CAMERA);
        ok(AR, "disable", null);
        // No camera was opened, so disable sends no cameraDisabled even though the permission is
        // now granted.
        assertEquals(2, toDart().size());
    }

    @Test
    public void theQrCameraOpensReachesItsHooksAndCloses() {
        app.grant(Manifest.permission.CAMERA);
        ok(AR, "enable", Map.of("front", false));
        awaitCalls(2);
        // The first texture has id 0, and the back camera has a flash.
        assertEquals(List.of(support(false), ready(0, true)), toDart());

        for (String hook : new String[]{"enableQRDetection", "disableQRDetection", "resetAnchors", "pause", "resume"}) {
            ok(AR, hook, null);
        }
        // An image path that does not exist still answers success.
        ok(AR, "setARDetectionImages", List.of(Map.of("id", "poster", "path", "/no/image", "physicalWidth", 0.2)));

        ok(AR, "disable", null);
        assertEquals("cameraDisabled null", toDart().get(2));
        // Reopening after resume checks support again.
        ok(AR, "enable", Map.of("front", false));
        awaitCalls(5);
        // The second opening gets a new texture with id 1, so texture ids are not reused.
        assertEquals(List.of(support(false), ready(1, true)), toDart().subList(3, 5));
    }

    @Test
    public void aRequestThatChangesWhileOpeningIsAppliedWhenTheOpenEnds() {
        app.grant(Manifest.permission.CAMERA);
        // Both calls go out without settling, so the disable arrives while the enable is still
        // opening the camera.
        app.messengerCall(AR, "enable", Map.of("front", false));
        app.messengerCall(AR, "disable", null);
        awaitCalls(3);
        // The open still completes with cameraReady before the disable that was waiting closes the
        // camera.
        assertEquals(List.of(support(false), ready(0, true), "cameraDisabled null"), toDart());
    }

    @Test
    public void switchingFacingClosesAndReopens() {
        app.grant(Manifest.permission.CAMERA);
        ok(AR, "enable", Map.of("front", false));
        awaitCalls(2);
        ok(AR, "enable", Map.of("front", true));
        awaitCalls(4);
        // The front camera opens on a new texture and reports no flash.
        assertEquals(List.of(support(false), ready(0, true), "cameraDisabled null", ready(1, false)), toDart());
    }

    @Test
    public void aQrCameraThatCannotStartSaysWhy() {
        List<String> failures = new ArrayList<>();
        QrCameraPlugin released = new QrCameraPlugin(app.activity(), new ArEventHandler());
        // The callbacks are Kotlin function types, so each one returns Unit.INSTANCE.
        released.create(false, app.activity().getFlutterEngine().getRenderer(), ready -> Unit.INSTANCE, failure -> {
            failures.add(failure);
            return Unit.INSTANCE;
        });
        // Released before the camera is ready, so the open fails with the texture-lost message.
        released.release();
        app.settle(50);
        assertEquals(List.of("Texture lost before camera ready"), failures);

        // CameraX takes the device's cameras when it starts: it starts again on a phone without a
        // front camera, and once more after, for the next tests' phones.
        app.settleUntil(ProcessCameraProvider.shutdown()::isDone, 5000);
        shadowOf((CameraManager) app.activity().getSystemService(Context.CAMERA_SERVICE)).removeCamera("1");
        app.grant(Manifest.permission.CAMERA);
        try {
            ok(AR, "enable", Map.of("front", true));
            awaitCalls(2);
            // The failure message is the second call itself, so a failure shows what Dart got
            // instead.
            assertTrue(toDart().get(1), toDart().get(1).startsWith("cameraError Failed to bind camera No available camera"));
        } finally {
            // Placed in finally so the shutdown happens even when the enable or the assertion
            // fails.
            app.settleUntil(ProcessCameraProvider.shutdown()::isDone, 5000);
        }
    }

    @Test
    public void theScannerReadsTheNextFrameAfterOneItCannotRead() {
        ImageReader reader = ImageReader.newInstance(4, 4, ImageFormat.YUV_420_888, 2);
        // The listener is posted to the main looper, so settling lets it run.
        reader.setOnImageAvailableListener(new QrCodeScanner(new ArEventHandler()), new Handler(Looper.getMainLooper()));
        for (int frame = 0; frame < 2; frame++) {
            // Robolectric's frames have no planes, so ML Kit can't wrap them.
            reader.getSurface().unlockCanvasAndPost(reader.getSurface().lockCanvas(null));
            app.settle(20);
        }
        // The scanner took both: none is left waiting in the reader.
        assertNull(reader.acquireLatestImage());
    }

    @Test
    public void takingAPictureNeedsAnOpenCameraAndEndsWithTheCapture() {
        Map<String, Object> picture = Map.of("path", app.activity().getCacheDir() + "/shot.jpg", "flash", true);
        // With no open camera, the call succeeds at once with null.
        assertNull(ok(AR, "takePicture", picture));

        app.grant(Manifest.permission.CAMERA);
        ok(AR, "enable", Map.of("front", false));
        awaitCalls(2);
        Reply capture = app.call(AR, "takePicture", picture);
        // No frame ever comes from this camera: the capture ends when the camera closes.
        assertEquals(Reply.Kind.PENDING, capture.kind);
        ok(AR, "disable", null);
        app.settleUntil(() -> capture.kind != Reply.Kind.PENDING, 5000);
        // Closing the camera fails the waiting capture with ARError.
        assertEquals("ARError", capture.errorCode);
    }

    @Test
    public void withoutASessionHooksAnswerAndDoNothingAndUnknownMethodsAreNotImplemented() {
        for (String hook : new String[]{"enableQRDetection", "disableQRDetection", "resetAnchors", "pause", "setARVisualisationOptions"}) {
            ok(AR, hook, null);
        }
        ok(AR, "setARDetectionImages", List.of());
        // There is no session, so none of the hooks sends anything to Dart.
        assertTrue(toDart().isEmpty());
        // zoom is not one of the channel's methods.
        assertEquals(Reply.Kind.NOT_IMPLEMENTED, app.call(AR, "zoom", null).kind);
    }
}
