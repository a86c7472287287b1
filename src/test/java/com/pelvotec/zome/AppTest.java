/*
 * Base class for tests that run the whole app under Robolectric. JUnit makes a new instance for
 * each test, so every test gets a fresh Session. The helpers check replies and capture printed
 * output.
 */
package com.pelvotec.zome;

import static org.junit.Assert.assertEquals;

import com.pelvotec.zome.launcher.Reply;
import com.pelvotec.zome.launcher.Session;

import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.ByteArrayOutputStream;
import java.io.PrintStream;

/** Tests drive the started app through the Flutter stand-in's messenger, as Dart does. */
@RunWith(RobolectricTestRunner.class)
public abstract class AppTest {
    protected final Session app = new Session(null);

    /** Calls a method and returns its value, failing unless it answered success. */
    protected Object ok(String channel, String method, Object arguments) {
        Reply reply = app.call(channel, method, arguments);
        // The reply's own text is the failure message, so a wrong kind shows what came back.
        assertEquals(reply.toString(), Reply.Kind.SUCCESS, reply.kind);
        return reply.value;
    }

    /** What zomenative (and anything else) printed while the action ran. */
    protected static String printed(Runnable action) {
        PrintStream out = System.out;
        ByteArrayOutputStream captured = new ByteArrayOutputStream();
        System.setOut(new PrintStream(captured, true));
        try {
            action.run();
        } finally {
            // Restored in finally, so an action that throws cannot leave later tests printing into
            // this buffer.
            System.setOut(out);
        }
        return captured.toString();
    }
}
