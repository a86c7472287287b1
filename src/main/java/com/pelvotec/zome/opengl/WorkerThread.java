package com.pelvotec.zome.opengl;

import kotlin.Unit;
import kotlin.jvm.internal.DefaultConstructorMarker;
import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

/**
 * States go Stopped, Starting, Running or Paused, Stopping, Stopped, and change only under the
 * lock with a signal on stateChanged. Worker callbacks run holding the lock, so pause, resume and
 * stop block until the current callback returns.
 */
public final class WorkerThread implements Runnable {
    private final Worker worker;
    private final int intervalMillis;
    private State state;
    private final ReentrantLock lock;
    private final Condition stateChanged;

    public final boolean isStopped() {
        ReentrantLock lock = this.lock;
        lock.lock();

        boolean stopped;
        try {
            stopped = this.state == State.Stopped;
        } finally {
            lock.unlock();
        }

        return stopped;
    }

    public final void pause() {
        ReentrantLock lock = this.lock;
        lock.lock();

        try {
            // Waiting out Starting keeps a pause from landing before run has called onStart.
            while(this.state == State.Starting) {
                try {
                    this.stateChanged.await();
                } catch (InterruptedException ignored) {
                }
            }

            // Pausing never revives a thread that is stopping or stopped.
            if (this.state == State.Paused || this.state == State.Stopping || this.state == State.Stopped) {
                return;
            }

            this.state = State.Paused;
            this.stateChanged.signalAll();
            Unit unit = Unit.INSTANCE;
        } finally {
            lock.unlock();
        }

    }

    public final void resume() {
        ReentrantLock lock = this.lock;
        lock.lock();

        try {
            while(this.state == State.Starting) {
                try {
                    this.stateChanged.await();
                } catch (InterruptedException ignored) {
                }
            }

            if (this.state == State.Running || this.state == State.Stopping || this.state == State.Stopped) {
                return;
            }

            this.state = State.Running;
            this.stateChanged.signalAll();
            Unit unit = Unit.INSTANCE;
        } finally {
            lock.unlock();
        }

    }

    @Override
    public void run() {
        ReentrantLock lock = this.lock;
        lock.lock();

        long sleepMillis;
        try {
            // onStart runs under the lock, so callers waiting on Starting continue only after it
            // returns.
            if (this.state == State.Starting) {
                this.worker.onStart();
                this.state = State.Running;
                this.stateChanged.signalAll();
            }

            Unit unit = Unit.INSTANCE;
        } finally {
            lock.unlock();
        }

        boolean exit;
        do {
            lock = this.lock;
            lock.lock();

            long duration;
            try {
                // exit is taken before the pause wait, so a stop that wakes a paused thread gets
                // one more pass that skips onUpdate and sleeps the interval before leaving.
                exit = this.state != State.Running && this.state != State.Paused;
                if (this.state == State.Paused) {
                    try {
                        // await releases the lock; resume or stop wakes it, and an interrupt is
                        // turned into a stop.
                        this.stateChanged.await();
                    } catch (InterruptedException interrupted) {
                        this.state = State.Stopping;
                    }
                }

                long timestamp = System.currentTimeMillis();
                if (this.state == State.Running) {
                    this.worker.onUpdate();
                }

                duration = System.currentTimeMillis() - timestamp;
                long interval = this.intervalMillis;
                // With intervalMillis 16 and an update of 5 ms this sleeps 11 ms; an update of 20
                // ms gives -4 and no sleep; interval 0 never sleeps.
                sleepMillis = interval - duration;
                Unit unit = Unit.INSTANCE;
            } finally {
                lock.unlock();
            }

            // Sleep out the rest of the interval after the update.
            if (sleepMillis > 0L) {
                // Sleeping outside the lock lets pause, resume and stop get in between updates.
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException ignored) {
                }
            }
        } while(!exit);

        lock = this.lock;
        lock.lock();

