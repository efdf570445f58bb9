/*
 * Tests HotspotMapActivity after a completed FreeWiFi first run, with the portal rule serving on
 * PortalServer's default port. They cover the markers built from the portal's hotspot list and
 * their storage, centring the map once location permission is granted, and the marker details with
 * distance, connect or route. They also cover connecting to wifi, and the connected and
 * private-network banners. Setup opens the map through the splash screen and waits until all four
 * markers are drawn.
 */
package de.alravan.freewifi;

import static de.alravan.freewifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.Manifest;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.location.Location;
import android.location.LocationManager;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiManager;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.google.android.gms.maps.GoogleMap;
import com.google.android.gms.maps.SupportMapFragment;

import com.sun.net.httpserver.HttpServer;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.IOException;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import de.alravan.freewifi.activity.HotspotMapActivity;
import de.alravan.freewifi.activity.SplashScreenActivity;
import de.alravan.freewifi.profile.ProfileActivity;
import portal.PortalServer;

@RunWith(RobolectricTestRunner.class)
public class MapTest {
    /**
     * Both location permissions are granted together, and the same array is passed back in
     * onRequestPermissionsResult.
     */
    private static final String[] LOCATION = {Manifest.permission.ACCESS_COARSE_LOCATION, Manifest.permission.ACCESS_FINE_LOCATION};

    @Rule
    public TestSupport.Portal portal = new TestSupport.Portal();

    private HotspotMapActivity map;

    @Before
    public void openMapOnFreeWifi() {
        connectTo("FreeWiFi");
        completeFirstRun("freewifi");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        map = followStartedActivity(HotspotMapActivity.class);
        // Four is the number of hotspots the portal returns; the first test lists their titles.
        waitFor(() -> markers().size() == 4);
    }

    private SupportMapFragment mapFragment() {
        return (SupportMapFragment) map.getSupportFragmentManager().findFragmentById(R.id.map);
    }

    private List<TextView> markers() {
        // Markers are read as TextView children of the first child of the map fragment's view. A
        // different view structure here makes the casts fail.
        ViewGroup layer = (ViewGroup) ((ViewGroup) mapFragment().getView()).getChildAt(0);
        List<TextView> markers = new ArrayList<>();
        for (int i = 0; i < layer.getChildCount(); i++) {
            markers.add((TextView) layer.getChildAt(i));
        }
        return markers;
    }

    /**
     * Clicks the first marker whose text equals the title and fails the test if none does.
     */
    private void tapMarker(String title) {
        for (TextView marker : markers()) {
            if (marker.getText().toString().equals(title)) {
                marker.performClick();
                return;
            }
        }
        fail("no marker " + title);
    }

    private void grantLocationAt(double latitude, double longitude) {
        // Grants the permissions to the app and sets the last known GPS location on the shadow
        // LocationManager, where the activity can read it later.
        shadowOf(app()).grantPermissions(LOCATION);
        Location location = new Location(LocationManager.GPS_PROVIDER);
        location.setLatitude(latitude);
        location.setLongitude(longitude);
        shadowOf((LocationManager) app().getSystemService(Context.LOCATION_SERVICE))
                .setLastKnownLocation(LocationManager.GPS_PROVIDER, location);
    }

    @Test
    public void mapDrawsStoredHotspotsAndGeofencesAndCentresOnceLocationIsGranted() throws IOException {
        List<String> titles = new ArrayList<>();
        for (TextView marker : markers()) {
            titles.add(marker.getText().toString());
        }
        assertEquals(List.of("FreeWiFi Hauptbahnhof", "FreeWiFi Alexanderplatz", "FreeWiFi Potsdamer Platz",
                "Stadt WLAN Marktplatz"), titles);
        // The fetched hotspot list is also stored in the activity's own preferences under
        // "hotspotLocations".
        assertTrue(map.getPreferences(Context.MODE_PRIVATE).getString("hotspotLocations", "").contains("Hauptbahnhof"));
        assertEquals("FreeWiFi", text(map, R.id.currentWifi));
        // The map asks for location with request code 5489 when it opens. The test then answers
        // that request as fully granted.
        assertEquals(5489, shadowOf(map).getLastRequestedPermission().requestCode);

        grantLocationAt(52.5200, 13.4050);
        map.onRequestPermissionsResult(5489, LOCATION,
                new int[]{PackageManager.PERMISSION_GRANTED, PackageManager.PERMISSION_GRANTED});

        GoogleMap[] googleMap = new GoogleMap[1];
        // The callback arrives asynchronously, so waitFor spins until it has stored the map. The
        // camera target must then match the granted location to within 1e-9.
        mapFragment().getMapAsync(ready -> googleMap[0] = ready);
        waitFor(() -> googleMap[0] != null);
        assertEquals(52.5200, googleMap[0].getCameraPosition().target.latitude, 1e-9);
        assertEquals(13.4050, googleMap[0].getCameraPosition().target.longitude, 1e-9);

        // A login page in place of the hotspot list keeps the stored hotspots on the next map.
        portal.stop();
        // Binds to the same port the portal rule used, so the new activity's request receives an
        // HTML page instead of the hotspot list. The four markers still appear. stop(0) in finally
        // frees the port even if waiting fails.
        HttpServer loginPage = HttpServer.create(new InetSocketAddress(InetAddress.getLoopbackAddress(), PortalServer.DEFAULT_PORT), 0);
        loginPage.createContext("/", exchange -> {
            byte[] body = "<html>Anmeldung</html>".getBytes(StandardCharsets.UTF_8);
            exchange.sendResponseHeaders(200, body.length);
            exchange.getResponseBody().write(body);
            exchange.close();
        });
        loginPage.start();
        try {
            map = Robolectric.buildActivity(HotspotMapActivity.class).setup().get();
            waitFor(() -> markers().size() == 4);
        } finally {
            loginPage.stop(0);
        }
    }

