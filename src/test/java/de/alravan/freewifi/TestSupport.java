package de.alravan.freewifi;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowScanResult;
import org.robolectric.shadows.ShadowWifiManager;
import org.robolectric.shadows.ShadowWifiInfo;

import java.lang.reflect.Field;
import java.nio.file.Paths;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.function.BooleanSupplier;

import de.lannetix.flyutils.core.Translations;
import portal.PortalServer;

/** What the tests share: the device's network state, the portal stand-in and waiting on the main looper. */
public final class TestSupport {
    private TestSupport() {
    }

    /** Starts a fresh portal stand-in for each test on the port the app's resources name. */
    public static class Portal extends ExternalResource {
        private PortalServer server;

        @Override
        protected void before() throws Throwable {
            server = new PortalServer(PortalServer.DEFAULT_PORT, Paths.get("stubs", "portal"));
            server.start();
        }

        @Override
        protected void after() {
            stop();
        }

        public void stop() {
            if (server != null) {
                server.stop();
                server = null;
            }
        }
    }

    /** The translations Translations.loadTranslations loaded, which the library keeps to itself. */
    @SuppressWarnings("unchecked")
    public static Map<String, String> translations() throws ReflectiveOperationException {
        Field strings = Translations.class.getDeclaredField("strings");
        strings.setAccessible(true);
        return (Map<String, String>) strings.get(null);
    }

    public static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    public static WifiManager wifi() {
        return (WifiManager) app().getSystemService(Context.WIFI_SERVICE);
    }

    /** Connects the device to the named Wi-Fi, or with null takes it offline. */
    public static void connectTo(String ssid) {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Context.CONNECTIVITY_SERVICE);
        WifiManager wifi = wifi();
        WifiInfo info = ShadowWifiInfo.newInstance();
        if (ssid == null) {
            shadowOf(cm).setActiveNetworkInfo(null);
        } else {
            shadowOf(info).setSSID(ssid);
            shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                    ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
        }
        shadowOf(wifi).setConnectionInfo(info);
    }

    /** Tells the app that the device's connection changed, as the system broadcasts it. */
    public static void connectivityChanges() {
        app().sendBroadcast(new Intent("android.net.conn.CONNECTIVITY_CHANGE"));
    }

    /** Wi-Fi networks the next scan finds. */
    public static void scanFinds(String... ssids) {
        List<android.net.wifi.ScanResult> results = new ArrayList<>();
        for (String ssid : ssids) {
            results.add(ShadowScanResult.newInstance(ssid, "00:11:22:33:44:55", "", -50, 2412));
        }
        shadowOf(wifi()).setScanResults(results);
    }

    /**
     * Wi-Fi that switches on the way a device's does, not at once: until the switch has gone
     * through, which here is when the next scan starts, there is no list of saved networks (null).
     */
    @Implements(WifiManager.class)
    public static class SwitchingOnWifi extends ShadowWifiManager {
        private boolean switchingOn;

        @Implementation
        protected boolean setWifiEnabled(boolean enabled) {
            switchingOn = enabled && !isWifiEnabled();
            return super.setWifiEnabled(enabled);
        }

        @Implementation
        protected List<WifiConfiguration> getConfiguredNetworks() {
            return switchingOn ? null : super.getConfiguredNetworks();
        }

        @Implementation
        protected boolean startScan() {
            switchingOn = false;
            return super.startScan();
        }
    }

    public static void completeFirstRun(String mandant) {
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putLong(mandant + "_firstRunCompleteDate", System.currentTimeMillis() / 1000).commit();
    }

    public static String setting(String key) {
        return app().getSharedPreferences("settings", Context.MODE_PRIVATE).getString(key, null);
    }

    /** Runs the main looper until the condition holds, for at most about ten seconds. */
    public static void waitFor(BooleanSupplier condition) {
        for (int i = 0; i < 500; i++) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
        throw new AssertionError("condition not reached");
    }

    /** Lets the app's timers and animations run for the given time. */
    public static void idleFor(long millis) {
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(millis));
    }

    /** Starts the activity the app started last, as the system would. */
    @SuppressWarnings("unchecked")
    public static <T extends Activity> T followStartedActivity(Class<T> expected) {
        Intent next = shadowOf(app()).getNextStartedActivity();
        if (next == null || !expected.getName().equals(next.getComponent().getClassName())) {
            throw new AssertionError("expected " + expected.getSimpleName() + " to be started, got " + next);
        }
        return Robolectric.buildActivity(expected, next).setup().get();
    }

    public static String text(Activity activity, int id) {
        return ((TextView) activity.findViewById(id)).getText().toString();
    }

    public static boolean visible(Activity activity, int id) {
        return activity.findViewById(id).getVisibility() == View.VISIBLE;
    }

    /** The visible texts under a view, in layout order. */
    public static List<String> visibleTexts(View view) {
        List<String> texts = new ArrayList<>();
        if (view.getVisibility() != View.VISIBLE) {
            return texts;
        }
        if (view instanceof TextView && ((TextView) view).getText().length() > 0) {
            texts.add(((TextView) view).getText().toString());
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                texts.addAll(visibleTexts(((ViewGroup) view).getChildAt(i)));
            }
        }
        return texts;
    }

    /** The view under root that shows the given text. */
    public static View viewWithText(View root, String text) {
        if (root instanceof TextView && ((TextView) root).getText().toString().equals(text)) {
            return root;
        }
        if (root instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) root).getChildCount(); i++) {
                View found = viewWithText(((ViewGroup) root).getChildAt(i), text);
                if (found != null) {
                    return found;
                }
            }
        }
        return null;
    }
}
