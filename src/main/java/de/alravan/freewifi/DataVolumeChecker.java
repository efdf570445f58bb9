/*
 * Alarm-driven receiver that, at most once every two hours, logs the device into the captive
 * portal of a known hotspot on its own. Each broadcast takes a 15 s wake lock and matches the
 * current SSID to a mandant. If that mandant's first run is done, it chains asynchronous portal
 * calls: init, then subscribe when no credentials are stored, then authenticate. Each step
 * continues in the next listener callback, and every end of the chain releases the wake lock and
 * clears the shared context field. setAlarm and cancelAlarm build the repeating broadcast that
 * drives it.
 */
package de.alravan.freewifi;

import android.app.AlarmManager;
import android.app.Notification;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.PowerManager;
import android.support.v4.app.NotificationCompat;
import android.util.Log;

import de.alravan.freewifi.activity.SplashScreenActivity;

import java.util.HashMap;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

public class DataVolumeChecker extends BroadcastReceiver implements AuthListener, InitListener, SubscribeListener {
    /**
     * Shared by all instances in the process and starting at 0 when the process starts, so the
     * first broadcast after a start always runs.
     */
    private static long lastRun = 0;
    private static final String TAG = "DataVolumeChecker";
    /**
     * Set by acquireWakeLock and read by every later callback in the chain; null again after
     * releaseWakeLock.
     */
    private Context context;
    private PowerManager.WakeLock wakeLock;

    private void acquireWakeLock(Context context) {
        final PowerManager pm= (PowerManager)context.getSystemService(Context.POWER_SERVICE);
        //Acquire wakelock
        try {
            // A partial lock keeps the CPU running while the screen may stay off; the 15 s timeout
            // frees it even if no callback ever releases it.
            wakeLock = pm.newWakeLock(PowerManager.PARTIAL_WAKE_LOCK, TAG);
            wakeLock.acquire(15000); //15 sek.

            this.context = context;
        } catch(NullPointerException e) {
            Log.e(TAG, "onReceive Error", e);
        }
        //End Wake Lock part
    }

    private void releaseWakeLock() {
        context = null;
        // After the 15 s timeout the lock is no longer held, and releasing it again would throw.
        if (wakeLock != null && wakeLock.isHeld()) {
            wakeLock.release();
        }
    }


    private void startConnectionCheck() {
        WifiManager myWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (myWifiManager != null) {
            WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();

            // getSSID returns the name wrapped in double quotes, which is the form indexOfWifi
            // compares against.
            String ssid = myWifiInfo.getSSID();

            Log.d(TAG, "ssid: " + ssid);

            int mandant = Hotspot.indexOfWifi(ssid, context);
            Log.i(TAG, "startConnectionCheck mandant: " + mandant);

            // -1 means the SSID is not one of the configured hotspot names, so there is no portal
            // to log into.
            if (mandant == -1) {
                releaseWakeLock();
                return;
            }

            // With forceFirstRun false, changeMandant only switches when that mandant's first run
            // is complete; otherwise a notification is shown instead of contacting the portal.
            if (!Hotspot.changeMandant(mandant, false, context)) {
                Intent intent = new Intent(context, SplashScreenActivity.class);
                // SplashScreenActivity receives the hotspot index, so a tap on the notification
                // opens it for this hotspot.
                intent.putExtra(SplashScreenActivity.mandantKey, mandant);
                // Request code 0 with FLAG_UPDATE_CURRENT reuses one PendingIntent and replaces
                // its extras with the latest index.
                PendingIntent pendingIntent = PendingIntent.getActivity(context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT);
                NotificationManager mNotifyManager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
                NotificationCompat.Builder mBuilder = new NotificationCompat.Builder(context, "FIRST_RUN");
                mBuilder.setAutoCancel(true)
                        .setDefaults(Notification.DEFAULT_ALL)
                        .setWhen(System.currentTimeMillis())
                        .setSmallIcon(R.drawable.launcher_icon)
                        .setTicker("Hearty365")
                        .setContentTitle(context.getString(R.string.firstrun_channel_name))
                        .setContentText(context.getString(R.string.firstrun_not_complete_notification, ssid))
                        .setDefaults(5)
                        .setContentIntent(pendingIntent)
                        .setContentInfo("Info");
                // The fixed id 1 replaces any earlier notification of this kind instead of adding
                // another.
                mNotifyManager.notify(1, mBuilder.build());

                releaseWakeLock();
                return;
            }
            // Only reached after changeMandant returned true, which set the portal URL that
            // requestInit builds its request from.
            Hotspot.requestInit(this);

        }  else {
            releaseWakeLock();
            return;
        }

    }

