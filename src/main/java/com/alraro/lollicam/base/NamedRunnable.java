package com.alraro.lollicam.base;

/**
 * Runnable whose body is {@link #runTask()}. With a name, the running thread carries that name
 * while the body runs (it shows in stack traces and thread dumps) and gets its own name back
 * afterwards.
 */
public abstract class NamedRunnable implements Runnable {

    private final String name;

    public NamedRunnable() {
        this(null);
    }

    public NamedRunnable(String name) {
        this.name = name;
    }

    protected abstract void runTask();

    @Override
    public final void run() {
        if (name == null) {
            runTask();
            return;
        }
        Thread thread = Thread.currentThread();
        String previous = thread.getName();
        thread.setName(name);
        try {
            runTask();
        } finally {
            thread.setName(previous);
        }
    }
}
