package com.belrora.leonardocezary.smsimporter.activity.task;

import android.os.Process;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes TaskManager's pool threads: numbered, at background priority, and daemons so that an idle
 * pool does not keep the process alive.
 */
public class WorkerThreadFactory implements ThreadFactory
{
    private final AtomicInteger threadCount = new AtomicInteger();

    @Override
    public Thread newThread(final Runnable runnable)
    {
        Thread thread = new Thread(new Runnable()
        {
            @Override
            public void run()
            {
                Process.setThreadPriority(Process.THREAD_PRIORITY_BACKGROUND);
                runnable.run();
            }
        }, "RestoreWorker-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
