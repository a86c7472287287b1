package com.pelvotec.zome.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;

import com.pelvotec.zome.MainActivity;

import io.flutter.plugin.common.BinaryMessenger;

import org.robolectric.android.controller.ActivityController;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.function.Consumer;

/**
 * The running app as the Dart side sees it: calls and listens through the Flutter stand-in's
 * messenger, and keeps what the platform sent to Dart (printing it too when given a printer).
 */
public final class Session implements BinaryMessenger.DartListener {
    /** A method call to Dart (method set) or an event (method null). */
    public static final class Message {
        public final String channel;
        public final String method;
        public final Object payload;

        Message(String channel, String method, Object payload) {
            this.channel = channel;
            this.method = method;
            this.payload = payload;
        }

        @Override
        public String toString() {
            return method != null
                    ? "dart <- " + channel + " " + method + " " + Json.write(payload)
                    : "event " + channel + " " + Json.write(payload);
        }
    }

    public final List<Message> received = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> printer;
    public ActivityController<MainActivity> controller;
    public BinaryMessenger messenger;

    public Session(Consumer<String> printer) {
        this.printer = printer;
    }

    public MainActivity start(Intent launchIntent) throws Exception {
        controller = AppHost.launch(launchIntent);
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartListener(this);
        settle(100);
        return controller.get();
    }

    public MainActivity activity() {
        return controller.get();
    }

    public Reply call(String channel, String method, Object arguments) {
        Reply reply = new Reply(printer == null ? null : r -> printer.accept("< " + channel + " " + method + ": " + r));
        messenger.call(channel, method, arguments, reply);
        settle(100);
        return reply;
    }

    public void listen(String channel) {
        messenger.listen(channel, null);
        settle(50);
    }

    public void cancel(String channel) {
        messenger.cancel(channel, null);
        settle(50);
    }

    /** The platform's calls to Dart and events on the channel, in order. */
    public List<Message> on(String channel) {
        List<Message> messages = new ArrayList<>();
        synchronized (received) {
            for (Message message : received) {
                if (message.channel.equals(channel)) {
                    messages.add(message);
                }
            }
        }
        return messages;
    }

    /** Lets the main looper (its clock following real time) and the app's threads run. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        shadowOf(Looper.getMainLooper()).idle();
    }

    @Override
    public void onInvoke(String channel, String method, Object arguments) {
        record(new Message(channel, method, arguments));
    }

    @Override
    public void onEvent(String channel, Object event) {
        record(new Message(channel, null, event));
    }

    private void record(Message message) {
        received.add(message);
        if (printer != null) {
            printer.accept(message.toString());
        }
    }
}
