/*
 * Application subclass whose static fields hold the settings of the active hotspot (mandant) and
 * the shared Volley queue used for every captive-portal request. onCreate creates the queue, the
 * user-agent string and the package name that resource lookups need, so it must run before any
 * other member is used. changeMandant switches the active mandant by reading parallel resource
 * arrays at one index, but only once that mandant's first run is recorded as complete.
 * requestInit, authenticate, disconnect and subscribe then send GET or POST requests to its portal
 * URL and hand the reply or failure to a listener.
 */
package de.alravan.freewifi;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.res.Resources;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.util.Log;
import android.util.TypedValue;

import com.android.volley.Request;
import com.android.volley.RequestQueue;
import com.android.volley.toolbox.StringRequest;
import com.android.volley.toolbox.Volley;
import com.google.android.gms.maps.model.LatLng;
import com.google.android.gms.maps.model.MarkerOptions;

import de.lannetix.flyutils.core.AppBootstrap;
import de.alravan.freewifi.activity.FirstRunActivity;

import java.util.HashMap;
import java.util.Map;

public class Hotspot extends Application{

    /**
     * Created in onCreate; every request method adds to it, and Volley delivers the listener
     * callbacks on the main thread.
     */
    public static RequestQueue requestQueue;
    /**
     * Index into the parallel resource arrays; -1 until changeMandant succeeds or forces first
     * run.
     */
    private static int mandantIndex = -1;
    private static String mandant;
    /**
     * Loaded lazily by indexOfWifi or set by changeMandant; element i is the SSID of mandant i.
     */
    private static String[] wifiNames;
    private static String wifiName;
    private static String portalUrl;
    private static String agbFile;
    private static String dsFile;
    private static String faqFile;
    /**
     * One marker per mandant except index 0, rebuilt by each successful changeMandant.
     */
    private static MarkerOptions[] geofences;

    private static String packageName;

    /**
     * Sent as the User-agent header by all four request builders.
     */
    private static String userAgent;

    public static int indexOfWifi(String name, Context context) {
    	
        // The lazy load lets indexOfWifi work before any mandant has been chosen.
        if (wifiNames == null) {
            wifiNames = context.getResources().getStringArray(R.array.wifi_names);
        }

        for (int i =0; i < wifiNames.length; i++) {
            // Each name is wrapped in double quotes to match the quoted form getSSID returns, e.g.
            // the entry Cafe matches an SSID reported as "Cafe" with the quotes included.
            if (("\""+wifiNames[i]+"\"").equals(name)) {
                return i;
            }
        }
        // Also -1 for an SSID reported without quotes.
        return -1;
    }

    /**
     * Requires mandant to be set by changeMandant first, since getResourceId calls replace on it.
     */
    public static int getMandantResourceId(String name, String type, Context context){
        return getResourceId(mandant, name, type, context);
    }

    public static int getResourceId(String mandant, String name, String type, Context context){
        // Resource names cannot contain '-', so mandant "a-b" and name "geofence_name" look up
        // "a_b_geofence_name"; getIdentifier returns 0 when no such resource exists.
        mandant = mandant.replace("-", "_");
        return context.getResources().getIdentifier(mandant+"_"+name, type, packageName);
    }

    public static String getMandant() {
        return mandant;
    }

    public static String getFirstMandant(Context context) {
        // Index 0 of the mandanten array, the same default that changeMandant and
        // detectMandantIndex fall back to.
        return context.getResources().getStringArray(R.array.mandanten)[0];
    }

    public static void requestInit(final InitListener initListener) {
        // Init is a GET with the action in the query string, while the other requests send their
        // action as a POST form parameter.
        StringRequest stringRequest = new StringRequest(Request.Method.GET, portalUrl + "?action=init",
                response -> initListener.onInitResponse(response),
                error -> {
                  // Volley leaves networkResponse null for timeouts and connection failures, so a
                  // status code is logged only when a reply arrived.
                  if (error.networkResponse != null) {
                        Log.e("HotspotAppGlobal", "getWifiState onError! Response code " + error.networkResponse.statusCode, error);
                    }
                    initListener.onInitError();
                }){
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                return headers;
            }
        };

