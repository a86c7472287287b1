/*
 * Checks whether ARCore can run on this device and reports Supported or NotSupported through
 * onFinished, at most once per chain of calls. Transient or still-checking availability, and a
 * pending install, are handled by running checkSupport again after 200 ms on the calling thread's
 * looper, so the method polls until it reaches a final answer. The install-requested flag on
 * PlatformArPlugin.instance persists across these polls, so the user is asked to install only on
 * the first pass.
 */
package com.pelvotec.zome.ar;

import android.app.Activity;
import android.os.Handler;
import android.util.Log;

import com.google.ar.core.ArCoreApk;
import com.google.ar.core.exceptions.UnavailableDeviceNotCompatibleException;
import com.google.ar.core.exceptions.UnavailableUserDeclinedInstallationException;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;
import kotlin.jvm.internal.Intrinsics;

public final class ArCameraSupport {

    public final static void checkSupport(Activity activity, Function1<? super SupportStatus, Unit> onFinished) {

        Intrinsics.checkNotNullParameter(activity, "context");
        Intrinsics.checkNotNullParameter(onFinished, "onFinished");

        String logTag = "ARCamera";

        ArCoreApk apk = ArCoreApk.getInstance();

        ArCoreApk.Availability availability = apk.checkAvailability(activity);

        Intrinsics.checkNotNullExpressionValue(availability, "availability");

        // Transient states settle on their own, so poll again instead of reporting.
        if (availability.isTransient()) {

            // new Handler() binds to the calling thread's Looper, so this must be called from a
            // thread that has one, such as the main thread.
            Handler handler = new Handler();

            handler.postDelayed(new Runnable() {
                @Override
                public final void run() {
                    checkSupport(activity, onFinished);
                }
            }, 200L);

        } else {

            ArCoreApk.InstallStatus installStatus;

            switch (availability) {

                case SUPPORTED_APK_TOO_OLD:
                case SUPPORTED_NOT_INSTALLED:

                    Log.e(logTag, "checkARCameraSupport isSupported need update");

                    try {

                        // The second argument is true only when no install is already pending. For
                        // example, the first pass sees the flag false and passes true; after
                        // INSTALL_REQUESTED sets the flag, later passes send false.
                        installStatus = ArCoreApk.getInstance().requestInstall(activity, !PlatformArPlugin.instance.isInstallRequested());

                    } catch (UnavailableUserDeclinedInstallationException _e) {

                        Log.e(logTag, "checkARCameraSupport declined update");
                        // Declining ends the check; no retry is scheduled.
                        onFinished.invoke(SupportStatus.NotSupported);
                        return;

                    } catch (UnavailableDeviceNotCompatibleException e) {

                        // Not handled here; passed on to the caller unchecked.
                        throw new RuntimeException(e);

                    }

                    if (installStatus != null) {

                        switch (installStatus) {
                            case INSTALLED:
                                Log.e(logTag, "checkARCameraSupport isSupported need update Installed");
                                // Resetting the flag means a later fresh check starts by prompting
                                // again.
                                PlatformArPlugin.instance.setInstallRequested(false);
                                onFinished.invoke(SupportStatus.Supported);
                                break;

                            case INSTALL_REQUESTED:
                                Log.e(logTag, "checkARCameraSupport isSupported need update Requested");
                                // Marks the prompt as shown, so the next poll calls requestInstall
                                // without asking the user again, and keeps polling until
                                // INSTALLED.
                                PlatformArPlugin.instance.setInstallRequested(true);

                                Handler handler = new Handler();

                                handler.postDelayed(new Runnable() {
                                    @Override
                                    public final void run() {
                                        checkSupport(activity, onFinished);
                                    }
                                }, 200L);

                                break;

                            // Any other status leaves onFinished uncalled and schedules nothing.
                            default:
                                break;
                        }

                    }

                    break;

                case SUPPORTED_INSTALLED:

                    Log.e(logTag, "checkARCameraSupport isSupported");
                    onFinished.invoke(SupportStatus.Supported);
                    break;

                case UNKNOWN_CHECKING:

                    Log.e(logTag, "checkARCameraSupport still checking " + availability);

                    new Handler().postDelayed(new Runnable() {
                        @Override
                        public final void run() {
                            checkSupport(activity, onFinished);
                        }
                    }, 200L);

                    break;

                case UNKNOWN_ERROR:
                case UNKNOWN_TIMED_OUT:
                case UNSUPPORTED_DEVICE_NOT_CAPABLE:

                    // These states are final: there is no retry, and the caller gets NotSupported.
                    Log.e(logTag, "checkARCameraSupport not supported " + availability);
                    onFinished.invoke(SupportStatus.NotSupported);
                    break;

                default:
                    break;
            }
        }
    }
}
