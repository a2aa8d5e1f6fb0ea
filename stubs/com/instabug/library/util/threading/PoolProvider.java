// Stand-in for the core SDK (com.instabug.library), which can't be had: the SDK's thread pools, over java.util.concurrent.
package com.instabug.library.util.threading;

import android.os.Handler;
import android.os.Looper;
import android.os.Process;

import androidx.annotation.NonNull;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.Executor;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/** Pools are created on first use and live for the process. */
public final class PoolProvider {
    private static final PoolProvider INSTANCE = new PoolProvider();
    private static final Map<String, ExecutorService> SINGLE_THREAD_EXECUTORS = new ConcurrentHashMap<>();

    private final OrderedExecutorService orderedExecutor =
            new OrderedExecutorService(cachedPool("IBG-ordered"));
    private final OrderedExecutorService orderedIOExecutor =
            new OrderedExecutorService(cachedPool("IBG-io"));
    private final ExecutorService backgroundExecutor = cachedPool("IBG-background");
    private final Executor mainThreadExecutor = new Executor() {
        @Override
        public void execute(@NonNull Runnable command) {
            // The Looper is looked up on each call, so a replaced main Looper is still served.
            if (!new Handler(Looper.getMainLooper()).post(command)) {
                throw new java.util.concurrent.RejectedExecutionException("Main looper is quitting");
            }
        }
    };

    private PoolProvider() {
    }

    public static PoolProvider getInstance() {
        return INSTANCE;
    }

    /** Shared; FIFO per key, keys in parallel. */
    public OrderedExecutorService getOrderedExecutor() {
        return orderedExecutor;
    }

    public ExecutorService getBackgroundExecutor() {
        return backgroundExecutor;
    }

    /** Posts to the main Looper. */
    public Executor getMainThreadExecutor() {
        return mainThreadExecutor;
    }

    /** One thread for syncing, shared by all callers. */
    public static ExecutorService getSyncExecutor() {
        return getSingleThreadExecutor("IBG-sync");
    }

    /** One single-thread executor per tag: the same tag always gets the same executor. */
    public static ExecutorService getSingleThreadExecutor(@NonNull String tag) {
        return SINGLE_THREAD_EXECUTORS.computeIfAbsent(tag, name -> new ThreadPoolExecutor(
                1, 1, 0L, TimeUnit.MILLISECONDS, new LinkedBlockingQueue<>(),
                new PriorityThreadFactory(name, Process.THREAD_PRIORITY_BACKGROUND)));
    }

    /** Runs [task] on the IO pool after every task posted earlier under the same key. */
    public static void postOrderedIOTask(@NonNull String key, @NonNull Runnable task) {
        INSTANCE.orderedIOExecutor.execute(key, task);
    }

    private static ExecutorService cachedPool(String name) {
        return new ThreadPoolExecutor(0, Integer.MAX_VALUE, 60L, TimeUnit.SECONDS,
                new java.util.concurrent.SynchronousQueue<>(),
                new PriorityThreadFactory(name, Process.THREAD_PRIORITY_BACKGROUND));
    }
}