        requestQueue.add(stringRequest);
    }

    public static void authenticate(final String username, final String password, final AuthListener authListener) {

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                portalUrl,
                response -> authListener.onAuthResponse(response),
                error -> {
                    if (error.networkResponse != null) {
                        Log.e("HotspotAppGlobal", "authenticateWifi onError! Response code " + error.networkResponse.statusCode, error);
                    }
                    authListener.onAuthError();
                })

        {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                // Volley form-encodes this map as the POST body; both policy acceptance flags are
                // sent as true on every call.
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "authenticate");
                params.put("login", username);
                params.put("password", password);
                params.put("policy_accept", "true");
                params.put("connect_policy_accept", "true");
                return params;
            }

        };

        Hotspot.requestQueue.add(stringRequest);
    }

    /**
     * Same POST as authenticate but with the action disconnect.
     */
    public static void disconnect(final String username, final String password, final DisconnectListener disconnectListener) {

        StringRequest stringRequest = new StringRequest(
                Request.Method.POST,
                portalUrl,
                response -> disconnectListener.onDisconnectResponse(response),
                error -> {
                    if (error.networkResponse != null) {
                        Log.e("HotspotAppGlobal", "disconnect onError! Response code " + error.networkResponse.statusCode, error);
                    }
                    disconnectListener.onDisconnectError();
                })

        {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                Map<String, String> params = new HashMap<String, String>();
                params.put("action", "disconnect");
                params.put("login", username);
                params.put("password", password);
                params.put("policy_accept", "true");
                params.put("connect_policy_accept", "true");
                return params;
            }

        };

        Hotspot.requestQueue.add(stringRequest);
    }

    /**
     * The caller's map is sent as the form body as given, so it must carry the action itself, as
     * the subscribe map in DataVolumeChecker does.
     */
    public static void subscribe(final Map<String,String> params, final SubscribeListener subscribeListener) {
        StringRequest stringRequest = new StringRequest(Request.Method.POST,
                portalUrl,
                response -> subscribeListener.onSubscribeResponse(response),
                error -> {
                  if (error.networkResponse != null) {
                        Log.e("HotspotAppGlobal", "subscribeWifi onError! Response code " + error.networkResponse.statusCode, error);
                    }
                    subscribeListener.onSubscribeError();
                })

        {
            @Override
            public Map<String, String> getHeaders() {
                HashMap<String, String> headers = new HashMap<String, String>();
                headers.put("User-agent", userAgent);
                return headers;
            }

            @Override
            protected Map<String, String> getParams() {
                return params;
            }

        };

        Hotspot.requestQueue.add(stringRequest);
    }

    /**
     * Returns true only when the mandant at that index has completed first run and all its
     * settings were loaded; an index of -1 stands for the first mandant.
     */
    public static boolean changeMandant(int newMandantIndex, boolean forceFirstRun, Context context) {

        Log.i("HotspotAppGlobal", "changeMandant");

        if (newMandantIndex == -1) {
            newMandantIndex = 0;
        }

        Resources res = context.getResources();
        String[] mandantNames = res.getStringArray(R.array.mandanten);

        // An index past the mandant list returns false before any state changes.
        if (newMandantIndex >= mandantNames.length) {
            Log.e("HotspotAppGlobal", "mandantNumber bigger then allowed: " + newMandantIndex);
            return false;
        }

        SharedPreferences prefs = context.getSharedPreferences("settings", MODE_PRIVATE);
        String newMandant = mandantNames[newMandantIndex];
        Log.i("HotspotAppGlobal", "new Mandant: " + newMandant);

        //Wir wollen sicherstellen, dass das neue Mandat bereits eingerichtet ist
        long completedTime = prefs.getLong(newMandant +"_firstRunCompleteDate", 0);
        // First run counts as complete only if the stored completion time is greater than this
        // mandant's entry in firstRunChanges; with nothing stored, the default 0 against an entry
        // of 0 fails the check.
        int changeTime = res.getIntArray(R.array.firstRunChanges)[newMandantIndex];
        if (completedTime > changeTime) {
            mandantIndex = newMandantIndex;
            // commit writes synchronously, so the chosen index is stored before the method
            // returns.
            prefs.edit().putInt("mandantNumber", newMandantIndex).commit();
            mandant = newMandant;
            wifiNames = res.getStringArray(R.array.wifi_names);
            wifiName = wifiNames[newMandantIndex];
            portalUrl = res.getStringArray(R.array.portal_urls)[newMandantIndex];
            agbFile = res.getStringArray(R.array.agb_files)[newMandantIndex];
            dsFile = res.getStringArray(R.array.ds_files)[newMandantIndex];
            faqFile = res.getStringArray(R.array.faq_files)[newMandantIndex];
            // Index 0 gets no geofence, so geofences[i-1] holds mandant i; with 3 mandants the
            // array has 2 markers.
            geofences = new MarkerOptions[mandantNames.length -1];
            for (int i=1; i < mandantNames.length; i++) {
                // Each marker is built from that mandant's own "<mandant>_geofence_name" string
                // and its geofence_center_lat and geofence_center_lng dimen resources, read
                // through TypedValue.getFloat.
                String name = res.getString(getResourceId(mandantNames[i], "geofence_name", "string", context));
                TypedValue lat = new TypedValue();
                res.getValue(getResourceId(mandantNames[i], "geofence_center_lat", "dimen", context), lat, true);
                float valueLat = lat.getFloat();
                TypedValue lng = new TypedValue();
                res.getValue(getResourceId(mandantNames[i], "geofence_center_lng", "dimen", context), lng, true);
                float valueLng = lng.getFloat();
                LatLng geofence = new LatLng(valueLat, valueLng);
                MarkerOptions geo = new MarkerOptions()
                        .position(geofence)
                        .title(name);
                geofences[i-1] = geo;
            }

            Log.i("HotspotAppGlobal", "changeMandant complete");
            return true;
        }

        Log.d("HotspotAppGlobal", newMandant+"_firstRunChange: " + changeTime);
        Log.d("HotspotAppGlobal", newMandant+"_firstRunCompleteDate: " + completedTime);

        // Forcing first run loads the mandant's names and document files but leaves portalUrl,
        // geofences and the stored mandantNumber unchanged, and the method still returns false.
        if (forceFirstRun) {
            mandantIndex = newMandantIndex;
            mandant = newMandant;
            wifiNames = res.getStringArray(R.array.wifi_names);
            wifiName = wifiNames[newMandantIndex];
            agbFile = res.getStringArray(R.array.agb_files)[newMandantIndex];
            dsFile = res.getStringArray(R.array.ds_files)[newMandantIndex];
            faqFile = res.getStringArray(R.array.faq_files)[newMandantIndex];

            Intent intent = new Intent(context, FirstRunActivity.class);
            // CLEAR_TOP reuses an existing FirstRunActivity in the task and closes the activities
            // above it.
            intent.addFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
            context.startActivity(intent);

        }

        Log.e("HotspotAppGlobal", "Firstrun not complete for " + newMandant);
        return false;
    }

    /**
     * Falls back to 0, the first mandant, when the Wi-Fi service is missing or the SSID matches no
     * hotspot name.
     */
    public static int detectMandantIndex(Context context) {
        WifiManager myWifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
        if (myWifiManager != null) {
            WifiInfo myWifiInfo = myWifiManager.getConnectionInfo();

            String ssid = myWifiInfo.getSSID();

            Log.d("HotspotAppGlobal", "ssid: " + ssid);

            int index = indexOfWifi(ssid, context);
            if (index != -1) {
                return index;
            }
        }
        return 0;
    }

    public static String getWifiName() {
        return wifiName;
    }

    public static String[] getWifiNames() {
        return wifiNames;
    }

    public static String getAgbFile() {
        return agbFile;
    }

    public static String getDsFile() {
        return dsFile;
    }

    public static String getFaqFile() {
        return faqFile;
    }

    public static MarkerOptions[] getGeofences() {
        return geofences;
    }

    @Override
    public void onCreate() {
        super.onCreate();
        // AppBootstrap.init runs first; it exits the process when the app has no screen_type
        // string resource.
        AppBootstrap.init(this);
        // A fixed mobile-browser user agent that every portal request sends.
        userAgent = "Mozilla/5.0 (iPhone; U; CPU iPhone OS 4_3_3 like Mac OS X; en-us) AppleWebKit/533.17.9 (KHTML, like Gecko) Version/5.0.2 Mobile/8J2 Safari/6533.18.5";
        Log.i("HotspotAppGlobal", userAgent);
        requestQueue = Volley.newRequestQueue(this);
        // getResourceId passes this package name to getIdentifier, so resource lookups by name
        // only work after this line.
        packageName = getPackageName();
    }
}
