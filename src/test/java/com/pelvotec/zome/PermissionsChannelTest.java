/*
 * Exercises zome/permissions. getPermission reports a group's state as a number, and
 * requestPermission asks the user only for the members of a group that are missing, staying
 * pending until the answer comes.
 */
package com.pelvotec.zome;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.app.Activity;

import com.pelvotec.zome.launcher.Reply;

import org.junit.Before;
import org.junit.Test;

import java.util.Map;

public class PermissionsChannelTest extends AppTest {
    @Before
    public void start() throws Exception {
        app.start(null);
    }

    private Object get(String group) {
        return ok("zome/permissions", "getPermission", Map.of("permissionGroup", group));
    }

    @Test
    public void getPermissionAnswersGrantedRationaleOrDenied() {
        // As these checks show, the answer is 3 for a denied permission with no rationale, 0 once
        // the rationale flag is set, and 1 once the permission is granted.
        assertEquals(3, get("camera"));
        shadowOf(app.activity().getPackageManager()).setShouldShowRequestPermissionRationale(Manifest.permission.CAMERA, true);
        assertEquals(0, get("camera"));
        app.grant(Manifest.permission.CAMERA);
        assertEquals(1, get("camera"));
        // A granted permission later in the group does not clear an earlier denial.
        assertEquals(3, get("recordAudio"));
        // An unknown group has nothing to check and answers 1.
        assertEquals(1, get("noSuchGroup"));
    }

    @Test
    public void requestAsksOnlyForWhatIsMissingAndAnswersTheUsersChoice() {
        app.grant(Manifest.permission.CAMERA);
        Reply granted = app.call("zome/permissions", "requestPermission", Map.of("permissionGroup", "imageCapture"));
        assertEquals(Reply.Kind.PENDING, granted.kind);
        // With the camera already granted, imageCapture asks only for storage write.
        assertArrayEquals(new String[]{Manifest.permission.WRITE_EXTERNAL_STORAGE},
                shadowOf(app.activity()).getLastRequestedPermission().requestedPermissions);
        app.answer(true);
        assertEquals(1, granted.value);

        // Everything in imageCapture is now granted, so the second request answers at once without
        // asking.
        assertEquals(1, ok("zome/permissions", "requestPermission", Map.of("permissionGroup", "imageCapture")));

        Reply denied = app.call("zome/permissions", "requestPermission", Map.of("permissionGroup", "location"));
        app.answer(false);
        assertEquals(0, denied.value);

        // An interrupted request comes back with no permissions and no results.
        Reply interrupted = app.call("zome/permissions", "requestPermission", Map.of("permissionGroup", "location"));
        shadowOf(app.activity()).internalCallDispatchActivityResult("@android:requestPermissions:",
                shadowOf(app.activity()).getLastRequestedPermission().requestCode, Activity.RESULT_CANCELED, null);
        assertEquals(0, interrupted.value);
    }

    @Test
    public void unknownMethodIsNotImplemented() {
        // openSettings is not one of the channel's methods.
        assertEquals(Reply.Kind.NOT_IMPLEMENTED, app.call("zome/permissions", "openSettings", null).kind);
    }
}