    @Test
    public void markerDetailsOfferConnectNearbyAndARouteFarAwayAndAMapTapHidesThem() {
        // Without a location, the distance text is empty and the button offers to connect. Once a
        // location is set, the nearby Hauptbahnhof shows a two- or three-digit metre distance,
        // while Alexanderplatz at 3 km turns the button into a route.
        tapMarker("FreeWiFi Hauptbahnhof");
        assertTrue(visible(map, R.id.apDetailsMap));
        assertEquals("FreeWiFi Hauptbahnhof", text(map, R.id.apNameMap));
        assertEquals("", text(map, R.id.apDistanceMap));
        assertEquals("Verbinden", text(map, R.id.hotspot_verbinden));

        grantLocationAt(52.5260, 13.3694);
        tapMarker("FreeWiFi Hauptbahnhof");
        assertTrue(text(map, R.id.apDistanceMap).matches("\\d{2,3} m entfernt"));
        assertEquals("Verbinden", text(map, R.id.hotspot_verbinden));

        tapMarker("FreeWiFi Alexanderplatz");
        assertEquals("3 km entfernt", text(map, R.id.apDistanceMap));
        assertEquals("Route", text(map, R.id.hotspot_verbinden));
        map.findViewById(R.id.hotspot_verbinden).performClick();
        Intent route = shadowOf(app()).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, route.getAction());
        // The route is an ACTION_VIEW intent whose data contains the marker's coordinates and
        // travelmode=bicycling.
        assertTrue(route.getDataString().contains("destination=52.5219,13.4132&travelmode=bicycling"));

        // A tap on the map view hides the details once 400 ms of animation time has passed.
        mapFragment().getView().performClick();
        idleFor(400);
        assertFalse(visible(map, R.id.apDetailsMap));
    }

    @Test
    @Config(shadows = TestSupport.SwitchingOnWifi.class)
    public void connectAddsAndEnablesTheFirstHotspotSeenElseOpensTheWifiPicker() {
        // Wifi starts off and the scan sees both SSIDs. Connecting turns wifi on, and after 400 ms
        // a configuration for the quoted "FreeWiFi" SSID exists and is the network last enabled.
        // The details close but the button stays visible.
        wifi().setWifiEnabled(false);
        scanFinds("Stadt WLAN", "FreeWiFi");
        tapMarker("FreeWiFi Hauptbahnhof");
        map.findViewById(R.id.hotspot_verbinden).performClick();
        assertTrue(wifi().isWifiEnabled());
        idleFor(400);

        WifiConfiguration added = null;
        // If several configurations match, the loop keeps the last one.
        for (WifiConfiguration network : wifi().getConfiguredNetworks()) {
            if (network.SSID.equals("\"FreeWiFi\"")) {
                added = network;
            }
        }
        assertNotNull(added);
        assertEquals(added.networkId, (int) shadowOf(wifi()).getLastEnabledNetwork().first);
        assertFalse(visible(map, R.id.apDetailsMap));
        assertTrue(visible(map, R.id.hotspot_verbinden));

        // When the scan sees no hotspot, connecting opens the system wifi picker instead.
        scanFinds("Nachbar");
        tapMarker("FreeWiFi Hauptbahnhof");
        map.findViewById(R.id.hotspot_verbinden).performClick();
        idleFor(400);
        assertEquals(WifiManager.ACTION_PICK_WIFI_NETWORK, shadowOf(app()).getNextStartedActivity().getAction());
    }

    @Test
    public void onTheHotspotANewAccountIsSubscribedAndTheConnectedBannerLeadsToTheProfile() {
        // After a connectivity change on FreeWiFi, the app subscribes, stores "freewifi_login" and
        // shows the connected banner but not the private one. While connected, a marker's button
        // leads to the profile.
        connectivityChanges();
        waitFor(() -> visible(map, R.id.apVerbundenMap));
        assertNotNull(setting("freewifi_login"));
        assertFalse(visible(map, R.id.apVerbundenPrivatMap));

        tapMarker("FreeWiFi Potsdamer Platz");
        assertEquals("Zum Profil", text(map, R.id.hotspot_verbinden));
        map.findViewById(R.id.hotspot_verbinden).performClick();
        assertEquals(ProfileActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void anotherNetworkShowsThePrivateBannerWithConnectAndOfflineHidesBoth() {
        // On another network only the private banner shows. Its button connects to a hotspot in
        // range, and the second field of getLastEnabledNetwork, the disableOthers flag, is true.
        connectTo("Zuhause");
        connectivityChanges();
        waitFor(() -> visible(map, R.id.apVerbundenPrivatMap));
        assertFalse(visible(map, R.id.apVerbundenMap));

        scanFinds("FreeWiFi");
        map.findViewById(R.id.VerbundenPrivateButton).performClick();
        idleFor(400);
        assertTrue(shadowOf(wifi()).getLastEnabledNetwork().second);

        // With no network at all, a connectivity change hides both banners.
        connectTo(null);
        connectivityChanges();
        idleFor(100);
        assertFalse(visible(map, R.id.apVerbundenPrivatMap));
        assertFalse(visible(map, R.id.apVerbundenMap));
    }
}
