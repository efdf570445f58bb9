/*
 * Shows hotspot locations on a Google Map and drives joining and logging in on the hotspot WiFi.
 * onCreate wires the views and requests the map asynchronously; onMapReady then downloads hotspot
 * locations with Volley, caches the JSON in preferences, draws the markers, and centres on the
 * last known location once location permission is granted. A connectivity receiver, registered in
 * onResume and removed in onDestroy, compares the current SSID with Hotspot's WiFi name and on a
 * match calls Hotspot.requestInit; onInitResponse, onSubscribeResponse and onAuthResponse then
 * subscribe or authenticate, store credentials per mandant in the "settings" preferences and set
 * loggedIn. Tapping a marker slides in a details panel whose button opens the profile, routes to
 * the hotspot, or scans for and joins an open network named like one of Hotspot's WiFi names.
 */
package de.alravan.freewifi.activity;

import android.Manifest;
import android.animation.ObjectAnimator;
import android.annotation.SuppressLint;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.location.Criteria;
import android.location.Location;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.Uri;
import android.net.wifi.ScanResult;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Bundle;
import android.support.v4.app.ActivityCompat;
import android.support.v4.content.ContextCompat;
import android.support.v4.view.animation.PathInterpolatorCompat;
import android.util.Log;
import android.view.View;
import android.view.animation.Interpolator;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.Toast;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.CameraUpdateFactory;
import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.OnMapReadyCallback;
import com.google.android.gms.maps.SupportMapFragment;
import com.google.android.gms.maps.model.BitmapDescriptorFactory;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.Marker;
import com.google.android.gms.maps.model.MarkerOptions;

import de.lannetix.flyutils.core.AppBootstrap;
import de.alravan.freewifi.AuthListener;
import de.alravan.freewifi.Hotspot;
import de.alravan.freewifi.InitListener;
import de.alravan.freewifi.R;
import de.alravan.freewifi.SubscribeListener;
import de.alravan.freewifi.profile.ProfileActivity;

import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the map click, marker click and map-ready listener and as the Hotspot init,
 * subscribe and auth listener, so all UI state shared by these callbacks lives in the fields
 * below.
 */
public class HotspotMapActivity extends BaseActivity implements GoogleMap.OnMapClickListener, GoogleMap.OnMarkerClickListener, OnMapReadyCallback, AuthListener, InitListener, SubscribeListener {

    // Location permission
    private final int locationPermissionRequestCode = 5489;

