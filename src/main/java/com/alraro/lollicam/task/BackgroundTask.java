package com.alraro.lollicam.task;

import com.alraro.lollicam.base.NamedRunnable;

/**
 * One-off work for the background executor whose state others ask about: running while its
 * work() runs, done once work() has returned or thrown.
 */
public abstract class BackgroundTask extends NamedRunnable {

    private volatile boolean running;
    private volatile boolean done;

    public BackgroundTask(String name) {
        super(name);
    }

    protected abstract void work();

    @Override
    protected final void runTask() {
        running = true;
        try {
            work();
        } finally {
            running = false;
            done = true;
        }
    }

    public boolean isDone() {
        return done;
    }

    public boolean isRunning() {
        return running;
    }
}
