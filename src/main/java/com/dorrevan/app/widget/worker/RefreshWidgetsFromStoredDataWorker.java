package com.dorrevan.app.widget.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.Data;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ListenableWorker;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorrevan.app.widget.WidgetIntentService;

import java.util.concurrent.TimeUnit;

import logging.Logger;

/**
 * Refreshes the widgets from stored data and schedules itself to run again.
 */
public class RefreshWidgetsFromStoredDataWorker extends Worker {

    // Name of the work
    public static final String UNIQUE_WORK_NAME = RefreshWidgetsFromStoredDataWorker.class.getSimpleName() + "__refreshwork";


    /**
     * @param appContext   The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public RefreshWidgetsFromStoredDataWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {
        Logger.log("RefreshWidgetsFromStoredDataWorker: doWork: source: " + getInputData().getString("source"));

        // A fresh service instance is created on every run; no state is kept between runs.
        WidgetIntentService wiSvc = new WidgetIntentService();

        // Refresh widgets from stored data
        wiSvc.refreshFromStoredData(getApplicationContext());

        Logger.log("RefreshWidgetsFromStoredDataWorker: doWork: creating next worker");

        // create the new worker request
        OneTimeWorkRequest refreshWorkRequest = (new OneTimeWorkRequest.Builder(RefreshWidgetsFromStoredDataWorker.class))
                .setInitialDelay(300L, TimeUnit.SECONDS)
                .setInputData(new Data.Builder().putString("source", getClass().getSimpleName()).build())
                .build();

        /*
         * Enqueue the request under the unique name, replacing any pending work with this name.
         */
        WorkManager.getInstance(getApplicationContext())
                .enqueueUniqueWork(UNIQUE_WORK_NAME, ExistingWorkPolicy.REPLACE,
                        refreshWorkRequest);

        // Indicate whether the work finished successfully with the Result
        return ListenableWorker.Result.success();
    }
}