    /**
     * Null until onMapReady; the marker and camera methods are reached only from onMapReady
     * onward, after this has been set.
     */
    private GoogleMap googleMap;
    /**
     * Marker currently drawn with the active pin; onMarkerClick swaps it and restores the previous
     * one's normal icon, onMapClick resets it to null.
     */
    private Marker selectedMarker;
    private RequestQueue requestQueue;
    /**
     * Non-null while registered: onResume registers only when it is null, and onDestroy
     * unregisters and clears it, so resuming again does not add a second receiver.
     */
    private ConnectivityReceiver connectivityReceiver;
    /**
     * WifiInfo reports the SSID wrapped in double quotes, which is why it is compared against the
     * quoted Hotspot WiFi name.
     */
    private String currentSsid;
    /**
     * Details panel for the selected hotspot, slid in by onMarkerClick and slid out and hidden by
     * onMapClick.
     */
    private View detailsView;
    private View profileView;
    /**
     * The button and the loader are swapped against each other while connectToHotspot waits for
     * scan results.
     */
    private TextView connectButton;
    private ProgressBar connectLoader;
    /**
     * True only after a successful auth, or after an init response that recognises the stored
     * login; it decides whether the details button opens the profile.
     */
    private boolean loggedIn = false;
    private SupportMapFragment mapFragment;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setLayout(R.layout.activity_hotspotmap);
        this.detailsView = this.findViewById(R.id.apDetailsMap);
        this.profileView = this.findViewById(R.id.include);
        this.profileView.setOnClickListener((view) -> {
            Intent intent = new Intent(HotspotMapActivity.this, ProfileActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
        });
        // The profile header, the connected banner's button and the data-volume banner's primary
        // button all open ProfileActivity with the same slide transition.
        this.findViewById(R.id.VerbundenButton).setOnClickListener((view) -> {
            Intent intent = new Intent(HotspotMapActivity.this, ProfileActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
        });
        View datavolume_consumed = this.findViewById(R.id.datavolume_consumed);
        // The primary button opens the profile and hides the banner; the secondary button only
        // hides it.
        datavolume_consumed.findViewById(R.id.datavolume_consumed_primary_button).setOnClickListener((view) -> {
            Intent intent = new Intent(HotspotMapActivity.this, ProfileActivity.class);
            startActivity(intent);
            overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
            datavolume_consumed.setVisibility(View.GONE);
        });
        datavolume_consumed.findViewById(R.id.datavolume_consumed_secondary_button).setOnClickListener((view) -> {
            datavolume_consumed.setVisibility(View.GONE);
        });

        // Map intializieren
        mapFragment = (SupportMapFragment) getSupportFragmentManager().findFragmentById(R.id.map);
        // onMapReady runs later, so googleMap is still null when onCreate returns.
        mapFragment.getMapAsync(this);

        this.requestQueue = Volley.newRequestQueue(this);

        // Same view that onMarkerClick later looks up as verbinden, so the text, click handler and
        // styling set there all land on this one button.
        this.connectButton = this.detailsView.findViewById(R.id.hotspot_verbinden);
        this.connectLoader = this.detailsView.findViewById(R.id.verbinden_loader);
    }

    /**
     * The WiFi label is refreshed on every resume, while the receiver is registered only once
     * because onPause does not drop it.
     */
    @Override
    protected void onResume() {
        super.onResume();
        mapFragment.onResume();
        updateCurrentWifiLabel();

        // Register receiver and show/hide WiFi name depending on connection state
        if (this.connectivityReceiver == null) {
            registerConnectivityReceiver();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        mapFragment.onPause();
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        if (this.connectivityReceiver != null) {
            unregisterReceiver(this.connectivityReceiver);
            this.connectivityReceiver = null;
        }
    }

    @Override
    public void onLowMemory() {
        super.onLowMemory();
        mapFragment.onLowMemory();
    }

    /**
     * On the target WiFi it hides the private-network banner and calls Hotspot.requestInit,
     * returning before loggedIn is touched so the init callbacks decide it. On any other network
     * it shows the private banner whose button runs connectToHotspot; with no network both banners
     * are hidden. Both of these cases clear loggedIn.
     */
    private void updateWifiState(boolean isConnectedToTargetWifi, boolean isConnectedToNetwork) {
        Log.d("HotspotMap", "isConnectedToTargetWifi: " + isConnectedToTargetWifi);
        if (isConnectedToTargetWifi) {
            this.findViewById(R.id.apVerbundenPrivatMap).setVisibility(View.GONE);
            Hotspot.requestInit(this);
            return;
        } else if (isConnectedToNetwork) {
            this.findViewById(R.id.apVerbundenMap).setVisibility(View.GONE);
            View privatView = findViewById(R.id.apVerbundenPrivatMap);
            privatView.setVisibility(View.VISIBLE);
            // Set again on each broadcast; setOnClickListener replaces the earlier handler instead
            // of adding another.
            privatView.findViewById(R.id.VerbundenPrivateButton).setOnClickListener((view) -> {
                connectToHotspot();
            });
        } else {
            this.findViewById(R.id.apVerbundenPrivatMap).setVisibility(View.GONE);
            this.findViewById(R.id.apVerbundenMap).setVisibility(View.GONE);
        }

        this.loggedIn = false;
    }

    /**
     * changeMandant is called before getWifiName, and ConnectivityReceiver calls this method
     * before its own SSID comparison, so the label and that comparison read the name after the
     * same mandant selection.
     */
    private void updateCurrentWifiLabel() {
        Hotspot.changeMandant(Hotspot.detectMandantIndex(this), true, this);
        TextView currentWifi = findViewById(R.id.currentWifi);
        currentWifi.setText(Hotspot.getWifiName());
    }

    /**
     * Returns true only when fine location is already granted. Otherwise it asks for coarse and
     * fine location and returns false; goToCurrentLocation then runs from
     * onRequestPermissionsResult if the first result is a grant.
     */
    private boolean checkLocationPermission() {
        Log.d("HotspotMap", "checkPermission");

        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            Log.d("HotspotMap", "already granted");
            return true;
        }

        Log.d("HotspotMap", "not granted");

        Log.d("HotspotMap", "ask for permission");
        ActivityCompat.requestPermissions(this,
                new String[]{Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION},
                locationPermissionRequestCode);

        return false;
    }

    /**
     * Turns on the my-location layer and, when a last known location exists, centres the camera
     * there at zoom 14; with no known fix the camera stays where it is.
     */
    @SuppressLint("MissingPermission")
    private void goToCurrentLocation() {
        this.googleMap.setMyLocationEnabled(true);

        LatLng currentLocation = null;

        Log.d("HotspotMap", "goToCurrentLocation");
        Location loc = getLastLocation();
        if (loc != null) {
            currentLocation = new LatLng(loc.getLatitude(), loc.getLongitude());
        } else {
            Log.d("HotspotMap", "loc == null");
        }


        // Set map position
        if (currentLocation != null) {
            this.googleMap.moveCamera(CameraUpdateFactory.newLatLngZoom(currentLocation, 14));
        }
    }

    /**
     * Returns null without fine or coarse permission, without a LocationManager, or when no
     * provider has a cached fix.
     */
    private Location getLastLocation() {
        LocationManager locationManager = (LocationManager) getSystemService(Context.LOCATION_SERVICE);
        Location loc = null;
        if (ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_FINE_LOCATION) == PackageManager.PERMISSION_GRANTED ||
                ActivityCompat.checkSelfPermission(this, Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_GRANTED) {
            if (locationManager != null) {
                // The GPS provider's last fix is tried first; only when it has none is the best
                // provider for fine accuracy asked.
                loc = locationManager.getLastKnownLocation(LocationManager.GPS_PROVIDER);
                if (loc == null) {
                    Criteria criteria = new Criteria();
                    criteria.setAccuracy(Criteria.ACCURACY_FINE);
                    // enabledOnly is false, so a disabled provider may still be chosen and its
                    // cached fix returned.
                    loc = locationManager.getLastKnownLocation(locationManager.getBestProvider(criteria, false));
                }
            }
        }
        return loc;
    }

    /**
     * Offline it returns before any request, so on this path not even the cached locations are
     * drawn.
     */
    private void updateHotspotLocations() {
        if (!isNetworkConnected()) {
            return;
        }

        // The first mandant is sent as the mandant query parameter of the hotspot location URL.
        StringRequest request = new StringRequest(Request.Method.GET,
                this.getString(R.string.hotspotLocationUrl) + "?mandant=" + Hotspot.getFirstMandant(getBaseContext()),
                (response) -> {

                    try {
                        JSONArray arr = new JSONArray(response);

                        // Only a valid array is stored, in this activity's preferences under
                        // "hotspotLocations". addHotspotMarkers reads it back from there, so other
                        // text keeps the last stored hotspots on the map.
                        SharedPreferences sharedPref = getPreferences(Context.MODE_PRIVATE);
                        SharedPreferences.Editor editor = sharedPref.edit();
                        editor.putString("hotspotLocations", response);
                        editor.apply();
                    } catch (Exception exception) {
                        Log.e("HotspotMap", "Fehler beim HotspotLocations Update", exception);
                    }

                    // Runs after every successful HTTP response, valid array or not, and redraws
                    // from whatever array is currently stored.
                    addHotspotMarkers();
                }, (error) -> {
            // Only errors that carry a network response are logged; no error draws markers.
            if (error.networkResponse != null) {
                int code = error.networkResponse.statusCode;
                Log.e("HotspotMap", "updateHotspotLocations onError! Response code " + code, error);
            }
        });

        // Abschicken der Anfrage
        this.requestQueue.add(request);
    }

    /**
     * Draws markers only from the cached "hotspotLocations" array; before the first stored
     * response it returns without touching the map.
     */
    private void addHotspotMarkers() {
        String jsonString = getPreferences(Context.MODE_PRIVATE).getString("hotspotLocations", null);
        if (jsonString == null) {
            return;
        }

        // Clears everything on the map, including earlier hotspot and geofence markers, so a
        // redraw never duplicates them.
        googleMap.clear();
        try {
            // Array mit Hotspots holen
            JSONArray arr = new JSONArray(jsonString);

            // Durch Array gehen und Hotspots auf der Karte positionieren
            for (int i = 0; i < arr.length(); i++) {
                // Each element needs a coordinates object with numeric latitude and longitude and
                // a name string, e.g.
                // {"name":"Cafe","coordinates":{"latitude":52.5,"longitude":13.4}}. A malformed
                // element throws JSONException, which ends the loop and also skips the geofence
                // markers.
                JSONObject currentObject = arr.getJSONObject(i);
                JSONObject location = currentObject.getJSONObject("coordinates");

                LatLng latLng = new LatLng(location.getDouble("latitude"), location.getDouble("longitude"));

                // The name becomes the marker title, which onMarkerClick shows in the details
                // panel.
                String hotspotIdentifier = currentObject.getString("name");

                MarkerOptions markerOptions = new MarkerOptions()
                        .position(latLng)
                        .icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_hotspot_pin))
                        .title(hotspotIdentifier);
                this.googleMap.addMarker(markerOptions);
            }

            // Geofences immer hinzufügen
            for (MarkerOptions geofence : Hotspot.getGeofences()) {
                // Only the icon is set here; position and title come from the MarkerOptions
                // Hotspot supplies.
                geofence.icon(BitmapDescriptorFactory.fromResource(R.drawable.icon_hotspot_pin));
                this.googleMap.addMarker(geofence);
            }

        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Counts a connecting network as connected. getActiveNetworkInfo gives null when no network is
     * active, and the resulting NullPointerException is caught and reported as not connected.
     */
    private boolean isNetworkConnected() {
        try {
            ConnectivityManager cm = (ConnectivityManager) getSystemService(Context.CONNECTIVITY_SERVICE);
            assert cm != null;
            return cm.getActiveNetworkInfo().isConnectedOrConnecting();
        } catch (NullPointerException e) {
            return false;
        }
    }

    /**
     * Each connectivity broadcast runs ConnectivityReceiver, which recomputes the SSID match and
     * passes it to updateWifiState.
     */
    private void registerConnectivityReceiver() {
        // Delete old receiver to prevent receiver leaks if there is one
        if (this.connectivityReceiver != null) {
            unregisterReceiver(this.connectivityReceiver);
            this.connectivityReceiver = null;
        }
        this.connectivityReceiver = new ConnectivityReceiver();
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("android.net.conn.CONNECTIVITY_CHANGE");
        registerReceiver(this.connectivityReceiver, intentFilter);
    }

    /**
     * Switches WiFi on if needed, shows the loader and registers a one-shot scan-results receiver
     * before starting the scan. On results it walks Hotspot's WiFi names in order, reuses a saved
     * configuration with the quoted SSID or adds an open one, and joins the first name found in
     * the scan; if none is joined, the system WiFi picker opens.
     */
    private void connectToHotspot() {
        Log.i("HotspotMap", "* connectToAP");

        WifiManager wifiManager = (WifiManager) getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (!wifiManager.isWifiEnabled()) {
            wifiManager.setWifiEnabled(true);
        }

        final String[] wifiNames = Hotspot.getWifiNames();

        connectLoader.setVisibility(View.VISIBLE);
        connectButton.setVisibility(View.GONE);

        // Registered before startScan so the results broadcast of this scan cannot arrive before
        // the receiver exists.
        registerReceiver(new BroadcastReceiver() {
            @Override
            public void onReceive(Context context, Intent intent) {
                Log.d("HotspotMap", "onReceive wifiscan");
                Toast.makeText(HotspotMapActivity.this, HotspotMapActivity.this.getText(R.string.wificonnectionstart), Toast.LENGTH_SHORT).show();
                List<ScanResult> results = wifiManager.getScanResults();
                // Read once the scan is in: while wifi is still switching on, the list is null.
                // Networks added in the loop below are not looked up in it again.
                List<WifiConfiguration> configuredNetworks = wifiManager.getConfiguredNetworks();
                boolean hasStarted = false;
                // Unregisters on the first delivery, so later scans do not run the connection
                // steps again.
                unregisterReceiver(this);
                for (String wifiName : wifiNames) {
                    // Saved configurations hold SSIDs in double quotes, e.g. the name Cafe is
                    // stored as "Cafe" with the quotes, while ScanResult.SSID below is compared
                    // without them.
                    String targetSsid = "\"" + wifiName + "\"";
                    Log.i("HotspotMap", "targetSsid: " + targetSsid);
                    WifiConfiguration targetWifi = null;
                    for (WifiConfiguration wifi : configuredNetworks) {
                        if (wifi.SSID.equals(targetSsid)) {
                            targetWifi = wifi;
                            break;
                        }
                    }
                    int networkId;
                    if (targetWifi == null) {
                        targetWifi = new WifiConfiguration();
                        targetWifi.SSID = targetSsid;
                        // KeyMgmt.NONE makes the added configuration an open network without a
                        // password.
                        targetWifi.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
                        // addNetwork returns -1 when it cannot add the configuration, and
                        // enableNetwork then returns false for that id.
                        networkId = wifiManager.addNetwork(targetWifi);
                    } else {
                        networkId = targetWifi.networkId;
                    }

                    Log.d("HotspotMap", "# Network returned " + networkId);

                    // A name is joined only if it appears in this scan: disconnect, enable it with
                    // the other networks disabled, then reconnect.
                    for (ScanResult result : results) {
                        Log.d("HotspotMap", "result.SSID: " + result.SSID);
                        if (result.SSID.equals(wifiName)) {
                            wifiManager.disconnect();
                            hasStarted = wifiManager.enableNetwork(networkId, true);
                            Log.d("HotspotMap", "# enableNetwork returned " + hasStarted);
                            wifiManager.reconnect();
                            break;
                        }
                    }
                    // Stops at the first name whose enableNetwork succeeded; when enabling fails,
                    // the next name is tried.
                    if (hasStarted) {
                        break;
                    }
                }

                // With no joinable name the user picks a network in the system WiFi picker; on
                // success onMapClick(null) closes the details panel.
                if (!hasStarted) {
                    Intent scanIntent = new Intent(WifiManager.ACTION_PICK_WIFI_NETWORK);
                    startActivity(scanIntent);
                } else {
                    HotspotMapActivity.this.onMapClick(null);
                }
                // The button and loader are restored in both cases, which happens only here, so
                // the loader stays visible until a scan-results broadcast arrives.
                connectButton.setVisibility(View.VISIBLE);
                connectLoader.setVisibility(View.GONE);
            }
        }, new IntentFilter(WifiManager.SCAN_RESULTS_AVAILABLE_ACTION));

        wifiManager.startScan();

        Toast.makeText(HotspotMapActivity.this, HotspotMapActivity.this.getText(R.string.wifiscanstart), Toast.LENGTH_SHORT).show();
    }

    /**
     * Hotspots are loaded first; the camera moves now if permission is already granted, and
     * otherwise from the permission result callback.
     */
    @Override
    public void onMapReady(GoogleMap googleMap) {
        this.googleMap = googleMap;
        this.googleMap.setOnMarkerClickListener(this);
        this.googleMap.setOnMapClickListener(this);

        updateHotspotLocations();
        if (checkLocationPermission()) {
            goToCurrentLocation();
        }
    }

    /**
     * Also called with null from connectToHotspot; latLng is not read. The panel moves down 80 dp
     * over 300 ms, then its end action resets translation, sets alpha to 0 and hides it, so the
     * next onMarkerClick starts from a known state.
     */
    @Override
    public void onMapClick(LatLng latLng) {
        Log.d("HotspotMap", "onMapClick");

        if (this.selectedMarker != null) {
            this.selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_hotspot_pin));
        }
        this.selectedMarker = null;

