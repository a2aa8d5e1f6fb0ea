// Stand-in for the core SDK (com.instabug.library), which can't be had: an executor that runs tasks in order per key.
package com.instabug.library.util.threading;

import java.util.ArrayDeque;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.AbstractExecutorService;
import java.util.concurrent.Callable;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.FutureTask;
import java.util.concurrent.RejectedExecutionException;
import java.util.concurrent.TimeUnit;

/**
 * Tasks given with the same key run one at a time in the order given (FIFO); tasks of different
 * keys may run in parallel on the backing pool. Tasks given without a key run on the pool with no
 * ordering. Shutting down shuts the backing pool down for every key.
 */
public class OrderedExecutorService extends AbstractExecutorService {
    private final ExecutorService pool;
    private final Map<String, SerialQueue> queues = new HashMap<>();

    public OrderedExecutorService(ExecutorService pool) {
        this.pool = pool;
    }

    public void execute(String key, Runnable task) {
        SerialQueue queue;
        synchronized (queues) {
            queue = queues.get(key);
            if (queue == null) {
                queue = new SerialQueue();
                queues.put(key, queue);
            }
        }
        queue.add(task);
    }

    public <V> Future<V> submit(String key, Callable<V> task) {
        FutureTask<V> future = new FutureTask<>(task);
        execute(key, future);
        return future;
    }

    @Override
    public void execute(Runnable command) {
        pool.execute(command);
    }

    @Override
    public void shutdown() {
        pool.shutdown();
    }

    @Override
    public List<Runnable> shutdownNow() {
        return pool.shutdownNow();
    }

    @Override
    public boolean isShutdown() {
        return pool.isShutdown();
    }

    @Override
    public boolean isTerminated() {
        return pool.isTerminated();
    }

    @Override
    public boolean awaitTermination(long timeout, TimeUnit unit) throws InterruptedException {
        return pool.awaitTermination(timeout, unit);
    }

    /** Hands its tasks to the pool one at a time. */
    private final class SerialQueue {
        private final ArrayDeque<Runnable> tasks = new ArrayDeque<>();
        private boolean running;

        synchronized void add(Runnable task) {
            tasks.add(task);
            if (!running) {
                running = true;
                scheduleNext();
            }
        }

        private synchronized void scheduleNext() {
            final Runnable next = tasks.poll();
            if (next == null) {
                running = false;
                return;
            }
            try {
                pool.execute(() -> {
                    try {
                        next.run();
                    } finally {
                        scheduleNext();
                    }
                });
            } catch (RejectedExecutionException e) {
                tasks.clear();
                running = false;
                throw e;
            }
        }
    }
}
