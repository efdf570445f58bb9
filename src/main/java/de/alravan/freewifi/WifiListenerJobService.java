/*
 * Uses a NetworkCallback on API 21 and later, with a set of available networks so the alarm is
 * cancelled only when none is left. Older versions fall back to a CONNECTIVITY_CHANGE broadcast
 * receiver that reads the noConnectivity extra. onStopJob unregisters whichever of the two
 * onStartJob registered.
 */
package de.alravan.freewifi;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.net.ConnectivityManager;
import android.net.Network;
import android.net.NetworkRequest;
import android.os.Build;
import android.util.Log;

import com.firebase.jobdispatcher.JobParameters;
import com.firebase.jobdispatcher.JobService;

import java.util.HashSet;
import java.util.Set;

/**
 * While the job runs, this schedules the DataVolumeChecker alarm when a network appears and
 * cancels it when the last available network is lost.
 */
public class WifiListenerJobService extends JobService {

    private static boolean registered = false;

    private ConnectivityManager connectivityManager;
    private ConnectivityManager.NetworkCallback networkCallback;
    private BroadcastReceiver connectivityReceiver;
    /**
     * Tracks every network reported available, so losing one of several keeps the alarm; e.g. with
     * Wi-Fi and mobile up and Wi-Fi lost, the set still holds mobile.
     */
    private final Set<Network> availableNetworks = new HashSet<>();

    /**
     * Used only for setAlarm and cancelAlarm; the alarm broadcasts are addressed to the
     * DataVolumeChecker class, not to this instance.
     */
    DataVolumeChecker volumeChecker = new DataVolumeChecker();

    private void handleConnectivityChange(boolean connected, int type) {
        Log.i("WifiListenerJobService", "handleConnectivityChange(boolean connected, int type)");
        if (connected) {
            volumeChecker.setAlarm(this);
            return;
        }
        volumeChecker.cancelAlarm(this);
    }

    @Override
    public boolean onStartJob(JobParameters job) {
        Log.i("WifiListenerJobService", "Job created");

        connectivityManager = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            NetworkRequest.Builder builder = new NetworkRequest.Builder();
            // A default NetworkRequest is not limited to one transport, so mobile networks trigger
            // the callbacks as well as Wi-Fi.
            connectivityManager.registerNetworkCallback(builder.build(), networkCallback = new ConnectivityManager.NetworkCallback() {
                @Override
                public void onAvailable(Network network) {
                    availableNetworks.add(network);
                    // AlarmManager replaces an alarm with the identical PendingIntent, so repeated
                    // onAvailable calls restart the 5 s delay instead of stacking alarms.
                    volumeChecker.setAlarm(WifiListenerJobService.this);
                }

                @Override
                public void onLost(Network network) {
                    availableNetworks.remove(network);
                    if (availableNetworks.isEmpty()) {
                        volumeChecker.cancelAlarm(WifiListenerJobService.this);
                    }
                }
            });
        } else {
            registerReceiver(connectivityReceiver = new BroadcastReceiver() {
                @Override
                public void onReceive(Context context, Intent intent) {
                    // Connected unless the "noConnectivity" extra is present.
                    boolean connected = !intent.hasExtra("noConnectivity");
                    int type = intent.getIntExtra("networkType", -1);
                    handleConnectivityChange(connected, type);
                }

            }, new IntentFilter("android.net.conn.CONNECTIVITY_CHANGE"));
        }
        Log.i("WifiListenerJobService", "Done with onStartJob");
        // Returning true tells the dispatcher the job is still running, so the listeners stay
        // registered until onStopJob.
        return true;
    }

    @Override
    public boolean onStopJob(JobParameters job) {
        // The version check mirrors onStartJob, so only the listener that was actually registered
        // is removed.
        if (networkCallback != null && Build.VERSION.SDK_INT >= Build.VERSION_CODES.LOLLIPOP) {
            connectivityManager.unregisterNetworkCallback(networkCallback);
        }
        else if (connectivityReceiver!=null)
        {
            unregisterReceiver(connectivityReceiver);
        }
        // Returning true asks the dispatcher to reschedule the job.
        return true;
    }
}
