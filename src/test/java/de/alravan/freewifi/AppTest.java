/*
 * Robolectric tests of app start-up and onboarding. They cover the bootstrap that installs the
 * database, loads translations and creates Hotspot's request queue, and the splash screen's
 * routing to first run or to the map. They also check how the mandant is chosen from an intent
 * extra or from the connected SSID, the two consents that gate first run, the document viewer, the
 * custom fonts in layouts and the file provider. Each test starts connected to "FreeWiFi", so
 * Hotspot's lookups resolve to that network unless the test changes it.
 */
package de.alravan.freewifi;

import static de.alravan.freewifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.graphics.Typeface;
import android.net.Uri;
import android.support.v4.content.FileProvider;
import android.text.Spanned;
import android.text.style.ClickableSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.webkit.WebView;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.nio.charset.StandardCharsets;

import de.alravan.freewifi.activity.FirstRunActivity;
import de.alravan.freewifi.activity.HotspotMapActivity;
import de.alravan.freewifi.activity.SplashScreenActivity;
import de.alravan.freewifi.profile.FAQActivity;
import de.lannetix.flyutils.core.AppBootstrap;

@RunWith(RobolectricTestRunner.class)
public class AppTest {

    @Before
    public void onFreeWifi() {
        // Runs before every test. Without an extra, the splash screen and the first-run screen
        // therefore show the FreeWiFi mandant, as the assertion on the first-run title later
        // confirms.
        connectTo("FreeWiFi");
    }

    @Test
    public void appStartInstallsDatabaseLoadsTranslationsAndCreatesQueue() throws Exception {
        // AppBootstrap keeps a private static initialized flag. Setting it to false means the
        // onCreate call below is checked from the uninitialized state, not from whatever state an
        // earlier start left behind.
        Field initialized = AppBootstrap.class.getDeclaredField("initialized");
        initialized.setAccessible(true);
        initialized.set(null, false);

        app().onCreate();

        // Start-up must leave the SQLite file on disk under dataDir/databases, make "flyutils" the
        // default database and resolve the translation key "hotspot::connect" to "Connect".
        assertTrue(new File(app().getApplicationInfo().dataDir, "databases/flyutils.sqlite").isFile());
        assertEquals("flyutils", AppBootstrap.manager.defaultDatabase);
        assertEquals("Connect", translations().get("hotspot::connect"));
        assertNotNull(Hotspot.requestQueue);
    }

