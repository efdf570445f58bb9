/*
 * Tests of the background path. The job service started by
 * SplashScreenActivity.scheduleWifiListenerJob registers one network callback and keeps a
 * repeating alarm that targets DataVolumeChecker while at least one network is available. When the
 * alarm fires, DataVolumeChecker does one of three things: it posts a notice about an unfinished
 * first run, it subscribes through the portal while holding a wake lock, or it does nothing off a
 * hotspot. DataVolumeChecker's static lastRun throttles repeated runs, so each test resets it.
 */
package de.alravan.freewifi;

import static de.alravan.freewifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.Network;
import android.os.PowerManager;

import com.android.volley.RequestQueue;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowAlarmManager;
import org.robolectric.shadows.ShadowNetwork;
import org.robolectric.shadows.ShadowPowerManager;

import java.lang.reflect.Field;

import de.alravan.freewifi.activity.SplashScreenActivity;

@RunWith(RobolectricTestRunner.class)
public class BackgroundTest {

    @Rule
    public TestSupport.Portal portal = new TestSupport.Portal();

    /** A new process: the two-hour throttle starts afresh. */
    @Before
    public void newProcess() throws ReflectiveOperationException {
        // Zero means no previous run. Tests also call this between two alarms in one test, so that
        // the second alarm is not swallowed by the throttle.
        Field lastRun = DataVolumeChecker.class.getDeclaredField("lastRun");
        lastRun.setAccessible(true);
        lastRun.set(null, 0L);
    }

    private static void alarmFires() {
        // Delivers the same explicit intent that the alarm's PendingIntent carries, straight to
        // onReceive.
        new DataVolumeChecker().onReceive(app(), new Intent(app(), DataVolumeChecker.class));
    }

    private static boolean wakeLockHeld() {
        // Only the most recently created wake lock is checked. Null means none was created.
        PowerManager.WakeLock wakeLock = ShadowPowerManager.getLatestWakeLock();
        return wakeLock != null && wakeLock.isHeld();
    }

    @Test
    public void scheduledJobSetsTheCheckAlarmWhileANetworkIsAvailable() {
        SplashScreenActivity.scheduleWifiListenerJob(app());
        Intent start = shadowOf(app()).getNextStartedService();
        assertEquals(WifiListenerJobService.class.getName(), start.getComponent().getClassName());
        // The service is built by hand from the recorded start intent, and onStartCommand
        // registers the network callback that the test then drives.
        ServiceController<WifiListenerJobService> job =
                Robolectric.buildService(WifiListenerJobService.class, start).create().startCommand(0, 1);

        ConnectivityManager connectivity = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        assertEquals(1, shadowOf(connectivity).getNetworkCallbacks().size());
        ConnectivityManager.NetworkCallback callback = shadowOf(connectivity).getNetworkCallbacks().iterator().next();
        ShadowAlarmManager alarms = shadowOf((AlarmManager) app().getSystemService(Context.ALARM_SERVICE));
        Network wifi = ShadowNetwork.newInstance(1);
        Network cellular = ShadowNetwork.newInstance(2);

        // The alarm repeats every 600000 ms (10 min) and targets DataVolumeChecker. Losing wifi
        // keeps the alarm because cellular is still up. Losing cellular as well cancels it.
        callback.onAvailable(wifi);
        callback.onAvailable(cellular);
        ShadowAlarmManager.ScheduledAlarm alarm = alarms.peekNextScheduledAlarm();
        assertEquals(10 * 60 * 1000, alarm.getIntervalMs());
        assertEquals(DataVolumeChecker.class.getName(),
                shadowOf(alarm.operation).getSavedIntent().getComponent().getClassName());
        callback.onLost(wifi);
        assertEquals(1, alarms.getScheduledAlarms().size());
        callback.onLost(cellular);
        assertTrue(alarms.getScheduledAlarms().isEmpty());

        // Scheduling again stops the running service first, which the shadow records as a stopped
        // service. Destroying the service unregisters its callback.
        SplashScreenActivity.scheduleWifiListenerJob(app());
        assertEquals(WifiListenerJobService.class.getName(),
                shadowOf(app()).getNextStoppedService().getComponent().getClassName());
        job.destroy();
        assertTrue(shadowOf(connectivity).getNetworkCallbacks().isEmpty());
    }

    @Test
    public void onAHotspotWithoutFirstRunTheCheckNotifiesOnceInTwoHours() {
        // Stadt WLAN has no completed first run. The alarm therefore posts a notification that
        // reopens the splash screen with mandant 1, and it takes no wake lock.
        connectTo("Stadt WLAN");
        NotificationManager notifications = (NotificationManager) app().getSystemService(Context.NOTIFICATION_SERVICE);

        alarmFires();

        Notification notification = shadowOf(notifications).getAllNotifications().get(0);
        assertEquals("Die Einrichtung für \"Stadt WLAN\" ist noch nicht abgeschlossen.",
                shadowOf(notification).getContentText().toString());
        Intent opens = shadowOf(notification.contentIntent).getSavedIntent();
        assertEquals(SplashScreenActivity.class.getName(), opens.getComponent().getClassName());
        assertEquals(1, opens.getIntExtra(SplashScreenActivity.mandantKey, -1));
        assertFalse(wakeLockHeld());

        // lastRun is not reset here, so the second alarm falls inside the throttle window and
        // posts nothing.
        notifications.cancelAll();
        alarmFires();
        assertTrue(shadowOf(notifications).getAllNotifications().isEmpty());
    }

    @Test
    public void onAHotspotTheCheckSubscribesAndAuthenticatesAndOffItDoesNothing() throws Exception {
        connectTo("FreeWiFi");
        completeFirstRun("freewifi");

        // With first run done, the alarm holds a wake lock while it subscribes. The lock is
        // released once "freewifi_login" is stored.
        alarmFires();
        assertTrue(wakeLockHeld());
        waitFor(() -> !wakeLockHeld());
        assertNotNull(setting("freewifi_login"));

        // The portal answers only after the wake lock's 15 s have run out.
        newProcess();
        int[] finished = {0};
        // Counts the requests that finish on Hotspot's shared Volley queue. Advancing 16 s
        // releases the wake lock while the request is still open, and exactly one request must
        // finish afterwards.
        Hotspot.requestQueue.addRequestEventListener((request, event) -> {
            if (event == RequestQueue.RequestEvent.REQUEST_FINISHED) {
                finished[0]++;
            }
        });
        alarmFires();
        idleFor(16000);
        assertFalse(wakeLockHeld());
        waitFor(() -> finished[0] == 1);

        newProcess();
        // On a network that is not a hotspot, the alarm takes no wake lock.
        connectTo("Zuhause");
        alarmFires();
        assertFalse(wakeLockHeld());
    }
}
