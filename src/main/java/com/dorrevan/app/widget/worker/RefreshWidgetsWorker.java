package com.dorrevan.app.widget.worker;

import android.content.Context;

import androidx.annotation.NonNull;
import androidx.work.ListenableWorker;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.dorrevan.app.widget.WidgetIntentService;

import logging.Logger;

/**
 * Refreshes the widgets.
 *
 * The forced parameter from the input data defaults to true.
 */
public class RefreshWidgetsWorker extends Worker {

    // Name of the work
    public static final String UNIQUE_WORK_NAME = RefreshWidgetsWorker.class.getSimpleName() + "__refreshwork";

    /**
     * @param appContext   The application {@link Context}
     * @param workerParams Parameters to setup the internal state of this worker
     */
    public RefreshWidgetsWorker(@NonNull Context appContext, @NonNull WorkerParameters workerParams) {
        super(appContext, workerParams);
    }

    @NonNull
    @Override
    public ListenableWorker.Result doWork() {

        // A missing "forced" key counts as true, so callers that pass no input data get a full
        // refresh of every widget.
        boolean isForced = getInputData().getBoolean("forced", true);

        // "source" may be absent, in which case the log shows null.
        Logger.log("RefreshWidgetsWorker: doWork: isForced: " + isForced + " source: " + getInputData().getString("source"));

        // Refresh all the widgets if all widgets is forced, otherwise refresh widgets that have changed
        {
            WidgetIntentService wiSvc = new WidgetIntentService();
            // With isForced false only widgets that have changed are refreshed.
            wiSvc.refreshAllWidgets(getApplicationContext(), isForced);
        }

        // Indicate whether the work finished successfully with the Result
        return ListenableWorker.Result.success();
    }

}
