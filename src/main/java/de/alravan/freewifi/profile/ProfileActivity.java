/*
 * Shows the user's hotspot account state for the detected mandant: a loading view, the data
 * volume, an e-mail mode countdown or a not-connected box. Each onResume sends an init request. If
 * the user record has no consumedData and is not in e-mail mode, the activity subscribes, stores
 * the returned credentials per mandant and authenticates with them. The resulting record or error
 * is rendered by updateConsumedData or handleError. Element layouts are inflated only through
 * showLayout, and the live state is a scan receiver, a one-shot connect receiver and a countdown
 * timer, of which onStop releases the scan receiver and the timer.
 */
package de.alravan.freewifi.profile;

import android.animation.ObjectAnimator;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.os.CountDownTimer;
import android.os.Handler;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.View;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.RequestQueue;
import com.android.volley.toolbox.Volley;
import com.dinuscxj.progressbar.CircleProgressBar;

import de.alravan.freewifi.AuthListener;
import de.alravan.freewifi.Hotspot;
import de.alravan.freewifi.InitListener;
import de.alravan.freewifi.R;
import de.alravan.freewifi.SubscribeListener;
import de.alravan.freewifi.activity.BaseActivity;
import de.alravan.freewifi.profile.account.LoginFragment;

import java.text.SimpleDateFormat;
import java.util.Calendar;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Hotspot reports init, subscribe and auth results to this activity through the listener
 * interfaces, and LoginFragment reports a successful login the same way.
 */
