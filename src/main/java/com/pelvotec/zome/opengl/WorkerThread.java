/*
 * Runs a Worker on its own thread: onStart once, then onUpdate at a fixed interval while running,
 * then onStop once when asked to stop. One fair lock and one condition guard a state machine
 * Stopped → Starting → Running ⇄ Paused → Stopping → Stopped. The start, pause, resume and stop
 * methods change the state from caller threads and signal the condition, and the loop in run
 * reacts to it. All Worker callbacks run with the lock held, so a control call made during an
 * update blocks until that update returns.
 */
package com.pelvotec.zome.opengl;

import kotlin.jvm.internal.Intrinsics;

import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.ReentrantLock;

public final class WorkerThread implements Runnable {
    private final Worker worker;
    private final int intervalMillis;
    /**
     * Read and written only while holding lock.
     */
    private State state;
    private final ReentrantLock lock;
    private final Condition stateChanged;

    public final boolean isStopped() {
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
        lock.lock();

        try {
            // Waits for the start to finish, so the request applies to a Running worker instead of
            // being overwritten when run sets Running.
            while(this.state == State.Starting) {
                try {
                    this.stateChanged.await();
                } catch (InterruptedException ignored) {
                }
            }

            // If the worker is already paused or shutting down there is nothing to do, and a pause
            // never revives a stopped worker.
            if (this.state == State.Paused || this.state == State.Stopping || this.state == State.Stopped) {
                return;
            }

            this.state = State.Paused;
            this.stateChanged.signalAll();
        } finally {
            lock.unlock();
        }

    }

    public final void resume() {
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
        } finally {
            lock.unlock();
        }

    }

    @Override
    public void run() {
        lock.lock();

        long sleepMillis;
        try {
            if (this.state == State.Starting) {
                this.worker.onStart();
                this.state = State.Running;
                // Signalling releases callers waiting in start, pause, resume or stop.
                this.stateChanged.signalAll();
            }
        } finally {
            lock.unlock();
        }

        boolean exit;
        do {
            lock.lock();

            long duration;
            try {
                // exit is decided before any wait, so a pause that ends in Stopping still finishes
                // this pass and exits on the next one.
                exit = this.state != State.Running && this.state != State.Paused;
                if (this.state == State.Paused) {
                    try {
                        this.stateChanged.await();
                    } catch (InterruptedException interrupted) {
                        // An interrupt while paused is treated as a stop request.
                        this.state = State.Stopping;
                    }
                }

                long timestamp = System.currentTimeMillis();
                if (this.state == State.Running) {
                    this.worker.onUpdate();
                }

                duration = System.currentTimeMillis() - timestamp;
                long interval = this.intervalMillis;
                // For example, a 16 ms interval and a 5 ms update give 11 ms of sleep; a 20 ms
                // update gives -4, so the next pass starts at once.
                sleepMillis = interval - duration;
            } finally {
                lock.unlock();
            }

            // Sleep out the rest of the interval after the update.
            if (sleepMillis > 0L) {
                try {
                    Thread.sleep(sleepMillis);
                } catch (InterruptedException ignored) {
                }
            }
        } while(!exit);

        lock.lock();

        try {
            // onStop runs only after a Stopping exit; setting Stopped then wakes anyone waiting in
            // stop(true) or start.
            if (this.state == State.Stopping) {
                this.worker.onStop();
                this.state = State.Stopped;
                this.stateChanged.signalAll();
            }
        } finally {
            lock.unlock();
        }
    }

    public final void start(boolean waitForStart) {
        lock.lock();

        try {
            // A previous run is still shutting down; waiting keeps a new thread from overlapping
            // it.
            while(this.state == State.Stopping) {
                try {
                    this.stateChanged.await();
                } catch (InterruptedException ignored) {
                }
            }

            if (this.state == State.Starting || this.state == State.Running) {
                return;
            }

            // Resuming from Paused reuses the existing thread instead of starting another.
            if (this.state == State.Paused) {
                this.state = State.Running;
                this.stateChanged.signalAll();
                return;
            }

            this.state = State.Starting;
            (new Thread(this)).start();
        } finally {
            lock.unlock();
        }

        if (waitForStart) {
            lock.lock();

            try {
                // Waits until run has called onStart and moved to Running.
                while(this.state == State.Starting) {
                    try {
                        this.stateChanged.await();
                    } catch (InterruptedException ignored) {
                    }
                }
            } finally {
                lock.unlock();
            }

        }
    }

    public WorkerThread(Worker worker, int intervalMillis) {
        Intrinsics.checkNotNullParameter(worker, "worker");
        this.state = State.Stopped;
        // Fair ordering, so waiting control calls acquire the lock in arrival order.
        this.lock = new ReentrantLock(true);
        this.stateChanged = this.lock.newCondition();
        this.worker = worker;
        this.intervalMillis = intervalMillis;
    }

    public final void stop(boolean waitForStop) {
        lock.lock();

        try {
            while(this.state == State.Starting) {
                try {
                    this.stateChanged.await();
                } catch (InterruptedException ignored) {
                }
            }

            if (this.state == State.Stopped) {
                return;
            }

            // This is reached from Running or Paused; the signal wakes a paused loop so it can
            // exit.
            this.state = State.Stopping;
            this.stateChanged.signalAll();
        } finally {
            lock.unlock();
        }

        if (waitForStop) {
            lock.lock();

            try {
                // Waits until run has called onStop and set Stopped.
                while(this.state == State.Stopping) {
                    try {
                        this.stateChanged.await();
                    } catch (InterruptedException ignored) {
                    }
                }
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
