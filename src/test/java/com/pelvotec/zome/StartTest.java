/*
 * Starts the app once and sends one call to each channel, which shows that start attached every
 * handler.
 */
package com.pelvotec.zome;

import static org.junit.Assert.assertEquals;

import android.Manifest;

import com.pelvotec.zome.launcher.Reply;
import com.pelvotec.zome.launcher.Session;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.Shadows;

import java.util.Map;

/** MainActivity starts, loads zomenative and joins every channel and plugin to the engine. */
@RunWith(RobolectricTestRunner.class)
public class StartTest {
    @Test
    public void everyChannelAnswersAfterStart() throws Exception {
        // Granted beforehand so gallery_saver saves without asking, and answers false for the
        // missing file instead of staying pending.
        Shadows.shadowOf(RuntimeEnvironment.getApplication()).grantPermissions(Manifest.permission.WRITE_EXTERNAL_STORAGE);
        Session app = new Session(null);
        app.start(null);

        // The none group has nothing to check, so it answers 1.
        assertEquals(1, app.call("zome/permissions", "getPermission", Map.of("permissionGroup", "none")).value);
        // Answered by zomenative.
        assertEquals(false, app.call("zome/soundEngine", "isPlaying", null).value);
        assertEquals(Reply.Kind.SUCCESS, app.call("zome/sensorEngine", "onResume", null).kind);
        // The unknownTexture error shows that the particles channel is attached; texture 99 was
        // never created.
        assertEquals("unknownTexture", app.call("zome/particles", "isFinished", Map.of("textureId", 99)).errorCode);
        assertEquals(Reply.Kind.SUCCESS, app.call("platform_ar", "setARVisualisationOptions", null).kind);
        assertEquals(Reply.Kind.SUCCESS, app.call("pushNotifications", "getToken", null).kind);
        // Registered by GeneratedPluginRegistrant.
        assertEquals(false, app.call("gallery_saver", "saveImage", Map.of("path", "/no/such/file")).value);

        // An exception from any listen fails the test, so each event channel must accept a
        // listener.
        for (String events : new String[]{"externalDeepLink", "pushNotifications/events", "platform_ar/qr", "platform_ar/ar"}) {
            app.listen(events);
        }
    }
}
