// Stand-in for the core SDK (com.instabug.library), which can't be had: named threads with an Android thread priority.
package com.instabug.library.util.threading;

import android.os.Process;

import androidx.annotation.NonNull;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/** Threads named "name-1", "name-2", ...; each sets its Process thread priority when it starts. */
public class PriorityThreadFactory implements ThreadFactory {
    private final String name;
    private final int priority;
    private final AtomicInteger count = new AtomicInteger();

    public PriorityThreadFactory(String name, int priority) {
        this.name = name;
        this.priority = priority;
    }

    @Override
    public Thread newThread(@NonNull Runnable runnable) {
        Thread thread = new Thread(() -> {
            try {
                Process.setThreadPriority(priority);
            } catch (Throwable ignored) {
                // Priority is a hint; the task runs regardless.
            }
            runnable.run();
        }, name + "-" + count.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
