/*
 * Delivers progress on the thread of the given Looper: a message with what 1 carries an int
 * PERCENTAGE in its data bundle, which goes to the listener, held weakly so the handler does not
 * keep it alive. Other what values are ignored.
 */
package com.belrora.leonardocezary.smsimporter.activity.task;

import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;

import java.lang.ref.WeakReference;

public class ProgressHandler extends Handler
{
    private WeakReference<ProgressListener> callback;

    public ProgressHandler(Looper looper, ProgressListener callback)
    {
        super(looper);
        this.callback = new WeakReference<>(callback);
    }

    @Override
    public void handleMessage(Message msg)
    {
        super.handleMessage(msg);

        switch (msg.what)
        {
            // progress update
            case 1:
                Bundle bundle = msg.getData();
                // A bundle without PERCENTAGE reads as 0.
                int percentage = bundle.getInt("PERCENTAGE");
                // The task may be gone by the time a late message arrives.
                ProgressListener listener = callback.get();
                if (listener != null)
                {
                    listener.reportProgress(percentage);
                }

                break;

            default:
                break;
        }
    }
}
