package com.belrora.leonardocezary.smsimporter.activity.task;

import java.util.concurrent.ThreadFactory;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Makes TaskManager's pool threads: numbered, and daemons so that an idle pool does not keep the
 * process alive.
 */
public class WorkerThreadFactory implements ThreadFactory
{
    private final AtomicInteger threadCount = new AtomicInteger();

    @Override
    public Thread newThread(Runnable runnable)
    {
        Thread thread = new Thread(runnable, "RestoreWorker-" + threadCount.incrementAndGet());
        thread.setDaemon(true);
        return thread;
    }
}
