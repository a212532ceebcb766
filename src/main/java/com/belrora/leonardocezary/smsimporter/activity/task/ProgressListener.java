package com.belrora.leonardocezary.smsimporter.activity.task;

import android.os.Message;

/**
 * A restore task: TaskManager hands it the workers' progress messages, held only weakly, and
 * ProgressHandler gives their percentage back to it on the main thread.
 */
public interface ProgressListener
{
    void reportProgress(int progress);

    void forwardMessage(Message message);
}
