// Stand-in for Firebase JobDispatcher's FirebaseJobDispatcher (see README, stubs/): scheduling
// starts the job's service once its window opens; cancelling stops it.
package com.firebase.jobdispatcher;

import android.os.Handler;
import android.os.Looper;

import java.util.HashMap;
import java.util.Map;

public class FirebaseJobDispatcher {
    private static final Map<String, Class<? extends JobService>> scheduled = new HashMap<>();
    private final GooglePlayDriver driver;

    public FirebaseJobDispatcher(GooglePlayDriver driver) {
        this.driver = driver;
    }

    public Job.Builder newJobBuilder() {
        return new Job.Builder();
    }

    public void mustSchedule(Job job) {
        scheduled.put(job.tag, job.service);
        if (job.trigger.windowStart == 0) {
            driver.start(job);
        } else {
            // Starts the job right when the window opens, whereas the library may run it at any
            // time until the window ends.
            new Handler(Looper.getMainLooper()).postDelayed(() -> driver.start(job), job.trigger.windowStart * 1000L);
        }
    }

    public void cancel(String tag) {
        Class<? extends JobService> service = scheduled.remove(tag);
        if (service != null) {
            driver.stop(service);
        }
    }
}
