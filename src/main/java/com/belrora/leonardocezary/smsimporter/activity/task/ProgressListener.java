package com.belrora.leonardocezary.smsimporter.activity.task;

/**
 * Marker type with no methods; TaskManager holds one only weakly.
 */
public interface ProgressListener
{
}
