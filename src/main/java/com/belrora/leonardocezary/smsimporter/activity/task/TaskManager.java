package com.belrora.leonardocezary.smsimporter.activity.task;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;

/**
 * Process-wide singleton holding one thread pool, created when the class loads.
 */
public class TaskManager
{
    private static int cpuCount = Runtime.getRuntime().availableProcessors();
    private static final TimeUnit keepAliveUnit = TimeUnit.SECONDS;
    private static TaskManager instance = new TaskManager();

    private final BlockingQueue<Runnable> taskQueue;
    private final ExecutorService executor;
    private List<Future> futures;

    private WeakReference<ProgressListener> listener;

    private TaskManager()
    {
        taskQueue = new LinkedBlockingQueue<>();
        futures = new ArrayList<>();
        // Threads beyond the CPU count start only when the queue is full, which an unbounded
        // LinkedBlockingQueue never is, so the pool stays at cpuCount threads.
        executor = new ThreadPoolExecutor(cpuCount, 2 * cpuCount, 1, keepAliveUnit, taskQueue, new WorkerThreadFactory());
    }

    public static TaskManager getInstance()
    {
        return instance;
    }

    public void setListener(ProgressListener listener)
    {
        // Held weakly so the manager does not keep the listener alive.
        this.listener = new WeakReference<>(listener);
    }
}