    @Test
    public void splashOpensFirstRunUntilItIsDoneThenTheMapAndTheBackgroundJob() {
        // setup() drives create, start and resume. The splash screen finishes itself at once and
        // only hands off to another screen.
        SplashScreenActivity splash = Robolectric.buildActivity(SplashScreenActivity.class).setup().get();
        assertTrue(splash.isFinishing());
        // No first-run completion is stored yet, so the splash screen sends the user to
        // FirstRunActivity.
        followStartedActivity(FirstRunActivity.class);

        // Once first run is marked done for "freewifi", a fresh splash screen goes to the map
        // instead. It also creates the FIRST_RUN notification channel and starts
        // WifiListenerJobService; both are checked below.
        completeFirstRun("freewifi");
        Robolectric.buildActivity(SplashScreenActivity.class).setup();

        assertEquals(HotspotMapActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        NotificationManager notifications = app().getSystemService(NotificationManager.class);
        assertNotNull(notifications.getNotificationChannel("FIRST_RUN"));
        assertEquals(WifiListenerJobService.class.getName(), shadowOf(app()).getNextStartedService().getComponent().getClassName());
    }

    @Test
    public void splashTakesTheMandantFromTheExtraOverTheWifi() {
        // The device is still on FreeWiFi, but the extra mandantKey = 1 selects "stadt-wlan". The
        // extra therefore takes precedence over the connected SSID.
        Intent intent = new Intent(app(), SplashScreenActivity.class).putExtra(SplashScreenActivity.mandantKey, 1);
        Robolectric.buildActivity(SplashScreenActivity.class, intent).setup();

        FirstRunActivity firstRun = followStartedActivity(FirstRunActivity.class);
        assertEquals("stadt-wlan", Hotspot.getMandant());
        assertEquals("Stadt WLAN", text(firstRun, R.id.wifi_name_firstrun));
    }

    @Test
    public void mandantRulesQuotedSsidsIndexRangeAndOutdatedFirstRun() {
        // indexOfWifi matches only the quoted form of the SSID, as WifiManager reports it. The
        // bare name "Stadt WLAN" yields -1. Index 1 is the "stadt-wlan" mandant.
        assertEquals(1, Hotspot.indexOfWifi("\"Stadt WLAN\"", app()));
        assertEquals(-1, Hotspot.indexOfWifi("Stadt WLAN", app()));
        // changeMandant rejects index 2 and returns false, which is the range case named in the
        // test.
        assertFalse(Hotspot.changeMandant(2, false, app()));

        // firstRunChanges[1] is the cutoff for mandant 1. A stored completion date equal to the
        // cutoff counts as outdated and makes changeMandant return false, while cutoff + 1 counts
        // as current and returns true. For example, with a cutoff C, storing C gives false and
        // storing C + 1 gives true.
        int change = app().getResources().getIntArray(R.array.firstRunChanges)[1];
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong("stadt-wlan_firstRunCompleteDate", change).commit();
        assertFalse(Hotspot.changeMandant(1, false, app()));
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit().putLong("stadt-wlan_firstRunCompleteDate", change + 1).commit();
        assertTrue(Hotspot.changeMandant(1, false, app()));
        assertEquals("stadt-wlan", Hotspot.getMandant());
    }

    @Test
    public void firstRunEnablesNextOnlyWithBothConsentsAndStoresCompletion() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        FirstRunActivity firstRun = followStartedActivity(FirstRunActivity.class);
        View next = firstRun.findViewById(R.id.weiterButton);
        View termsLink = firstRun.findViewById(R.id.nutzungsbedingungenLink);
        View privacyLink = firstRun.findViewById(R.id.datenschutzLink);
        assertEquals("FreeWiFi", text(firstRun, R.id.wifi_name_firstrun));
        assertFalse(next.isClickable());

        // Each link click toggles its own consent, and Next is clickable only while both consents
        // are on. So the privacy clicks go on, off and on again, and Next follows them.
        termsLink.performClick();
        assertFalse(next.isClickable());
        privacyLink.performClick();
        assertTrue(next.isClickable());
        privacyLink.performClick();
        assertFalse(next.isClickable());
        privacyLink.performClick();
        assertTrue(next.isClickable());

        // Finishing writes a completion time greater than 0 under "freewifi_firstRunCompleteDate"
        // in the "settings" preferences. It then starts the splash screen again, which now routes
        // to the map.
        next.performClick();
        assertTrue(firstRun.isFinishing());
        assertTrue(app().getSharedPreferences("settings", Context.MODE_PRIVATE).getLong("freewifi_firstRunCompleteDate", 0) > 0);
        followStartedActivity(SplashScreenActivity.class);
        followStartedActivity(HotspotMapActivity.class);
    }

    @Test
    public void firstRunLinksOpenTermsAndPrivacyDocuments() {
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        FirstRunActivity firstRun = followStartedActivity(FirstRunActivity.class);

        // Each link's text carries a single ClickableSpan. clickLink invokes that span directly,
        // as tapping the link would, and the assertions check which document file name the started
        // screen receives.
        clickLink(firstRun.findViewById(R.id.nutzungsbedingungenLink));
        assertEquals("agb.html", shadowOf(app()).getNextStartedActivity().getStringExtra("FILENAME"));
        clickLink(firstRun.findViewById(R.id.datenschutzLink));
        assertEquals("datenschutz.html", shadowOf(app()).getNextStartedActivity().getStringExtra("FILENAME"));
    }

