/*
 * Gives the script one running app and plays both the Dart side and the device against it. start
 * launches through AppHost, takes the engine's BinaryMessenger and registers this object as its
 * listener, so every call and event the platform sends to Dart lands in received through record.
 * Dart actions (call, listen, cancel) and device or user actions (answer, sensor, push, tap, home)
 * each act through Robolectric shadows and then settle, which advances the main looper in small
 * steps that follow real time. start must run before anything that uses controller or messenger.
 */
package com.pelvotec.zome.launcher;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.ActivityManager;
import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.hardware.Sensor;
import android.hardware.SensorManager;
import android.os.Bundle;
import android.os.Looper;
import android.service.notification.StatusBarNotification;

import com.pelvotec.zome.MainActivity;
import com.pelvotec.zome.pushnotifications.PushListenerService;

import io.flutter.plugin.common.BinaryMessenger;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.SensorEventBuilder;
import org.robolectric.shadows.ShadowActivity;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;
import java.util.function.Consumer;

/**
 * The running app as the Dart side sees it: calls and listens through the Flutter stand-in's
 * messenger, and keeps what the platform sent to Dart (printing it too when given a printer).
 */
public final class Session implements BinaryMessenger.DartListener {
    /** A method call to Dart (method set) or an event (method null). */
    public static final class Message {
        public final String channel;
        /**
         * Null for an event, which toString prints as "event" instead of "dart <-".
         */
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

    private final Application application = RuntimeEnvironment.getApplication();
    /**
     * The last request already answered, so answer refuses to answer the same request twice.
     */
    private ShadowActivity.PermissionsRequest answeredRequest;
    /**
     * Set by home and cleared when a started activity brings the app back to the front.
     */
    private boolean inBackground;
    /**
     * Synchronized because the platform may report from other threads; iterate it only under its
     * lock, as on does.
     */
    public final List<Message> received = Collections.synchronizedList(new ArrayList<>());
    private final Consumer<String> printer;
    /**
     * Null until start; play checks it to decide whether to launch.
     */
    public ActivityController<MainActivity> controller;
    public BinaryMessenger messenger;

    public Session(Consumer<String> printer) {
        this.printer = printer;
    }

    public MainActivity start(Intent launchIntent) throws Exception {
        controller = AppHost.launch(launchIntent);
        messenger = controller.get().getFlutterEngine().getDartExecutor().getBinaryMessenger();
        messenger.setDartListener(this);
        // Gives startup work 100 ms before the script goes on.
        settle(100);
        return controller.get();
    }

    public MainActivity activity() {
        return controller.get();
    }

    /** Dart calls a method, then the app runs a while. */
    public Reply call(String channel, String method, Object arguments) {
        Reply reply = messengerCall(channel, method, arguments);
        settle(100);
        return reply;
    }

    /** Dart calls a method; nothing else runs yet. */
    public Reply messengerCall(String channel, String method, Object arguments) {
        // When a printer is set, prints a line such as "< ch m: success 1" at the moment the reply
        // arrives.
        Reply reply = new Reply(printer == null ? null : r -> printer.accept("< " + channel + " " + method + ": " + r));
        // The reply may stay pending until a later settle runs the main looper.
        messenger.call(channel, method, arguments, reply);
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
        // Copied under the list's lock, so the caller gets a snapshot that later records do not
        // change.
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

    /** Lets the app run until the condition holds, for at most maxMillis. */
    public void settleUntil(BooleanSupplier condition, long maxMillis) {
        // Returns without error once the time is up, even if the condition still fails; if the
        // condition already holds, nothing runs.
        long end = System.currentTimeMillis() + maxMillis;
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            settle(20);
        }
    }

    /** Lets the main looper (its clock following real time) and the app's threads run. */
    public void settle(long millis) {
        long end = System.currentTimeMillis() + millis;
        // Runs at least once, even for 0 ms; each pass moves the looper clock 10 ms and sleeps 10
        // ms, so settle(100) makes about ten passes.
        do {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(10));
            try {
                Thread.sleep(10);
            } catch (InterruptedException e) {
                // Keeps the interrupt flag and returns without the final idle.
                Thread.currentThread().interrupt();
                return;
            }
        } while (System.currentTimeMillis() < end);
        // Runs whatever is already due at the current clock without moving it on.
        shadowOf(Looper.getMainLooper()).idle();
    }

    public void grant(String... permissions) {
        shadowOf(application).grantPermissions(permissions);
    }