    /**
     * Repeats every 10 min (600,000 ms) starting 5 s from now and wakes the device; onReceive's
     * two-hour check turns most of these broadcasts into skips.
     */
    public void setAlarm (Context context) {
        Log.d(TAG,"setAlarm");
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        Intent service = new Intent(context, DataVolumeChecker.class);
        // Request code 0, flags 0 and the same explicit intent give the PendingIntent that
        // cancelAlarm rebuilds, which is how cancel finds this alarm.
        PendingIntent pending = PendingIntent.getBroadcast(context,0,service,0);
        alarm.setRepeating(AlarmManager.RTC_WAKEUP, System.currentTimeMillis() +  (1000 * 5), 1000 * 60 * 10, pending);
    }

    @Override
    public void onInitResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);

            JSONObject user = jsonObject.getJSONObject("user");

            // A user object that has a login means the device is already authenticated, so the
            // chain ends here.
            if (user.has("login")) {
                releaseWakeLock();
                return;
            }

            // Credentials are kept per mandant in the settings prefs under "<mandant>_login" and
            // "<mandant>_password".
            String mandant = Hotspot.getMandant();

            SharedPreferences prefs = context.getSharedPreferences("settings", Context.MODE_PRIVATE);
            String login = prefs.getString((mandant +"_login"), null);
            String password = prefs.getString((mandant +"_password"), null);


            // With no stored login a new one-time account is requested; the chain continues in
            // onSubscribeResponse, so the wake lock stays held.
            if(login == null) {
                Map<String,String> params  = new HashMap<String, String>();
                params.put("action", "subscribe");
                params.put("policy_accept", "true");
                params.put("connect_policy_accept", "true");
                params.put("type", "one");
                Hotspot.subscribe(params, this);
                return;
            }
            Hotspot.authenticate(login, password, this);
        } catch (JSONException e) {
            // A body that is not JSON or has no user object also lands here and ends the chain.
            e.printStackTrace();
            releaseWakeLock();
        }
    }

    public void cancelAlarm(Context context) {
        Log.d(TAG,"cancelAlarm");
        Intent service = new Intent(context, DataVolumeChecker.class);
        PendingIntent pending = PendingIntent.getBroadcast(context,0,service,0);
        AlarmManager alarm = (AlarmManager) context.getSystemService(Context.ALARM_SERVICE);
        alarm.cancel(pending);


    }
    @Override
    public void onSubscribeResponse(String response) {
        try {
            JSONObject jsonObject = new JSONObject(response);
            // Expects info.subscribe.login and info.subscribe.password; any missing key throws and
            // ends the chain in the catch.
            JSONObject info = jsonObject.getJSONObject("info");
            JSONObject subscribeObject = info.getJSONObject("subscribe");
            String login = subscribeObject.getString("login");
            String password = subscribeObject.getString("password");

            String mandant = Hotspot.getMandant();
            // Saving before authenticating lets later runs skip subscribe and authenticate with
            // these credentials directly.
            context.getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                    .putString((mandant +"_login"), login)
                    .putString((mandant +"_password"), password)
                    .apply();

            Hotspot.authenticate(login, password, this);
        }catch(Exception e){
            Log.e(TAG, "Fehler in subscribeWifi",e);
            releaseWakeLock();
        }
    }

    /**
     * Every error callback ends the chain by releasing the lock; none retries, so the next attempt
     * waits for a broadcast after the two-hour window.
     */
    @Override
    public void onAuthError() {
        releaseWakeLock();
    }

    @Override
    public void onAuthResponse(String response) {
        try {
            // The reply is parsed only so that a malformed body gets logged; the lock is released
            // in either case.
            JSONObject jsonObject = new JSONObject(response);
        }catch(Exception e){
            Log.e(TAG, "Fehler in authenticateWifi",e);
        }
        releaseWakeLock();
    }

    @Override
    public void onInitError() {
        releaseWakeLock();
    }

    @Override
    public void onSubscribeError() {
        releaseWakeLock();
    }

    @Override
    public void onReceive(Context context, Intent intent) {
        acquireWakeLock(context);

        Log.d(TAG,"DataVolumeChecker runs");

        long now = System.currentTimeMillis();

        // Runs only when more than 2 h (7,200,000 ms) have passed since the last run; with lastRun
        // at 0 the first call runs, and the 10-minute alarms inside the next two hours skip.
        if (now > (lastRun + 1000 * 60 * 60 * 2)) {
            Log.d(TAG,"Run");
            startConnectionCheck();
            // lastRun is set while the portal chain is still running asynchronously, so the window
            // starts whether or not the chain later succeeds.
            lastRun = now;
        } else {
            // On a skip the wake lock is not released here and lapses at its 15 s timeout.
            Log.d(TAG, "Skip");
        }
    }
}
