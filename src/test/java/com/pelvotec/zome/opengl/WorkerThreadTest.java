/*
 * Checks WorkerThread's lifecycle against a Worker that logs each callback and records the thread
 * onStart ran on. start runs onStart on another thread and then repeated onUpdate calls, and a
 * second start while running adds nothing. pause holds updates back until resume, and stop runs
 * onStop once, even when paused, after which start can run the worker again. The log is a
 * CopyOnWriteArrayList and the thread field is volatile because the worker thread writes them
 * while the test thread reads them.
 */
package com.pelvotec.zome.opengl;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import org.junit.Test;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class WorkerThreadTest {
    /** Records what the thread ran, and on which thread. */
    private static final class Recorder implements Worker {
        final List<String> calls = new CopyOnWriteArrayList<>();
        volatile Thread thread;

        @Override
        public void onStart() {
            thread = Thread.currentThread();
            calls.add("start");
        }

        @Override
        public void onUpdate() {
            calls.add("update");
        }

        @Override
        public void onStop() {
            calls.add("stop");
        }

        long updates() {
            return calls.stream().filter("update"::equals).count();
        }
    }

    @Test
    public void startRunsOnStartOnItsOwnThreadThenUpdates() throws Exception {
        Recorder worker = new Recorder();
        WorkerThread thread = new WorkerThread(worker, 1);
        // Reading calls.get(0) right after this call expects start(true) to return only once
        // onStart has run.
        thread.start(true);
        assertEquals("start", worker.calls.get(0));
        assertTrue(worker.thread != Thread.currentThread());
        Thread.sleep(50);
        assertTrue(worker.updates() > 1);
        // A second start while running starts nothing.
        thread.start(true);
        thread.stop(true);
        assertEquals(1, worker.calls.stream().filter("start"::equals).count());
    }

    @Test
    public void pauseStopsUpdatesAndResumeRestartsThem() throws Exception {
        Recorder worker = new Recorder();
        WorkerThread thread = new WorkerThread(worker, 1);
        thread.start(false);
        // The count is taken right after pause returns, so updates must already have stopped by
        // then for the equality after 50 ms to hold.
        thread.pause();
        long paused = worker.updates();
        Thread.sleep(50);
        assertEquals(paused, worker.updates());

        thread.resume();
        Thread.sleep(50);
        assertTrue(worker.updates() > paused);
        thread.stop(true);
    }

    @Test
    public void stopRunsOnStopOnceEvenWhenPausedAndStartAgainRestarts() {
        Recorder worker = new Recorder();
        WorkerThread thread = new WorkerThread(worker, 1);
        thread.start(true);
        thread.pause();
        thread.stop(true);
        assertTrue(thread.isStopped());
        assertEquals("stop", worker.calls.get(worker.calls.size() - 1));
        // A second stop on a stopped thread must not run onStop again; the count below stays at 1.
        thread.stop(true);
        assertEquals(1, worker.calls.stream().filter("stop"::equals).count());

        // Restarting after stop runs onStart a second time on the same worker, so the start count
        // goes from 1 to 2.
        thread.start(true);
        assertEquals(2, worker.calls.stream().filter("start"::equals).count());
        thread.stop(true);
    }
}
