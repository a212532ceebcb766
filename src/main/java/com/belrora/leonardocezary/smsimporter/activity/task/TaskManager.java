package com.belrora.leonardocezary.smsimporter.activity.task;

import android.os.Bundle;
import android.os.Message;

import java.lang.ref.WeakReference;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Future;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.ThreadPoolExecutor;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicInteger;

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

    private final List<RestoreWorker> workers = new ArrayList<>();
    private final AtomicInteger restoredCount = new AtomicInteger();
    private int totalCount;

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

    /**
     * Queues a worker for runWorkers. The last chunk ends at the number of staged messages, so the
     * largest end is the total that progress is measured against.
     */
    public void addWorker(RestoreWorker worker)
    {
        workers.add(worker);
        totalCount = Math.max(totalCount, worker.getEnd());
    }

    /**
     * Runs the queued workers on the pool and returns when all of them are done; a worker's
     * exception is thrown here.
     */
    public void runWorkers() throws Exception
    {
        restoredCount.set(0);
        futures.clear();
        for (RestoreWorker worker : workers)
        {
            futures.add(executor.submit(worker));
        }
        workers.clear();
        try
        {
            for (Future future : futures)
            {
                future.get();
            }
            sendProgress(100);
        }
        finally
        {
            totalCount = 0;
        }
    }

    /**
     * Called by a worker for each message it has written: the share of all staged messages done
     * goes to the listener as a message with what 1 and the int PERCENTAGE.
     */
    void messageRestored()
    {
        int done = restoredCount.incrementAndGet();
        sendProgress(totalCount > 0 ? done * 100 / totalCount : 100);
    }

    private void sendProgress(int percentage)
    {
        ProgressListener current = listener != null ? listener.get() : null;
        if (current == null)
        {
            return;
        }
        Message message = Message.obtain();
        message.what = 1;
        Bundle data = new Bundle();
        data.putInt("PERCENTAGE", percentage);
        message.setData(data);
        current.forwardMessage(message);
    }
}