        try {
            // The loop only ends in Stopping, so onStop runs once per started thread.
            if (this.state == State.Stopping) {
                this.worker.onStop();
                this.state = State.Stopped;
                this.stateChanged.signalAll();
            }

            Unit unit = Unit.INSTANCE;
        } finally {
            lock.unlock();
        }
    }

    // Default-argument helper: bit 0 of mask selects the default of false.
    public static void start2$default(WorkerThread thread, boolean watToStartReCursive, int mask, Object marker) {
        if ((mask & 1) != 0) {
            watToStartReCursive = false;
        }

        thread.start2(watToStartReCursive);
    }

    public final void start2(boolean watToStartReCursive) {
        ReentrantLock lock = this.lock;
        lock.lock();

        try {
            // Wait for a previous thread to finish onStop before starting another.
            while(this.state == State.Stopping) {
                try {
                    this.stateChanged.await();
                } catch (InterruptedException ignored) {
                }
            }

            if (this.state == State.Starting || this.state == State.Running) {
                return;
            }

            // A paused thread is resumed rather than given a second thread.
            if (this.state == State.Paused) {
                this.state = State.Running;
                this.stateChanged.signalAll();
                return;
            }

            // Starting, Running and Paused returned above, so at most one run loop exists at a
            // time.
            this.state = State.Starting;
            (new Thread(this)).start();
            Unit unit = Unit.INSTANCE;
        } finally {
            lock.unlock();
        }

        if (watToStartReCursive) {
            lock = this.lock;
            lock.lock();

            try {
                while(this.state == State.Starting) {
                    try {
                        this.stateChanged.await();
                    } catch (InterruptedException ignored) {
                    }
                }

                Unit unit = Unit.INSTANCE;
            } finally {
                lock.unlock();
            }

        }
    }

    public WorkerThread(Worker worker, int intervalMillis) {
        Intrinsics.checkNotNullParameter(worker, "worker");
        this.state = State.Stopped;
        // A fair lock serves the longest waiter first, so the loop relocking every pass cannot
        // starve callers.
        this.lock = new ReentrantLock(true);
        Condition condition = this.lock.newCondition();
        this.stateChanged = condition;
        this.worker = worker;
        this.intervalMillis = intervalMillis;
    }

    // Default-argument constructor: bit 1 of mask selects the default interval of 0.
    public WorkerThread(Worker worker, int intervalMillis, int mask, DefaultConstructorMarker marker) {
        this(worker, (mask & 2) != 0 ? 0 : intervalMillis);
    }

    // Default-argument helper: bit 0 of mask selects the default of true.
    public static void stop$default(WorkerThread thread, boolean waitStopReCursive, int mask, Object marker) {
        if ((mask & 1) != 0) {
            waitStopReCursive = true;
        }

        thread.stop(waitStopReCursive);
    }

    public final void stop(boolean waitStopReCursive) {
        ReentrantLock lock = this.lock;
        lock.lock();

        try {
            // Waiting out Starting ensures every onStart is matched by an onStop.
            while(this.state == State.Starting) {
                try {
                    this.stateChanged.await();
                } catch (InterruptedException ignored) {
                }
            }

            if (this.state == State.Stopped) {
                return;
            }

            // signalAll also wakes a paused loop so it can see Stopping.
            this.state = State.Stopping;
            this.stateChanged.signalAll();
            Unit unit = Unit.INSTANCE;
        } finally {
            lock.unlock();
        }

        // Must not be called with true from a worker callback: the worker thread would wait on
        // itself and never leave Stopping.
        if (waitStopReCursive) {
            lock = this.lock;
            lock.lock();

            try {
                while(this.state == State.Stopping) {
                    try {
                        this.stateChanged.await();
                    } catch (InterruptedException ignored) {
                    }
                }

                Unit unit = Unit.INSTANCE;
            } finally {
                lock.unlock();
            }

        }
    }

    public enum State {
        Starting,
        Running,
        Paused,
        Stopping,
        Stopped
    }
}
