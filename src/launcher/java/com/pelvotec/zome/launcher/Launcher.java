/*
 * Runs as a JUnit test that reads the script named by -Dscript and plays it line by line against a
 * Session that prints everything it sees. play turns each line's verb into a Session call. A line
 * that fails prints "! " with the error and the script goes on. Any verb other than launch starts
 * the app with the default intent if nothing is running yet, and once the app runs every line is
 * followed by 100 ms of settling.
 */
package com.pelvotec.zome.launcher;

import android.content.Intent;
import android.hardware.Sensor;
import android.net.Uri;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.nio.file.Files;
import java.util.Arrays;
import java.util.Map;

/**
 * The start: runs the app under Robolectric (the host) and plays a script of what Dart and the
 * device do, one verb a line, printing each reply, each call to Dart and each event as they come.
 * Run it with: mvn -q test -Dtest=Launcher -Dscript=FILE (see README.md for the verbs).
 */
@RunWith(RobolectricTestRunner.class)
public class Launcher {
    /**
     * Flushes after every line, so output appears while the script runs, in order with the other
     * prints.
     */
    private final Session session = new Session(line -> {
        System.out.println(line);
        System.out.flush();
    });

    @Test
    public void run() throws Exception {
        String script = System.getProperty("script");
        if (script == null) {
            throw new IllegalArgumentException("Name the script: -Dscript=FILE");
        }
        // Libraries whose native parts are not here (ML Kit's detector) fail on their own threads.
        Thread.setDefaultUncaughtExceptionHandler((thread, e) -> System.out.println("! " + thread.getName() + ": " + e));
        for (String line : Files.readAllLines(new File(script).toPath())) {
            line = line.trim();
            // Blank lines and lines starting with # are skipped and not echoed.
            if (line.isEmpty() || line.startsWith("#")) {
                continue;
            }
            System.out.println("> " + line);
            try {
                play(line);
            } catch (Exception | AssertionError e) {
                System.out.println("! " + e);
            }
            // Before any launch there is no main looper work to run.
            if (session.controller != null) {
                session.settle(100);
            }
        }
        System.out.println("# end of script");
    }

    private void play(String line) throws Exception {
        // Splits at the first whitespace only; for example call ch m {"a": 1} gives the verb
        // "call" and the rest ch m {"a": 1}.
        String[] words = line.split("\\s+", 2);
        String verb = words[0];
        String rest = words.length > 1 ? words[1] : "";
        if (verb.equals("launch")) {
            session.start(rest.isEmpty() ? null : intent(rest));
            return;
        }
        if (session.controller == null) {
            session.start(null);
        }
        // A verb that needs an argument and gets none throws ArrayIndexOutOfBoundsException, which
        // run prints as a failed line.
        String[] args = rest.isEmpty() ? new String[0] : rest.split("\\s+");
        switch (verb) {
            case "listen":
                session.listen(args[0]);
                break;
            case "cancel":
                session.cancel(args[0]);
                break;
            case "call": {
                // At most three parts, so a JSON argument containing spaces stays whole; without a
                // third part the arguments are null.
                String[] parts = rest.split("\\s+", 3);
                session.call(parts[0], parts[1], parts.length > 2 ? Json.parse(parts[2]) : null);
                break;
            }
            case "intent":
                session.controller.newIntent(intent(rest));
                break;
            case "grant":
                for (String permission : args) {
                    // Bare names get the platform prefix, so CAMERA becomes
                    // android.permission.CAMERA; a name containing a dot is used as given.
                    session.grant(permission.contains(".") ? permission : "android.permission." + permission);
                }
                break;
            case "answer":
                // Any word other than "grant" denies.
                session.answer(args[0].equals("grant"));
                break;
            case "sensor":
                // Any sensor name other than "gyroscope" means the accelerometer; the three
                // numbers are x, y and z.
                session.sensor(args[0].equals("gyroscope") ? Sensor.TYPE_GYROSCOPE : Sensor.TYPE_ACCELEROMETER,
                        Float.parseFloat(args[1]), Float.parseFloat(args[2]), Float.parseFloat(args[3]));
                break;
            case "push":
                session.push((Map<?, ?>) Json.parse(rest));
                break;
            case "tap":
                session.tap();
                break;
            case "home":
                session.home();
                break;
            case "file":
                File file = new File(args[0]);
                // Resolving the absolute file first gives a plain name such as out.bin a parent
                // directory to create.
                file.getAbsoluteFile().getParentFile().mkdirs();
                // The size defaults to 64 bytes, and every byte gets the same value.
                byte[] bytes = new byte[args.length > 1 ? Integer.parseInt(args[1]) : 64];
                Arrays.fill(bytes, (byte) 0x5a);
                Files.write(file.toPath(), bytes);
                break;
            case "wait":
                session.settle(Long.parseLong(args[0]));
                break;
            default:
                System.out.println("! unknown verb " + verb);
        }
    }

    /** ACTION [DATA] [JSON-extras] */
    private static Intent intent(String text) throws Exception {
        String[] parts = text.split("\\s+", 2);
        Intent intent = new Intent(parts[0]);
        String rest = parts.length > 1 ? parts[1] : "";
        // A second word that does not open a JSON object is the data URI; for example A x:y {"k":
        // 1} gives action A, data x:y and the extra k="1".
        if (!rest.isEmpty() && !rest.startsWith("{")) {
            String[] data = rest.split("\\s+", 2);
            intent.setData(Uri.parse(data[0]));
            rest = data.length > 1 ? data[1] : "";
        }
        if (!rest.isEmpty()) {
            for (Map.Entry<?, ?> extra : ((Map<?, ?>) Json.parse(rest)).entrySet()) {
                // Every extra is stored as a string, so the number 1 becomes "1" and a nested
                // object becomes its Map text.
                intent.putExtra((String) extra.getKey(), String.valueOf(extra.getValue()));
            }
        }
        return intent;
    }
}