    /**
     * The cast fails if the view holds plain text rather than a Spanned. The assertion fails
     * unless there is exactly one clickable span.
     */
    private static void clickLink(TextView view) {
        Spanned text = (Spanned) view.getText();
        ClickableSpan[] spans = text.getSpans(0, text.length(), ClickableSpan.class);
        assertEquals(1, spans.length);
        spans[0].onClick(view);
    }

    @Test
    public void documentScreenLoadsTheFaqOrTheNamedAssetAndBackCloses() throws Exception {
        // With mandant 0 selected, FAQActivity loads faq.html from the assets when it has no
        // FILENAME extra. Given a FILENAME extra, it loads that asset instead. The back button
        // finishes the screen.
        Hotspot.changeMandant(0, false, app());
        FAQActivity faq = Robolectric.buildActivity(FAQActivity.class).setup().get();
        assertEquals("file:///android_asset/faq.html", shadowOf((WebView) faq.findViewById(R.id.webview)).getLastLoadedUrl());
        faq.findViewById(R.id.back_button).performClick();
        assertTrue(faq.isFinishing());

        Intent intent = new Intent(app(), FAQActivity.class).putExtra("FILENAME", Hotspot.getDsFile());
        FAQActivity privacy = Robolectric.buildActivity(FAQActivity.class, intent).setup().get();
        assertEquals("file:///android_asset/datenschutz.html", shadowOf((WebView) privacy.findViewById(R.id.webview)).getLastLoadedUrl());
        // open() throws an IOException for a missing asset, so each of the three file names must
        // name a real asset, and each must contain an <html> tag.
        for (String asset : new String[]{Hotspot.getAgbFile(), Hotspot.getDsFile(), Hotspot.getFaqFile()}) {
            try (InputStream in = app().getAssets().open(asset)) {
                assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html>"));
            }
        }
    }

    @Test
    public void customFontViewsInflateWithTheirFonts() {
        LayoutInflater inflater = LayoutInflater.from(app());
        View emailMode = inflater.inflate(R.layout.element_profile_emailmode, null);
        View datavolume = inflater.inflate(R.layout.element_profile_datavolume, null);
        View login = inflater.inflate(R.layout.fragment_login, null);

        // Robolectric's Typeface shadow records the asset path a typeface was created from as its
        // family name. That is why the font file path is what gets compared.
        assertFont("fonts/m_regular.otf", viewWithText(emailMode, app().getString(R.string.profile_emailmode)));
        assertFont("fonts/m_light.otf", viewWithText(emailMode, app().getString(R.string.profile_minutes)));
        assertFont("fonts/m_semibold.otf", emailMode.findViewById(R.id.minutesAmount));
        assertFont("fonts/m_medium.otf", datavolume.findViewById(R.id.profile_username));
        assertFont("fonts/m_medium.otf", login.findViewById(R.id.loginButton));
    }

    /**
     * The view must be a TextView or a subclass of it, or the cast fails.
     */
    private static void assertFont(String asset, View view) {
        Typeface typeface = ((TextView) view).getTypeface();
        assertEquals(asset, shadowOf(typeface).getFontDescription().getFamilyName());
    }

    @Test
    public void fileProviderServesTheAppsFiles() throws Exception {
        File file = new File(app().getFilesDir(), "shared.txt");
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write("hotspot".getBytes(StandardCharsets.UTF_8));
        }

        // The authority "de.alravan.freewifi.fileprovider" exposes getFilesDir() under the "files"
        // path segment. Reading the URI back through the ContentResolver returns the same 7 bytes
        // that were written.
        Uri uri = FileProvider.getUriForFile(app(), "de.alravan.freewifi.fileprovider", file);

        assertEquals("content://de.alravan.freewifi.fileprovider/files/shared.txt", uri.toString());
        try (InputStream in = app().getContentResolver().openInputStream(uri)) {
            assertEquals("hotspot", new String(in.readAllBytes(), StandardCharsets.UTF_8));
        }
    }
}