        // Same cubic curve (0.25, 0.1, 0.25, 1) that onMarkerClick uses for the slide-in.
        Interpolator bezierCurve = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1f);
        this.detailsView.animate().
                translationY(AppBootstrap.dpToPx(80, this))
                .alpha(1)
                .setInterpolator(bezierCurve)
                .setDuration(300)
                .withEndAction(() -> {
                    this.detailsView.setTranslationY(0);
                    this.detailsView.setAlpha(0);
                    this.detailsView.setVisibility(View.GONE);
                });
    }

    /**
     * Expects a user object in the response. Credentials are read under keys built from the
     * current mandant, e.g. mandant m1 gives "m1_login" and "m1_password". A user with a login
     * plus a stored login means the connected banner is shown and loggedIn set without
     * authenticating; no stored login starts a subscription, and a stored login is authenticated.
     */
    @Override
    public void onInitResponse(String responseString) {
        try {
            JSONObject response = new JSONObject(responseString);
            JSONObject user = response.getJSONObject("user");

            SharedPreferences sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
            String mandant = Hotspot.getMandant();
            String userLogin = sharedPref.getString(mandant + "_login", null);
            String userPassword = sharedPref.getString(mandant + "_password", null);

            if (user.has("login") && userLogin != null) {
                // bereits eingeloggt und als Kunde erkannt
                findViewById(R.id.apVerbundenMap).setVisibility(View.VISIBLE);
                loggedIn = true;
                return;
            }

            // The same subscribe parameters are sent from onAuthResponse when the stored login is
            // rejected.
            if (userLogin == null) {
                Map<String, String> subscribeParams = new HashMap<>();
                subscribeParams.put("action", "subscribe");
                subscribeParams.put("policy_accept", "true");
                subscribeParams.put("connect_policy_accept", "true");
                subscribeParams.put("type", "one");
                Hotspot.subscribe(subscribeParams, this);
            } else {
                Hotspot.authenticate(userLogin, userPassword, this);
            }
        } catch (JSONException e) {
            e.printStackTrace();
        }
    }

    /**
     * Returning true consumes the tap, so the map skips its default marker handling of centring
     * and opening an info window.
     */
    @Override
    public boolean onMarkerClick(Marker marker) {
        Log.d("HotspotMap", "onMarkerClick");

        if (this.selectedMarker != null) {
            this.selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_hotspot_pin));
        }
        this.selectedMarker = marker;
        this.selectedMarker.setIcon(BitmapDescriptorFactory.fromResource(R.drawable.icon_hotspot_pin_active));

        // Name des Hotspots
        final TextView apName = detailsView.findViewById(R.id.apNameMap);
        apName.setText(marker.getTitle());

        // Entferung zum Hotspot
        final TextView apDistance = detailsView.findViewById(R.id.apDistanceMap);

        // Stays 0 without a location, which is not greater than any non-negative
        // min_distance_for_routing, so the connect branch is taken.
        float[] distance = {0};

        Location currentLocation = getLastLocation();
        if (currentLocation != null) {
            Location.distanceBetween(currentLocation.getLatitude(), currentLocation.getLongitude(),
                    marker.getPosition().latitude, marker.getPosition().longitude, distance);

            // Rounded to whole metres; from 1000 m it is integer-divided, e.g. 1499.6 m rounds to
            // 1500 and shows as 1 km, while 999.4 m shows as 999 m.
            int distanceValue = Math.round(distance[0]);
            String unit;
            if (distanceValue >= 1000) {
                unit = "km";
                distanceValue /= 1000;
            } else {
                unit = "m";
            }

            apDistance.setText(getString(R.string.apDetailsDistance, distanceValue, unit));
        } else {
            apDistance.setText("");
        }

        // Verbinden Button
        final TextView verbinden = detailsView.findViewById(R.id.hotspot_verbinden);
        // When logged in the button opens the profile; otherwise the unrounded distance decides
        // between directions and connecting.
        if(loggedIn){
            verbinden.setText(R.string.apDetailsButtonVerbunden);
            verbinden.setOnClickListener((v) -> {
                Intent intent = new Intent(this, ProfileActivity.class);
                startActivity(intent);
                overridePendingTransition(R.anim.trans_right_in, R.anim.trans_left_out);
            });
            this.connectButton.setClickable(true);
            this.connectButton.setTextColor(ContextCompat.getColor(this, R.color.white));
            this.connectButton.setBackgroundResource(R.drawable.btn_pill);
        }
        else{
            if (distance[0] > getResources().getInteger(R.integer.min_distance_for_routing)) {
                // Navigation
                verbinden.setText(R.string.apDetailsButtonNavigation);
                verbinden.setOnClickListener((v) -> {
                    // The location is read again at click time instead of reusing the one from
                    // marker selection.
                    Location currentLoc = getLastLocation();
                    String startPos = currentLoc.getLatitude() + "," + currentLoc.getLongitude();
                    LatLng dstLatLng = marker.getPosition();
                    String endPos = dstLatLng.latitude + "," + dstLatLng.longitude;
                    // Origin and destination are "lat,lng" pairs in a Google Maps directions URL
                    // with bicycling as travel mode.
                    String url = String.format("https://www.google.com/maps/dir/?api=1&origin=%s&destination=%s&travelmode=bicycling", startPos, endPos);
                    Intent mapIntent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
                    startActivity(mapIntent);
                });

                this.connectButton.setClickable(true);
                this.connectButton.setTextColor(ContextCompat.getColor(this, R.color.colorPrimary));
                this.connectButton.setBackgroundResource(R.drawable.btn_pill_outline);
            } else {
                // Mit Hotspot verbinden
                verbinden.setText(R.string.apDetailsButtonNichtVerbunden);
                verbinden.setOnClickListener((v) -> {
                    connectToHotspot();
                });
                this.connectButton.setClickable(true);
                this.connectButton.setTextColor(ContextCompat.getColor(this, R.color.white));
                this.connectButton.setBackgroundResource(R.drawable.btn_pill);
            }
        }

        // Made visible, then placed 80 dp down and transparent, so the two animators below slide
        // it up to 0 and fade it to 1 over 300 ms.
        this.detailsView.setVisibility(View.VISIBLE);
        // Set initial styles for animation
        this.detailsView.setTranslationY(AppBootstrap.dpToPx(80, this));
        this.detailsView.setAlpha(0);

        // Define custom bezier curve interpolator
        Interpolator bezierCurve = PathInterpolatorCompat.create(0.25f, 0.1f, 0.25f, 1f);
        // ObjectAnimator resolves the property names to setTranslationY and setAlpha on the panel.
        ObjectAnimator yAnimation = ObjectAnimator.ofFloat(this.detailsView, "TranslationY", 0);
        yAnimation.setDuration(300);
        yAnimation.setInterpolator(bezierCurve);
        yAnimation.start();
        ObjectAnimator alphaAnimation = ObjectAnimator.ofFloat(this.detailsView, "Alpha", 1);
        alphaAnimation.setDuration(300);
        alphaAnimation.setInterpolator(bezierCurve);
        alphaAnimation.start();
        return true;
    }

    /**
     * Stores the login and password from info.subscribe under the same mandant keys onInitResponse
     * reads, then authenticates with them. A parse failure is only logged, so no auth starts.
     */
    @Override
    public void onSubscribeResponse(String responseString) {
        try {
            JSONObject response = new JSONObject(responseString);
            JSONObject subscribe = response.getJSONObject("info").getJSONObject("subscribe");

            String loginKey = Hotspot.getMandant();
            String username = subscribe.getString("login");
            String password = subscribe.getString("password");

            SharedPreferences sharedPref = getSharedPreferences("settings", MODE_PRIVATE);
            sharedPref.edit()
                    .putString(loginKey + "_login", username)
                    .putString(loginKey + "_password", password)
                    .apply();

            Hotspot.authenticate(username, password, this);
        } catch (Exception exception) {
            Log.e("HotspotMap", "Fehler in subscribeWifi", exception);
        }
    }

    /**
     * A response with an error object never sets loggedIn. A bad login or password starts a new
     * subscription, whose response stores fresh credentials and authenticates again; a reached
     * volume quota shows the data-volume banner with the renewal date, and other codes change
     * nothing.
     */
    @Override
    public void onAuthResponse(String responseString) {
        try {
            JSONObject response = new JSONObject(responseString);
            if (response.has("error")) {
                JSONObject error = response.getJSONObject("error");
                switch (error.getString("code")) {
                    case "error_logon_bad-login-or-password":
                        Map<String, String> subscribeParams = new HashMap<>();
                        subscribeParams.put("action", "subscribe");
                        subscribeParams.put("policy_accept", "true");
                        subscribeParams.put("connect_policy_accept", "true");
                        subscribeParams.put("type", "one");
                        Hotspot.subscribe(subscribeParams, this);
                        break;
                    case "error_logon_volume-quota-reached-detail":
                        View datavolume_consumed = this.findViewById(R.id.datavolume_consumed);
                        datavolume_consumed.setVisibility(View.VISIBLE);
                        TextView datavolume_ruecksetz_text = datavolume_consumed.findViewById(R.id.datavolume_ruecksetz_text);

                        Log.d("HotspotMap", responseString);
                        // renewTimeStamp is multiplied by 1000 to get the milliseconds Date
                        // expects, then formatted in the default locale's date style.
                        long timeStamp = error.getJSONObject("value").getLong("renewTimeStamp") * 1000;
                        Date date = new Date(timeStamp);
                        String readableDate = SimpleDateFormat.getDateInstance().format(date);
                        datavolume_ruecksetz_text.setText(
                                getString(R.string.datavolume_ruecksetz_text, readableDate)
                        );
                        break;
                }
                // The login failed: no connected banner, and loggedIn is not set.
                return;
            }

            // A response without an error object counts as a successful login.
            findViewById(R.id.apVerbundenMap).setVisibility(View.VISIBLE);
            loggedIn = true;
        } catch (Exception e) {
            Log.e("HotspotMap", "Fehler in authenticateWifi", e);
            loggedIn = false;
        }
    }

    /**
     * Left empty, so a failed auth request leaves the banners and loggedIn unchanged.
     */
    @Override
    public void onAuthError() {

    }


    @Override
    public void onInitError() {
        findViewById(R.id.apVerbundenMap).setVisibility(View.GONE);
        loggedIn = false;
    }

    /**
     * Left empty, so a failed subscription leaves the banners and loggedIn unchanged.
     */
    @Override
    public void onSubscribeError() {

    }

    /**
     * Only the location request code is handled. grantResults[0] belongs to
     * ACCESS_COARSE_LOCATION, the first permission checkLocationPermission asks for, so a
     * coarse-only grant still moves the camera.
     */
    @Override
    public void onRequestPermissionsResult(int requestCode, String permissions[], int[] grantResults) {
        Log.d("HotspotMap", "onRequestPermissionsResult");
        switch (requestCode) {
            case locationPermissionRequestCode: {
                // If request is cancelled, the result arrays are empty.
                if (grantResults.length > 0
                        && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    Log.d("HotspotMap", "granted");
                    goToCurrentLocation();
                } else {
                    Log.d("HotspotMap", "not granted");
                }
            }
        }
    }

    /**
     * On each connectivity change it checks for a network; if there is one, it refreshes the label
     * and compares the current SSID with the quoted Hotspot WiFi name. Offline both flags stay
     * false, so updateWifiState hides both banners.
     */
    private class ConnectivityReceiver extends BroadcastReceiver {
        @Override
        public void onReceive(Context context, Intent intent) {
            boolean isConnectedToTargetWifi = false;
            boolean isConnectedToNetwork = isNetworkConnected();
            if (isConnectedToNetwork) {
                updateCurrentWifiLabel();
                WifiManager wifiMgr = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
                if (wifiMgr != null) {
                    WifiInfo wifiInfo = wifiMgr.getConnectionInfo();
                    HotspotMapActivity.this.currentSsid = wifiInfo.getSSID();
                    Log.d("HotspotMap", "ssid: " + HotspotMapActivity.this.currentSsid);
                    // e.g. WiFi name Cafe matches only an SSID reported as "Cafe" including the
                    // quotes.
                    isConnectedToTargetWifi = HotspotMapActivity.this.currentSsid.equals("\"" + Hotspot.getWifiName() + "\"");
                }
            }

            HotspotMapActivity.this.updateWifiState(isConnectedToTargetWifi, isConnectedToNetwork);
        }
    }
}
