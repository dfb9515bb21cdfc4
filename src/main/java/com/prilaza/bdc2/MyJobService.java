package com.prilaza.bdc2;

import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

/**
 * Job scheduled on FCM data messages; it only logs.
 */
public class MyJobService extends JobService {
    private static final String DEBUG_TITLE = "Dev Say(MyJobService)";

    @Override
    public boolean onStartJob(JobParameters jobParameters) {
        Log.d(DEBUG_TITLE, "Performing long running task in scheduled job");
        // Nothing runs in the background, so the job finishes at once.
        return false; // Answers the question: "Is there still work going on?"
    }

    @Override
    public boolean onStopJob(JobParameters jobParameters) {
        // A stopped job is not rescheduled.
        return false; // Answers the question: "Should this job be retried?"
    }
}
