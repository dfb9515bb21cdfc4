/*
 * Stand-in for com.firebase.jobdispatcher, which no package registry serves (not the real library): only the members
 * the app calls. schedule() runs the job at once by starting its JobService with ACTION_EXECUTE.
 */
package com.firebase.jobdispatcher;

public final class Job {
    final Class<? extends JobService> mService;
    final String mTag;

    private Job(Builder builder) {
        mService = builder.mService;
        mTag = builder.mTag;
    }

    public static final class Builder {
        private Class<? extends JobService> mService;
        private String mTag;

        public Builder setService(Class<? extends JobService> service) {
            mService = service;
            return this;
        }

        public Builder setTag(String tag) {
            mTag = tag;
            return this;
        }

        public Job build() {
            if (mService == null || mTag == null) {
                throw new IllegalArgumentException("a job needs a service and a tag");
            }
            return new Job(this);
        }
    }
}