public class ProfileActivity extends BaseActivity
        implements AuthListener, InitListener,
        SubscribeListener, LoginFragment.LoginInteractionListener {

    /**
     * Opens FAQActivity with FILENAME set to the hotspot's AGB asset, so FAQActivity loads that
     * file instead of the FAQ. The right-in/left-out transition is mirrored by the back button's
     * left-in/right-out.
     */
    public void openAGB(View v) {
        startActivity(new Intent(this, FAQActivity.class).putExtra("FILENAME", Hotspot.getAgbFile()));
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
    }

    /**
     * Same as openAGB, with the hotspot's DS asset as FILENAME.
     */
    public void openDS(View v) {
        startActivity(new Intent(this, FAQActivity.class).putExtra("FILENAME", Hotspot.getDsFile()));
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
    }

    /**
     * No FILENAME extra here, so FAQActivity falls back to Hotspot.getFaqFile().
     */
    public void openFAQ(View v) {
        startActivity(new Intent(this, FAQActivity.class));
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
    }

    /**
     * Opens the screen where the user can log in or register through a slide-up overlay.
     */
    public void openIncreaseVolume(View v) {
        startActivity(new Intent(this, IncreaseDataVolumeActivity.class));
        overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
    }

    /**
     * Created in onCreate; the back button stops it before finishing.
     */
    private RequestQueue requestQueue;
    /**
     * Re-read in onResume from the current mandant's bool resources, so they follow a mandant
     * change. hasUnlimitedTraffic decides whether updateConsumedData shows the volume at all.
     */
    private boolean hasSecondaryAccountType;
    private boolean hasUnlimitedTraffic;
    private boolean hasAdditionalTraffic;

    /**
     * Holds the single element layout chosen by showLayout. currentLayout is that layout's id, or
     * -1 before the first call, so the first showLayout always inflates.
     */
    private RelativeLayout dataVolumeContainer;
    private int currentLayout = -1;
    /**
     * Navigation rows shown or hidden per profile type; looked up in onCreate after the first
     * showLayout call.
     */
    private View loginNavigation;
    private View datavolumeNavigation;
    /**
     * The e-mail mode countdown, kept in a field so that a new countdown or onStop can cancel the
     * running one.
     */
    private CountDownTimer countDownTimer;

    /**
     * Renders a user record from init, auth or login, and throws JSONException when login or
     * profile is missing. With unlimited traffic nothing is read. Otherwise profile.value picks
     * the branch: "E-Mail_abrufen" shows the countdown, "Auth" shows the username with both
     * navigation rows hidden, and any other profile shows both rows.
     */
    private void updateConsumedData(JSONObject data) throws JSONException {
        Log.i("Profile", "updateConsumedData");
        // Data has arrived, so the receiver that updates the not-connected box is dropped.
        unregisterWifiScanCallback();

        // With unlimited traffic the whole volume container is hidden and the record is not read.
        if (hasUnlimitedTraffic) {
            dataVolumeContainer.setVisibility(View.GONE);
            // Customers with unlimited traffic cannot increase their traffic
            datavolumeNavigation.setVisibility(View.GONE);
            loginNavigation.setVisibility(View.GONE);
        } else {
            dataVolumeContainer.setVisibility(View.VISIBLE);
            // Inflated first because the views looked up below are taken from the layout that is
            // then in the container.
            showLayout(R.layout.element_profile_datavolume);
            TextView connectionTypeView = findViewById(R.id.profile_connectiontype);
            TextView usernamePWView = findViewById(R.id.profile_username);

            // login.value is the username shown and profile.value selects the branch. A missing
            // key throws, and each caller catches and logs the exception.
            JSONObject loginData = data.getJSONObject("login");
            String username = loginData.getString("value");
            usernamePWView.setText(username);

            String profile = data.getJSONObject("profile").getString("value");

            double consumedData;
            double fullData;
            double consumedDataText;

            double fullDataText;
            String renewDateStr = "";

            String connectionType = profile;

            if (profile.equals("E-Mail_abrufen")) {
                //E-Mail-Modus
                long forceDiscTimeout = data.getJSONObject("forceDiscTimer").getLong("value");
                // Swaps in the countdown layout in place of the data volume layout set up above;
                // minutesView and secondsView come from this layout.
                showLayout(R.layout.element_profile_emailmode);

                TextView minutesView = findViewById(R.id.minutesAmount);
                TextView secondsView = findViewById(R.id.secondsAmount);

                // forceDiscTimer is in seconds. With 125000 ms left, a tick shows 2 minutes and 5
                // seconds. When the countdown ends, a new init request refreshes the profile. Only
                // one countdown runs; onStop cancels it and the init of the next resume starts it.
                if (countDownTimer != null) {
                    countDownTimer.cancel();
                }
                // Ticks every 10 ms, and each tick recomputes minutes and seconds from the time
                // left.
                countDownTimer = new CountDownTimer(forceDiscTimeout * 1000, 10) {
                    public void onTick(long millisUntilFinished) {
                        long seconds = millisUntilFinished / 1000;
                        long minutes = seconds / 60;

                        minutesView.setText(String.valueOf(minutes));
                        secondsView.setText(String.valueOf(seconds - minutes * 60));
                    }

                    public void onFinish() {
                        Hotspot.requestInit(ProfileActivity.this);
                    }
                }.start();

                // In e-mail mode only the login row is offered.
                datavolumeNavigation.setVisibility(View.GONE);
                loginNavigation.setVisibility(View.VISIBLE);

            } else {
                if (profile.equals("Auth")) {

                    showLayout(R.layout.element_profile_datavolume);
                    // An "Auth" profile is labelled Comfort-Click and shows its username, while
                    // both navigation rows stay hidden.
                    connectionType = "Comfort-Click";
                    findViewById(R.id.profile_username_outer).setVisibility(View.VISIBLE);

                    datavolumeNavigation.setVisibility(View.GONE);
                    loginNavigation.setVisibility(View.GONE);

                } else {
                    // Any other profile name is shown as it is, without the username and with both
                    // navigation rows.
                    showLayout(R.layout.element_profile_datavolume);
                    datavolumeNavigation.setVisibility(View.VISIBLE);
                    loginNavigation.setVisibility(View.VISIBLE);
                    findViewById(R.id.profile_username_outer).setVisibility(View.GONE);
                }
                connectionTypeView.setText(connectionType);

                CircleProgressBar progressBar = findViewById(R.id.datavolume_progressbar);
                TextView consumedText = findViewById(R.id.datavolume_verbrauch_text);
                TextView renewText = findViewById(R.id.datavolume_ruecksetz_text);

                // Reads consumedData.extra.value."1", which holds total and available objects,
                // each with an upload byte count. renewTimestamp.value is in seconds and is scaled
                // to milliseconds for Date.
                if (data.has("consumedData")) {
                    Log.i("Profile", data.getJSONObject("consumedData").toString());

                    JSONObject consumedDataRow = data.getJSONObject("consumedData");
                    JSONObject extra = consumedDataRow.getJSONObject("extra").getJSONObject("value").getJSONObject("1");
                    JSONObject total = extra.getJSONObject("total");

                    long fullBytes = total.getLong("upload");
                    JSONObject available = extra.getJSONObject("available");
                    long availableBytes = available.getLong("upload");

                    long renewTS = consumedDataRow.getJSONObject("renewTimestamp").getLong("value") * 1000;
                    Date renewDate = new Date(renewTS);
                    renewDateStr = SimpleDateFormat.getDateInstance().format(renewDate);

                    // Percent used comes from long integer math: a total of 1000 with 250
                    // available gives 100 - 100*250/1000 = 75.
                    progressBar.setProgress((int) (100 - (100 * availableBytes / fullBytes)));

                    // Bytes to MB with two decimal places
                    consumedData = Math.round(100 * availableBytes / (1024 * 1024)) / 100.0;
                    fullData = Math.round(100 * fullBytes / (1024 * 1024)) / 100.0;
                } else {
                    // Without consumedData the screen shows a 5120 MB volume with nothing used and
                    // a reset date 30 days from today.
                    Log.i("Profile", "ELSE");
                    progressBar.setProgress(0);

                    consumedData = 5 * 1024;
                    fullData = 5 * 1024;

                    Calendar calendar = Calendar.getInstance();
                    calendar.setTime(new Date());
                    calendar.add(Calendar.DATE, 30);
                    renewDateStr = SimpleDateFormat.getDateInstance().format(calendar.getTime());
                }

                // Above 500 MB the figures switch to GB, so 5120 MB becomes 5.0 GB.
                String format = "MB";
                if (fullData > 500) {
                    format = "GB";
                    consumedData = consumedData / 1024;
                    fullData = fullData / 1024;
                }

                // consumedData holds the remaining amount, so the used amount is full minus
                // remaining: 5.0 GB full with 1.25 GB left shows 3.75 used.
                consumedDataText = fullData - consumedData;
                fullDataText = fullData;

                // Both strings are format resources: the first takes the reset date, the second
                // takes used, full and unit in that order.
                renewText.setText(getString(R.string.datavolume_ruecksetz_text, renewDateStr));
                consumedText.setText(getString(R.string.datavolume_verbrauch_text, consumedDataText, fullDataText, format));
            }

        }
    }

    /**
     * Handles an auth reply that carries an error object. Only two codes change anything, and any
     * other code is ignored. Throws JSONException when the error or its code is missing.
     */
    private void handleError(JSONObject result) throws JSONException {
        JSONObject error = result.getJSONObject("error");
        String errorCode = error.getString("code");

        switch (errorCode) {
            // The stored credentials were rejected, so a new subscribe is sent;
            // onSubscribeResponse saves the new pair and authenticates again.
            case "error_logon_bad-login-or-password":
                Map<String, String> params = new HashMap<>();
                params.put("action", "subscribe");
                params.put("policy_accept", "true");
                params.put("connect_policy_accept", "true");
                params.put("type", "one");

                Hotspot.subscribe(params, this);
                break;

            // The quota is used up, so the data volume layout is shown with a full bar whatever
            // the byte counts are.
            case "error_logon_volume-quota-reached-detail":
                unregisterWifiScanCallback();
                showLayout(R.layout.element_profile_datavolume);

                // thresoldUp is the volume and consumedDown the used amount, both in bytes.
                JSONObject value = error.getJSONObject("value");
                long thresoldUp = value.getLong("thresoldUp");
                long consumedDown = value.getLong("consumedDown");
                long fullData = thresoldUp;
                long consumedData = consumedDown;

                SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
                TextView usernamePWView = findViewById(R.id.profile_username);

                // The username is the login that onSubscribeResponse stored for this mandant, or
                // an empty string if none was stored.
                usernamePWView.setText(settings.getString(Hotspot.getMandant() + "_login", ""));

                TextView connectionTypeView = findViewById(R.id.profile_connectiontype);
                // The label comes from the mandant's string resources: the primary type unless the
                // quota is unlimited.
                String connectionType = getString(Hotspot.getMandantResourceId("primaryAccountType", "string", this));

                // An unlimited quota is shown as a fully used 5 GB volume
                if (thresoldUp == Integer.MAX_VALUE) {
                    consumedData = 5L * 1024 * 1024 * 1024;
                    fullData = 5L * 1024 * 1024 * 1024;

                    // An unlimited quota counts as the secondary account type: the username is
                    // shown and both navigation rows are hidden.
                    connectionType = getString(Hotspot.getMandantResourceId("secondaryAccountType", "string", this));
                    findViewById(R.id.profile_username_outer).setVisibility(View.VISIBLE);

                    datavolumeNavigation.setVisibility(View.GONE);
                    loginNavigation.setVisibility(View.GONE);
                } else {
                    // A limited quota shows both navigation rows and hides the username.
                    datavolumeNavigation.setVisibility(View.VISIBLE);
                    loginNavigation.setVisibility(View.VISIBLE);

                    findViewById(R.id.profile_username_outer).setVisibility(View.GONE);
                }

                connectionTypeView.setText(connectionType);

                CircleProgressBar progressBar = findViewById(R.id.datavolume_progressbar);
                TextView consumedText = findViewById(R.id.datavolume_verbrauch_text);
                TextView renewText = findViewById(R.id.datavolume_ruecksetz_text);

                progressBar.setProgress(100);

                // Bytes to MB with two decimal places
                double consumedDataText = Math.round(100 * consumedData / (1024 * 1024)) / 100.0;
                double fullDataText = Math.round(100 * fullData / (1024 * 1024)) / 100.0;

                String format = "MB";
                // Same unit switch as in updateConsumedData: 5 GB is 5368709120 bytes, which is
                // 5120.0 MB and is shown as 5.0 GB.
                if (fullDataText > 500) {
                    format = "GB";
                    consumedDataText = consumedDataText / 1024;
                    fullDataText = fullDataText / 1024;
                }

                // Caps the used amount at the volume, so the text never shows more used than the
                // total.
                if (consumedDataText > fullDataText) {
                    consumedDataText = fullDataText;
                }

                consumedText.setText(getString(R.string.datavolume_verbrauch_text, consumedDataText, fullDataText, format));
                // The reset time arrives in seconds and is scaled to milliseconds.
                long renewTS = value.getLong("renewTimeStamp") * 1000;
                Date renewDate = new Date(renewTS);
                renewText.setText(getString(R.string.datavolume_ruecksetz_text, SimpleDateFormat.getDateInstance().format(renewDate)));
                break;
        }
    }

    /**
     * Replaces the container content with a freshly inflated layout unless that layout is already
     * shown. Repeated calls with the same id keep the existing views and any text set on them.
     */
    private void showLayout(int layoutId) {
        if (currentLayout == layoutId) {
            return;
        }

        // Every layout other than the data volume hides both navigation rows. The null checks
        // cover the call in onCreate, which runs before the rows are looked up.
        if (layoutId != R.layout.element_profile_datavolume && loginNavigation != null && datavolumeNavigation != null) {
            loginNavigation.setVisibility(View.GONE);
            datavolumeNavigation.setVisibility(View.GONE);
        }

        dataVolumeContainer.removeAllViews();
        // Inflated without a parent, so the root's XML layout parameters are not applied and
        // addView gives it the container's defaults.
        View inflatedLayout = getLayoutInflater().inflate(layoutId, null);
        dataVolumeContainer.addView(inflatedLayout);

        currentLayout = layoutId;
    }

    /**
     * Shows the not-connected box, where a tap tries to join a hotspot network. A scan also
     * starts, so the receiver can change the box's text and tap action once results arrive.
     */
    private void showNotConnected() {
        showLayout(R.layout.element_profile_not_connected);

        View box = findViewById(R.id.profile_not_connected_box);
        box.setOnClickListener(v -> {
            connectToAp();
        });

        registerWifiScanCallback();
    }

    /**
     * At most one such receiver is registered at a time; null means none.
     */
    private BroadcastReceiver wifiScanReceiver;

    private void unregisterWifiScanCallback() {
        Log.d("Profile", "unregisterWifiScanCallback");
        // The null check turns repeat calls into no-ops instead of a second unregisterReceiver,
        // which would throw IllegalArgumentException.
        if (wifiScanReceiver != null) {
            unregisterReceiver(wifiScanReceiver);
            wifiScanReceiver = null;
        }
    }

    /**
     * Drops any earlier receiver first, so repeated calls never leave two registered.
     */
    private void registerWifiScanCallback() {
        Log.d("Profile", "registerWifiScanCallback");
        unregisterWifiScanCallback();

        wifiScanReceiver = new BroadcastReceiver() {
            @Override
            public void onReceive(Context c, Intent intent) {
                Log.d("Profile", "onReceive");

                // Scan results carry unquoted SSIDs, so they are compared with the raw hotspot
                // names; both loops stop at the first match.
                List<ScanResult> scanResults = wifiManager.getScanResults();
                String[] wifiNames = Hotspot.getWifiNames();

                boolean found = false;
                for (int i = 0; i < scanResults.size(); i++) {
                    for (String wifiName : wifiNames) {
                        if (scanResults.get(i).SSID.equals(wifiName)) {
                            Log.d("Profile", "SSID: " + scanResults.get(i).SSID);
                            found = true;
                            break;
                        }
                    }

                    if (found) {
                        break;
                    }
                }

                View box = findViewById(R.id.profile_not_connected_box);
                View.OnClickListener listener;

                // If a hotspot is in range, a tap connects. Otherwise the text says no network is
                // near, and a tap closes the screen.
                if (found) {
                    ((TextView) findViewById(R.id.profile_not_connected_box_text)).setText(R.string.profile_not_connected);
                    listener = view -> {
                        connectToAp();
                    };
                } else {
                    ((TextView) findViewById(R.id.profile_not_connected_box_text)).setText(R.string.profile_no_wifi_in_range);
                    listener = view -> {
                        finish();
                    };
                }

                box.setOnClickListener(listener);
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        registerReceiver(wifiScanReceiver, intentFilter);
        // The receiver runs on every scan result broadcast, not only this scan's, and updates the
        // box each time until it is unregistered.
        wifiManager.startScan();
    }

    /**
     * Turns Wi-Fi on if needed and scans. On the first scan results it joins the first name in the
     * hotspot list that is also in range. Success reloads the profile after 5 seconds; failure
     * opens the system Wi-Fi picker.
     */
    private void connectToAp() {
        Log.i("Profile", "* connectToAP");

        unregisterWifiScanCallback();
        showLayout(R.layout.element_profile_loading);

        WifiManager manager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);

        if (!manager.isWifiEnabled()) {
            manager.setWifiEnabled(true);
        }

        String[] targetSSIDs = Hotspot.getWifiNames();

        // A local receiver, separate from the wifiScanReceiver field, so
        // unregisterWifiScanCallback never touches it. It unregisters itself on its first
        // broadcast and so runs once.
        BroadcastReceiver wifiScanReceiver = new BroadcastReceiver() {
            public void onReceive(Context c, Intent intent) {
                Log.d("Profile", "onReceive wifiscan");
                Toast.makeText(ProfileActivity.this, getText(R.string.wificonnectionstart), Toast.LENGTH_SHORT).show();

                boolean done = false;
                List<ScanResult> discoveredWifis = manager.getScanResults();
                // Read once the scan is in: while Wi-Fi is still switching on, the list is null.
                List<WifiConfiguration> configuredNetworks = manager.getConfiguredNetworks();
                unregisterReceiver(this);

                for (String target : targetSSIDs) {
                    // Saved configurations store the SSID inside double quotes, while scan results
                    // do not, so each name is matched quoted here and raw in the scan loop below.
                    String targetSSID = "\"" + target + "\"";
                    Log.i("Profile", "targetSsid: " + targetSSID);
                    WifiConfiguration conf = null;
                    for (WifiConfiguration configuredWifi : configuredNetworks) {
                        if (configuredWifi.SSID.equals(targetSSID)) {
                            conf = configuredWifi;
                            break;
                        }
                    }

                    int networkId;
                    // With no saved configuration, an open network without key management is
                    // added, and networkId is the id that addNetwork returns.
                    if (conf == null) {
                        conf = new WifiConfiguration();
                        conf.SSID = targetSSID;
                        conf.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        networkId = manager.addNetwork(conf);
                    } else {
                        networkId = conf.networkId;
                    }

                    Log.d("Profile", "# Network returned " + networkId);

                    for (ScanResult entry : discoveredWifis) {
                        Log.d("Profile", "result.SSID: " + entry.SSID);

                        // Only a target seen in this scan is joined.
                        if (!entry.SSID.equals(target)) {
                            continue;
                        }

                        manager.disconnect();
                        // enableNetwork with true disables the other saved networks; its result
                        // decides whether later targets are still tried.
                        done = manager.enableNetwork(networkId, true);

                        Log.d("Profile", "# enableNetwork returned " + done);
                        manager.reconnect();
                        break;
                    }

                    if (done) {
                        break;
                    }
                }

                if (!done) {
                    // No target could be enabled, so the user picks a network in the system Wi-Fi
                    // picker.
                    Intent settingsIntent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                    startActivity(settingsIntent);
                } else {
                    // Waits 5 seconds for the connection, then reruns onResume, which detects the
                    // mandant again and sends a new init request.
                    Handler handler = new Handler();
                    handler.postDelayed(new Runnable() {
                        public void run() {
                            onResume();
                        }
                    }, 5000);
                }
            }
        };

        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION);

        registerReceiver(wifiScanReceiver, intentFilter);
        manager.startScan();
        Toast.makeText(ProfileActivity.this, getText(R.string.wifiscanstart), Toast.LENGTH_SHORT).show();
    }

    /**
     * Handles the reply to onResume's init request. A user record without consumedData starts the
     * subscribe and auth chain unless its profile is E-Mail_abrufen; otherwise the record is
     * rendered directly. Any exception, such as a missing user, is only logged, and the current
     * layout stays.
     */
    @Override
    public void onInitResponse(String downloadedData) {
        try {
            JSONObject result = new JSONObject(downloadedData);
            JSONObject data = result.getJSONObject("user");
            boolean found = data.has("consumedData");

            if (!found) {
                boolean init = true;
                if (data.has("profile") && data.getJSONObject("profile").has("value")) {
                    if (data.getJSONObject("profile").getString("value").equals("E-Mail_abrufen")) {
                        init = false;
                        Log.v("Profile", "E-Mail_abrufen");
                    }
                }

                if (init) {
                    Map<String, String> params = new HashMap<>();
                    params.put("action", "subscribe");
                    params.put("policy_accept", "true");
                    params.put("connect_policy_accept", "true");
                    params.put("type", "one");

                    Hotspot.subscribe(params, this);
                    return;
                }
            }

            // Reached when consumedData is present or the profile is in e-mail mode.
            updateConsumedData(data);
        } catch (Exception er) {
            Log.e("Profile", "Fehler in getWifiState", er);
        }
    }

    /**
     * A failed init request leads to the not-connected box and its scan.
     */
    @Override
    public void onInitError() {
        showNotConnected();
    }

    /**
     * LoginFragment passes the user record it received, which is rendered like an init result.
     */
    @Override
    public void onLoginSuccess(JSONObject data) {
        Log.d("Profile", "Login Button Click");

        try {
            updateConsumedData(data);
        } catch (JSONException jsonException) {
            jsonException.printStackTrace();
        }
    }

    /**
     * The subscribe reply carries fresh credentials under info.subscribe. They are saved under
     * keys prefixed with the mandant (mandant abc gives abc_login and abc_password), which
     * onResume and handleError read back, and are then used to authenticate.
     */
    @Override
    public void onSubscribeResponse(String downloadedData) {
        try {
            JSONObject result = new JSONObject(downloadedData);
            JSONObject data = result.getJSONObject("info");
            JSONObject credentials = data.getJSONObject("subscribe");

            String username = credentials.getString("login");
            String password = credentials.getString("password");

            String mandant = Hotspot.getMandant();
            SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
            settings.edit()
                    .putString(mandant + "_login", username)
                    .putString(mandant + "_password", password)
                    .apply();

            Hotspot.authenticate(username, password, this);
        } catch (Exception e) {
            Log.e("Profile", "Fehler in subscribeWifi", e);
        }
    }

    /**
     * A failed subscribe changes nothing, so the current layout stays.
     */
    @Override
    public void onSubscribeError() {
    }

    /**
     * An auth reply with an error object goes to handleError; otherwise its user record is
     * rendered. Parse failures are only logged.
     */
    @Override
    public void onAuthResponse(String downloadedData) {
        try {
            JSONObject result = new JSONObject(downloadedData);

            if (result.has("error")) {
                handleError(result);
            } else {
                JSONObject user = result.getJSONObject("user");
                updateConsumedData(user);
            }
        } catch (Exception e) {
            Log.e("Profile", "Fehler in authenticateWifi", e);
        }
    }

    /**
     * A failed auth request shows the not-connected box, as a failed init does.
     */
    @Override
    public void onAuthError() {
        showNotConnected();
    }

    /**
     * Set in onCreate from the application context; the scan receiver reads scan results through
     * it.
     */
    private WifiManager wifiManager;

    /**
     * The loading layout is shown before the navigation rows are looked up, which is why
     * showLayout checks them for null.
     */
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_profile);
        requestQueue = Volley.newRequestQueue(this);
        dataVolumeContainer = findViewById(R.id.datavolume_container);
        showLayout(R.layout.element_profile_loading);

        loginNavigation = findViewById(R.id.profile_navigation_login);
        datavolumeNavigation = findViewById(R.id.profile_navigation_datavolume);

        findViewById(R.id.back_button)
                .setOnClickListener(v -> {
                    requestQueue.stop();
                    finish();
                    overridePendingTransition(R.anim.trans_left_in, R.anim.trans_right_out);
                });

        wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
    }

    /**
     * Runs on every return to the screen and again 5 seconds after a successful connect. The
     * mandant is detected and applied first, because the flags and preference keys below are
     * looked up by it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        int indexOfMandant = Hotspot.detectMandantIndex(this);
        Hotspot.changeMandant(indexOfMandant, true, this);

        hasSecondaryAccountType = getResources().getBoolean(Hotspot.getMandantResourceId("hasSecondaryAccountType", "bool", this));
        hasUnlimitedTraffic = getResources().getBoolean(Hotspot.getMandantResourceId("hasUnlimitedTraffic", "bool", this));
        hasAdditionalTraffic = getResources().getBoolean(Hotspot.getMandantResourceId("hasAdditionalTraffic", "bool", this));

        SharedPreferences settings = getSharedPreferences("settings", Context.MODE_PRIVATE);
        String mandant = Hotspot.getMandant();
        // Username and password are read only for the log lines, and the password itself is not
        // logged, only whether one is stored.
        String username = settings.getString(mandant + "_login", null);
        String password = settings.getString(mandant + "_password", null);

        Log.d("Profile", mandant + "_login: " + username);
        Log.d("Profile", mandant + "_password set: " + (password != null));

        Hotspot.requestInit(this);
    }

    /**
     * Releases the scan receiver and stops the countdown; the next onResume sends a new init
     * request, which can set them up again.
     */
    @Override
    protected void onStop() {
        super.onStop();
        unregisterWifiScanCallback();
        if (countDownTimer != null) {
            countDownTimer.cancel();
        }
    }

    /**
     * Slides LoginFragment up over the screen in the same way as IncreaseDataVolumeActivity does;
     * a login reports back through onLoginSuccess.
     */
    public void openLogin(View v) {
        FragmentTransaction ft = this.getSupportFragmentManager().beginTransaction();
        ft.add(R.id.overlayFragment, new LoginFragment());
        ft.commit();
        RelativeLayout layout = findViewById(R.id.overlayFragment);
        DisplayMetrics displayMetrics = new DisplayMetrics();
        getWindowManager().getDefaultDisplay().getMetrics(displayMetrics);
        layout.setTranslationY(displayMetrics.heightPixels);
        layout.setVisibility(View.VISIBLE);
        ObjectAnimator animation = ObjectAnimator.ofFloat(layout, "TranslationY", 0f);
        animation.setDuration(250);
        animation.start();
    }
}