    /** The user answers the last permission request; Android hands the answer back to the activity. */
    public void answer(boolean grant) {
        MainActivity activity = activity();
        ShadowActivity.PermissionsRequest request = shadowOf(activity).getLastRequestedPermission();
        // Fails when no request was made or the last one was already answered.
        if (request == null || request == answeredRequest) {
            throw new IllegalStateException("No permission request to answer");
        }
        answeredRequest = request;
        // One result per requested permission, all of them granted or all denied.
        int[] results = new int[request.requestedPermissions.length];
        Arrays.fill(results, grant ? PackageManager.PERMISSION_GRANTED : PackageManager.PERMISSION_DENIED);
        // Updates the app's permission state first, so checks made inside the callback see the
        // answer.
        if (grant) {
            grant(request.requestedPermissions);
        } else {
            shadowOf(application).denyPermissions(request.requestedPermissions);
        }
        Intent data = new Intent()
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_NAMES, request.requestedPermissions)
                .putExtra(PackageManager.EXTRA_REQUEST_PERMISSIONS_RESULTS, results);
        // A result under this who-prefix makes Activity route it to onRequestPermissionsResult.
        shadowOf(activity).internalCallDispatchActivityResult("@android:requestPermissions:", request.requestCode,
                Activity.RESULT_OK, data);
        settle(100);
    }

    /** The device reports a reading to the listeners of its sensor of that type. */
    public void sensor(int type, float x, float y, float z) {
        SensorManager sensorManager = (SensorManager) application.getSystemService(Context.SENSOR_SERVICE);
        // The sensor of this type that AppHost made sure exists.
        Sensor sensor = sensorManager.getDefaultSensor(type);
        shadowOf(sensorManager).sendSensorEventToListeners(SensorEventBuilder.newBuilder().setSensor(sensor)
                .setValues(new float[]{x, y, z}).setTimestamp(System.nanoTime()).build(), sensor);
    }

    /** FCM hands a data message to the app's messaging service, as its receiver does. */
    public void push(Map<?, ?> data) {
        Intent intent = new Intent("com.google.android.c2dm.intent.RECEIVE");
        Bundle extras = new Bundle();
        for (Map.Entry<?, ?> entry : data.entrySet()) {
            // Every value becomes a string, so {"n": 3} puts the extra n="3".
            extras.putString((String) entry.getKey(), String.valueOf(entry.getValue()));
        }
        intent.putExtras(extras);
        // Each push creates a fresh service instance and passes the intent to its handleIntent
        // directly.
        Robolectric.buildService(PushListenerService.class).create().get().handleIntent(intent);
        settle(200);
    }

    public List<Notification> notifications() {
        return shadowOf((NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE)).getAllNotifications();
    }

    /** The user taps the last notification posted; the system removes it when it auto-cancels. */
    public void tap() throws Exception {
        NotificationManager manager = (NotificationManager) application.getSystemService(Context.NOTIFICATION_SERVICE);
        StatusBarNotification last = Arrays.stream(manager.getActiveNotifications())
                .max(Comparator.comparingLong(posted -> posted.getNotification().when))
                .orElseThrow(() -> new IllegalStateException("No notification to tap"));
        // Firing the PendingIntent only records any activity start; deliverStartedActivities then
        // plays it.
        last.getNotification().contentIntent.send();
        if ((last.getNotification().flags & Notification.FLAG_AUTO_CANCEL) != 0) {
            manager.cancel(last.getTag(), last.getId());
        }
        settle(100);
        deliverStartedActivities();
    }

    /** The user leaves the app for the home screen: the activity stops, the process is in the background. */
    public void home() {
        // The activity is paused and stopped but not destroyed, so the same controller can restart
        // it.
        controller.pause().stop();
        setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_CACHED);
        inBackground = true;
        settle(50);
    }

    private void setImportance(int importance) {
        // Replaces the whole process list with this one entry, giving the app's process the chosen
        // importance.
        ActivityManager.RunningAppProcessInfo process = new ActivityManager.RunningAppProcessInfo(
                application.getPackageName(), android.os.Process.myPid(), new String[]{application.getPackageName()});
        process.importance = importance;
        shadowOf((ActivityManager) application.getSystemService(Context.ACTIVITY_SERVICE)).setProcesses(List.of(process));
    }

    /**
     * Android's part of an activity start: one that resolves to MainActivity reaches the running
     * (singleTop) activity as a new intent and brings it to the front.
     */
    private void deliverStartedActivities() {
        // Takes every recorded activity start until the queue is empty.
        for (Intent started = shadowOf(application).getNextStartedActivity(); started != null;
                started = shadowOf(application).getNextStartedActivity()) {
            if (PackageManager.ACTION_REQUEST_PERMISSIONS.equals(started.getAction())) {
                continue; // the system's permission dialog, which answer() plays
            }
            ResolveInfo target = application.getPackageManager().resolveActivity(started, 0);
            // resolveActivity returns null when nothing matches; such starts are only printed.
            if (target == null || !target.activityInfo.name.equals(MainActivity.class.getName())) {
                print("started outside the app: " + started);
                continue;
            }
            print("started " + started);
            if (inBackground) {
                // From the background: mark the process foreground, restart the stopped activity,
                // deliver the intent, then resume it.
                setImportance(ActivityManager.RunningAppProcessInfo.IMPORTANCE_FOREGROUND);
                controller.restart();
                controller.newIntent(started);
                controller.resume();
                inBackground = false;
            } else {
                controller.newIntent(started);
            }
            settle(100);
        }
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
        // Kept first, then printed, so the order of received matches the order of the output.
        received.add(message);
        print(message.toString());
    }

    private void print(String line) {
        if (printer != null) {
            printer.accept(line);
        }
    }
}
