/*
 * Startup screen that sets no layout. It picks the mandant from an intent extra or by detection,
 * and when Hotspot.changeMandant accepts it, it creates the notification channel, schedules the
 * recurring WiFi listener job and opens HotspotMapActivity. It finishes itself in either case.
 */
package de.alravan.freewifi.activity;

import android.app.NotificationChannel;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.util.Log;

import com.firebase.jobdispatcher.FirebaseJobDispatcher;
import com.firebase.jobdispatcher.GooglePlayDriver;
import com.firebase.jobdispatcher.Job;
import com.firebase.jobdispatcher.RetryStrategy;
import com.firebase.jobdispatcher.Trigger;

import de.alravan.freewifi.Hotspot;
import de.alravan.freewifi.R;
import de.alravan.freewifi.WifiListenerJobService;

import java.util.ArrayList;
import java.util.List;

public class SplashScreenActivity extends BaseActivity {

    /**
     * Name of the intent extra carrying an explicit mandant index; without it onCreate falls back
     * to detection.
     */
    public static String mandantKey = "MANDANT_KEY";

    /**
     * Schedules WifiListenerJobService as a recurring job under a fixed tag with a 0 to 0 second
     * execution window. Any job with that tag is cancelled first and replaceCurrent is set, so
     * repeated calls keep one job; a failure from mustSchedule is only printed.
     */
    public static void scheduleWifiListenerJob(Context context) {
        FirebaseJobDispatcher dispatcher = new FirebaseJobDispatcher(new GooglePlayDriver(context.getApplicationContext()));
        Job myJob = dispatcher.newJobBuilder()
                .setService(WifiListenerJobService.class)
                .setTag("WifiListenerJobService")
                .setLifetime(2)
                .setRetryStrategy(RetryStrategy.DEFAULT_LINEAR)
                .setRecurring(true)
                .setReplaceCurrent(true)
                .setTrigger(Trigger.executionWindow(0, 0))
                .build();
        try {
            dispatcher.cancel("WifiListenerJobService");
            dispatcher.mustSchedule(myJob);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    // Ab Android O notwendig
    private void createFirstRunChannel() {
        // Neu erstellen oder updaten
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // Notifications posted to the FIRST_RUN id go to this channel; below Android O the
            // method does nothing.
            String name = getString(R.string.firstrun_channel_name);
            String description = getString(R.string.firstrun_channel_description);
            int importance = NotificationManager.IMPORTANCE_DEFAULT;
            NotificationChannel channel = new NotificationChannel("FIRST_RUN", name, importance);
            channel.setDescription(description);
            // Register the channel with the system; you can't change the importance
            // or other notification behaviors after this
            NotificationManager notificationManager = getSystemService(NotificationManager.class);
            List<NotificationChannel> channels = new ArrayList<>();
            channels.add(channel);
            notificationManager.createNotificationChannels(channels);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        int mandant;
        // -1 is what getIntExtra returns when the extra holds no int, and changeMandant decides
        // whether to accept it.
        if (getIntent().hasExtra(mandantKey)) {
            Log.i("Splash", "Extra");
            mandant = getIntent().getIntExtra(mandantKey, -1);
        } else {
            Log.i("Splash", "Select");
            mandant = Hotspot.detectMandantIndex(this);
        }

        // The channel, the job and the map screen are set up only when changeMandant returns true.
        if (Hotspot.changeMandant(mandant, true, this)) {
            // Notification-Channel
            createFirstRunChannel();

            // Background job
            scheduleWifiListenerJob(this.getApplicationContext());

            Intent intent = new Intent(this, HotspotMapActivity.class);
            // CLEAR_TOP removes activities above an existing HotspotMapActivity in the task
            // instead of stacking a new one on top of them.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            startActivity(intent);
        }
        // The splash screen is removed in both cases, so Back never returns to it, and a rejected
        // mandant simply closes it.
        finish();
    }
}
