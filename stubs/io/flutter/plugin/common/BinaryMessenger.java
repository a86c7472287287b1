// Stand-in for the Flutter engine's messenger (the engine is not in this repository): plain and
// in-process, no codec. Channels register their handlers here by name; the Dart side is played by
// whoever holds the messenger (the launcher, the tests) through call, listen and cancel, and what
// the platform sends to Dart goes to the DartListener that they set, held until one is set (as
// Dart's channel buffers hold messages until a handler is registered).
package io.flutter.plugin.common;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

public class BinaryMessenger {
    /** The Dart side's ear: method calls and events that the platform sends to Dart. */
    public interface DartListener {
        void onInvoke(String channel, String method, Object arguments);

        void onEvent(String channel, Object event);
    }

    private final Map<String, MethodChannel.MethodCallHandler> methodHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventChannel.StreamHandler> streamHandlers = new ConcurrentHashMap<>();
    private final Map<String, EventSinkImpl> activeSinks = new ConcurrentHashMap<>();
    private final List<Runnable> undelivered = new ArrayList<>();
    private volatile DartListener dartListener;

    public void setDartListener(DartListener listener) {
        List<Runnable> held;
        synchronized (undelivered) {
            dartListener = listener;
            held = new ArrayList<>(undelivered);
            undelivered.clear();
        }
        held.forEach(Runnable::run);
    }

    private void toDart(Runnable delivery) {
        synchronized (undelivered) {
            if (dartListener == null) {
                undelivered.add(delivery);
                return;
            }
        }
        delivery.run();
    }

    void setMethodCallHandler(String channel, MethodChannel.MethodCallHandler handler) {
        if (handler == null) {
            methodHandlers.remove(channel);
        } else {
            methodHandlers.put(channel, handler);
        }
    }

    void setStreamHandler(String channel, EventChannel.StreamHandler handler) {
        if (handler == null) {
            streamHandlers.remove(channel);
        } else {
            streamHandlers.put(channel, handler);
        }
    }

    /**
     * Any thread may send here; the real engine throws when a platform message is sent off the
     * main thread.
     */
    void invokeMethod(String channel, String method, Object arguments) {
        toDart(() -> dartListener.onInvoke(channel, method, arguments));
    }

    /** Dart calls a method; with no handler it is not implemented, and a throwing handler answers an error. */
    public void call(String channel, String method, Object arguments, MethodChannel.Result reply) {
        MethodChannel.MethodCallHandler handler = methodHandlers.get(channel);
        if (handler == null) {
            reply.notImplemented();
            return;
        }
        try {
            handler.onMethodCall(new MethodCall(method, arguments), reply);
        } catch (RuntimeException e) {
            reply.error("error", e.toString(), null);
        }
    }

    /** Dart listens to an event channel; events reach the DartListener until cancel. */
    public void listen(String channel, Object arguments) {
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        if (handler == null) {
            throw new IllegalStateException("No stream handler on " + channel);
        }
        EventSinkImpl old = activeSinks.remove(channel);
        if (old != null) {
            old.active = false;
            handler.onCancel(null);
        }
        EventSinkImpl sink = new EventSinkImpl(channel);
        activeSinks.put(channel, sink);
        handler.onListen(arguments, sink);
    }

    public void cancel(String channel, Object arguments) {
        EventSinkImpl sink = activeSinks.remove(channel);
        EventChannel.StreamHandler handler = streamHandlers.get(channel);
        // With no active sink this does nothing; the real EventChannel answers Dart with an error
        // for a cancel with no stream.
        if (sink != null && handler != null) {
            sink.active = false;
            handler.onCancel(arguments);
        }
    }

    private final class EventSinkImpl implements EventChannel.EventSink {
        private final String channel;
        private volatile boolean active = true;

        EventSinkImpl(String channel) {
            this.channel = channel;
        }

        @Override
        public void success(Object event) {
            if (active) {
                toDart(() -> dartListener.onEvent(channel, event));
            }
        }
    }
}
