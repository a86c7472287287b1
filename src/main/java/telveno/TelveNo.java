/*
 * Registers a Flutter plugin that saves images and videos to the device gallery. Each call goes to
 * a MediaSaver with the matching media type. registerWith builds the channel, creates the saver
 * from the registrar's activity and adds it as a permission-result listener, so the saver receives
 * the outcome of permission requests.
 */
package telveno;

import android.app.Activity;

import io.flutter.plugin.common.BinaryMessenger;
import io.flutter.plugin.common.MethodCall;
import io.flutter.plugin.common.MethodChannel;
import io.flutter.plugin.common.PluginRegistry;

/** Handles calls on the "gallery_saver" method channel. */
public final class TelveNo implements MethodChannel.MethodCallHandler {
    /**
     * Singleton holder for the static registration logic. Its constructor is private, so this is
     * the only instance.
     */
    public static final Companion Companion = new Companion();

    private final MediaSaver mediaSaver;

    private TelveNo(MediaSaver mediaSaver) {
        this.mediaSaver = mediaSaver;
    }

    @Override
    public void onMethodCall(MethodCall call, MethodChannel.Result result) {
        String method = call.method;
        if (method != null) {
            switch (method) {
                case "saveImage":
                    // Each case returns, so the result.notImplemented() after the switch runs only for null or
                    // unmatched method names.
                    mediaSaver.saveFileToGallery(call, result, MediaType.image);
                    return;
                case "saveVideo":
                    mediaSaver.saveFileToGallery(call, result, MediaType.video);
                    return;
                default:
                    break;
            }
        }
        result.notImplemented();
    }

    /**
     * Static entry point that delegates to the Companion instance.
     */
    public static final void registerWith(PluginRegistry.Registrar registrar) {
        Companion.registerWith(registrar);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void registerWith(PluginRegistry.Registrar registrar) {
            BinaryMessenger messenger = registrar.messenger();
            MethodChannel channel = new MethodChannel(messenger, "gallery_saver");
            Activity activity = registrar.activity();
            MediaSaver handler = new MediaSaver(activity);
            // Added before the handler is attached to the channel, so permission results can reach
            // the saver for any call it handles.
            registrar.addRequestPermissionsResultListener(handler);
            channel.setMethodCallHandler(new TelveNo(handler));
        }
    }
}
