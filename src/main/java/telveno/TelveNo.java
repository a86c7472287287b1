package telveno;

import android.app.Activity;

import h.a.c.a.b_2;
import h.a.c.a.i_2;
import h.a.c.a.j_2;
import h.a.c.a.l;

/** Handles calls on the "gallery_saver" method channel. */
public final class TelveNo implements j_2.c_2 {
    /**
     * The static registerWith delegates to this single Companion instance.
     */
    public static final Companion Companion = new Companion();

    private final MediaSaver mediaSaver;

    private TelveNo(MediaSaver mediaSaver) {
        this.mediaSaver = mediaSaver;
    }

    @Override
    public void a(i_2 call, j_2.d_2 result) {
        String method = call.a;
        if (method != null) {
            switch (method) {
                case "saveImage":
                    // Each case returns, so the result.a() after the switch runs only for null or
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
        result.a();
    }

    public static final void registerWith(l.c_2 registrar) {
        Companion.registerWith(registrar);
    }

    public static final class Companion {
        private Companion() {
        }

        public final void registerWith(l.c_2 registrar) {
            b_2 messenger = registrar.e();
            j_2 channel = new j_2(messenger, "gallery_saver");
            Activity activity = registrar.d();
            // The same MediaSaver instance is passed to the registrar and wrapped by the channel
            // handler.
            MediaSaver handler = new MediaSaver(activity);
            registrar.a(handler);
            channel.a(new TelveNo(handler));
        }
    }
}
