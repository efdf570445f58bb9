// Stand-in for Firebase JobDispatcher's GooglePlayDriver (see README, stubs/): it runs jobs on
// this device by starting and stopping their services, with no Google Play services.
package com.firebase.jobdispatcher;

import android.content.Context;
import android.content.Intent;

public class GooglePlayDriver {
    private final Context context;

    public GooglePlayDriver(Context context) {
        this.context = context;
    }

    void start(Job job) {
        context.startService(new Intent(context, job.service));
    }

    void stop(Class<? extends JobService> service) {
        context.stopService(new Intent(context, service));
    }
}
