/*
 * Stand-in for com.firebase.jobdispatcher, which no package registry serves (not the real library): only the members
 * the app calls. schedule() runs the job at once by starting its JobService with ACTION_EXECUTE.
 */
package com.firebase.jobdispatcher;

public interface JobParameters {
    String getTag();
}
