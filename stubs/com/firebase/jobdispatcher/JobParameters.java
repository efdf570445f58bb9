// Stand-in for Firebase JobDispatcher's JobParameters (see README, stubs/): the running job.
package com.firebase.jobdispatcher;

public final class JobParameters {
    JobParameters() {
    }
}
