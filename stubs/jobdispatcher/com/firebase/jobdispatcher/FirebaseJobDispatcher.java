/*
 * Stand-in for com.firebase.jobdispatcher, which no package registry serves (not the real library): only the members
 * the app calls. schedule() runs the job at once by starting its JobService with ACTION_EXECUTE.
 */
package com.firebase.jobdispatcher;

import android.content.Intent;

public class FirebaseJobDispatcher {
    public static final int SCHEDULE_RESULT_SUCCESS = 0;

    private final GooglePlayDriver mDriver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        mDriver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public int schedule(Job job) {
        Intent intent = new Intent(JobService.ACTION_EXECUTE).setClass(mDriver.mContext, job.mService);
        mDriver.mContext.startService(intent.putExtra(JobService.EXTRA_TAG, job.mTag));
        return SCHEDULE_RESULT_SUCCESS;
    }
}
