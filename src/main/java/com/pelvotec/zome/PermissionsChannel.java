/*
 * Serves the "zome/permissions" method channel. getPermission answers with a status code for a
 * named permission group. requestPermission asks the system only for that group's permissions not
 * yet granted. Each request parks its Flutter Result in pendingResults under a fresh request code.
 * When the activity forwards the system answer to handlePermissionResult, that Result is removed
 * and answered with 1 if everything was granted, otherwise 0. Group names map to fixed Android
 * permission arrays, and an unknown name maps to an empty array, which both calls treat as already
 * allowed.
 */
package com.pelvotec.zome;

import android.Manifest;
import android.app.Activity;
import android.content.pm.PackageManager;

import androidx.core.app.ActivityCompat;
import androidx.core.content.ContextCompat;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;

import java.util.ArrayList;
import java.util.HashMap;

public class PermissionsChannel {
    private Activity activity;

    /**
     * Starts at 0 and rises by one per system request; it is only read and changed while holding
     * the pendingResults lock.
     */
    private int nextRequestCode;

    /**
     * Maps each outstanding request code to the Result that answers it; an entry is removed as
     * soon as its system answer arrives.
     */
    private HashMap<Integer, MethodChannel.Result> pendingResults = new HashMap<>();

    private void handleGetPermission(MethodCall call, MethodChannel.Result result) {
        String permissionGroup = call.argument("permissionGroup");

        String[] permissions = permissionsForGroup(permissionGroup);

        // 1 when all are granted, 0 when a rationale should be shown, 3 when denied otherwise
        int permissionStatus = 1;
        // A rationale ends the loop with 0, but a plain denial only sets 3 and keeps going, so a
        // later permission needing a rationale still wins; for example, denied-without-rationale
        // followed by needs-rationale gives 0, while granted followed by denied-without-rationale
        // gives 3.
        for (String permission: permissions) {
            if (ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                if (ActivityCompat.shouldShowRequestPermissionRationale(this.activity, permission)) {
                    permissionStatus = 0;
                    break;
                }
                permissionStatus = 3;
            }
        }

        result.success(permissionStatus);
    };

    private void handleRequestPermission(MethodCall call, MethodChannel.Result result) {
        String permissionGroup = call.argument("permissionGroup");

        String[] allPermissions = permissionsForGroup(permissionGroup);
        ArrayList<String> permissionsToRequest = new ArrayList<>();

        for (String permission: allPermissions) {
            if (ContextCompat.checkSelfPermission(this.activity, permission) != PackageManager.PERMISSION_GRANTED) {
                permissionsToRequest.add(permission);
            }
        }

        // Narrows the request to missing permissions; for example, "imageCapture" with CAMERA
        // already granted becomes just WRITE_EXTERNAL_STORAGE.
        if (permissionsToRequest.size()!=allPermissions.length) {
            allPermissions = new String[permissionsToRequest.size()];
            permissionsToRequest.toArray(allPermissions);
        }

        // Also reached for an unknown group name, whose empty array makes it answer 1.
        if (allPermissions.length == 0) {
            // group is already allowed
            result.success(1);
        } else {
            int requestCode;
            // The code is stored and taken before incrementing, so the Result and the system
            // request share the same code.
            synchronized (this.pendingResults) {
                this.pendingResults.put(this.nextRequestCode, result);
                requestCode = this.nextRequestCode++;
            }

            // The Result is not answered here; the reply comes later through
            // handlePermissionResult with this code.
            ActivityCompat.requestPermissions(this.activity, allPermissions, requestCode);
        }
    };

    private String[] permissionsForGroup(String permissionGroup) {
        switch (permissionGroup) {
            case "camera":
                return new String[] {Manifest.permission.CAMERA};

            case "recordAudio":
                return new String[] {Manifest.permission.RECORD_AUDIO, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            case "location":
                return new String[] {Manifest.permission.ACCESS_FINE_LOCATION};

            case "imageCapture":
                return new String[] {Manifest.permission.CAMERA, Manifest.permission.WRITE_EXTERNAL_STORAGE};

            case "imageGallery":
                return new String[] {Manifest.permission.READ_EXTERNAL_STORAGE};

            case "activityRecognition":
                return new String[] {Manifest.permission.ACTIVITY_RECOGNITION};

            default:
                return new String[] {};
        }
    }


    public void handlePermissionResult(int requestCode, String[] permissions, int[] grantResults) {
        MethodChannel.Result result;

        // Lookup and removal share one lock, so each request code resolves its Result at most
        // once.
        synchronized (this.pendingResults) {
            result = this.pendingResults.get(requestCode);
            this.pendingResults.remove(requestCode);
        }

        // Codes not issued by this channel, or already answered, are ignored.
        if (result == null) {
            return;
        }

        // The answer is 1 only when every returned status is granted. An empty grantResults array,
        // from an interrupted request, yields 0.
        int allGranted = grantResults.length > 0 ? 1 : 0;
        for (int status : grantResults) {
            int bit = status == PackageManager.PERMISSION_GRANTED ? 1 : 0;
            // ANDs a bit per permission; for example, [GRANTED, DENIED] goes 1 to 1 to 0, so any
            // denial gives 0.
            allGranted &= bit;
        }
        result.success(allGranted);
    }

    public PermissionsChannel(Activity activity, BinaryMessenger binaryMessenger) {
        this.activity  = activity;

        new MethodChannel(binaryMessenger, "zome/permissions").setMethodCallHandler((call, result) -> {
            switch (call.method) {
                case "getPermission":
                    PermissionsChannel.this.handleGetPermission( call, result );
                    break;

                case "requestPermission":
                    PermissionsChannel.this.handleRequestPermission( call, result );
                    break;

                default:
                    result.notImplemented();
                    break;
            }
        });
    };
}
