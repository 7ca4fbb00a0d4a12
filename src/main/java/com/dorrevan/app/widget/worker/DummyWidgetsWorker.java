/*
 * A WorkManager worker that only logs one line and reports success; it reads no input data and
 * touches no widgets.
 */
package com.dorrevan.app.widget.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import logging.Logger;

/**
 * Dummy Worker for the work manager; it only logs and reports success.
 */
public class DummyWidgetsWorker extends Worker {

    /**
     * Built from the simple class name plus a suffix, so the name changes if the class is renamed.
     */
    public static final String UNIQUE_WORK_NAME = DummyWidgetsWorker.class.getSimpleName() + "_dummywork";

    public DummyWidgetsWorker(@NonNull Context context, @NonNull WorkerParameters workerParams) {
        super(context, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Logger.log("DummyWidgetsWorker: doWork");

        // Success is returned unconditionally, so WorkManager never retries this work.
        return ListenableWorker.Result.success();
    }
}
