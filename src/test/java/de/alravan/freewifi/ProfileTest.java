/*
 * Tests ProfileActivity and IncreaseDataVolumeActivity against the portal rule. They cover the
 * automatic subscription and data-volume display, over-quota and unlimited accounts, the
 * e-mail-mode countdown, the login and register overlays, the box shown when no portal is
 * reachable, and the profile's links. Each test starts on FreeWiFi with first run already
 * completed for "freewifi". The helpers wait with waitFor for the portal's asynchronous answers
 * and find controls by their visible strings.
 */
package de.alravan.freewifi;

import static de.alravan.freewifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.animation.Animator;
import android.animation.AnimatorListenerAdapter;
import android.app.Activity;
import android.content.Context;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

import java.util.HashMap;
import java.util.Map;

import de.alravan.freewifi.activity.HotspotMapActivity;
import de.alravan.freewifi.activity.SplashScreenActivity;
import de.alravan.freewifi.profile.FAQActivity;
import de.alravan.freewifi.profile.IncreaseDataVolumeActivity;
import de.alravan.freewifi.profile.ProfileActivity;

@RunWith(RobolectricTestRunner.class)
public class ProfileTest {

    @Rule
    public TestSupport.Portal portal = new TestSupport.Portal();

    @Before
    public void onFreeWifi() {
        connectTo("FreeWiFi");
        completeFirstRun("freewifi");
    }

    private static ProfileActivity openProfile() {
        return Robolectric.buildActivity(ProfileActivity.class).setup().get();
    }

    private static ProfileActivity openProfileWithVolume() {
        return waitForVolume(openProfile());
    }

    private static ProfileActivity waitForVolume(ProfileActivity profile) {
        // The null check covers the moment before the volume layout is inflated. The volume counts
        // as loaded once its usage text is non-empty.
        waitFor(() -> profile.findViewById(R.id.datavolume_verbrauch_text) != null
                && !text(profile, R.id.datavolume_verbrauch_text).isEmpty());
        return profile;
    }

    private static void tapText(Activity activity, int textId) {
        View root = activity.findViewById(android.R.id.content);
        // Finds the control by its visible string anywhere under the content root and clicks it.
        viewWithText(root, activity.getString(textId)).performClick();
        waitFor(() -> true);
    }

    /**
     * Fills in both fields and clicks the button without waiting; callers wait for the outcome
     * themselves.
     */
    private static void login(Activity activity, String login, String password) {
        ((EditText) activity.findViewById(R.id.login_username)).setText(login);
        ((EditText) activity.findViewById(R.id.login_password)).setText(password);
        activity.findViewById(R.id.loginButton).performClick();
    }

    /** Closes the screen as the overlay's success message starts to fade out. */
    private static void leaveWhileTheSuccessFades(ActivityController<?> controller) {
        boolean[] left = {false};
        // The listener is set on the inner overlay's ViewPropertyAnimator, so the next animation
        // that starts, the fade, tears the screen down through pause, stop and destroy. Advancing
        // 3000 ms has to reach that point, which the flag confirms. Any failure after the destroy
        // would surface as an error in this test.
        controller.get().findViewById(R.id.overlayFragmentInner).animate().setListener(new AnimatorListenerAdapter() {
            @Override
            public void onAnimationStart(Animator animation) {
                controller.pause().stop().destroy();
                left[0] = true;
            }
        });
        idleFor(3000);
        assertTrue(left[0]);
    }

    private static int progress(Activity activity) {
        // In these tests the bar reads 0 for 0.00 of 1.00 GB used and 100 for 1.00 of 1.00 GB
        // used.
        return ((ProgressBar) activity.findViewById(R.id.datavolume_progressbar)).getProgress();
    }

    @Test
    public void profileSubscribesAOneClickAccountAndShowsItsVolumeUnlessTrafficIsUnlimited() {
        // With no stored account, opening the profile subscribes one. The profile then shows 0.00
        // of 1.00 GB used on the "Free" type, a reset date and the newly stored login, with both
        // navigation entries visible.
        ProfileActivity profile = openProfileWithVolume();

        assertEquals("0.00 von 1.00 GB verbraucht", text(profile, R.id.datavolume_verbrauch_text));
        assertTrue(text(profile, R.id.datavolume_ruecksetz_text).startsWith("Zurückgesetzt am "));
        assertEquals("Free", text(profile, R.id.profile_connectiontype));
        assertEquals(setting("freewifi_login"), text(profile, R.id.profile_username));
        assertEquals(0, progress(profile));
        assertTrue(visible(profile, R.id.profile_navigation_login));
        assertTrue(visible(profile, R.id.profile_navigation_datavolume));

        // Stadt WLAN is unlimited, so the volume container and both navigation entries end up
        // hidden.
        connectTo("Stadt WLAN");
        completeFirstRun("stadt-wlan");
        ProfileActivity unlimited = openProfile();
        waitFor(() -> !visible(unlimited, R.id.datavolume_container));
        assertFalse(visible(unlimited, R.id.profile_navigation_datavolume));
        assertFalse(visible(unlimited, R.id.profile_navigation_login));
    }

    @Test
    public void aStoredAccountOverItsQuotaLeadsFromTheMapNoticeToAFullProfile() {
        // Stores the over-quota account "voll" before the map opens. Each pass triggers a
        // connectivity check, expects the consumed notice in place of the connected banner, and
        // clicks one of its two buttons, which hides the notice.
        app().getSharedPreferences("settings", Context.MODE_PRIVATE).edit()
                .putString("freewifi_login", "voll").putString("freewifi_password", "voll2026").commit();
        Robolectric.buildActivity(SplashScreenActivity.class).setup();
        HotspotMapActivity map = followStartedActivity(HotspotMapActivity.class);
        for (int button : new int[]{R.id.datavolume_consumed_secondary_button, R.id.datavolume_consumed_primary_button}) {
            connectivityChanges();
            waitFor(() -> visible(map, R.id.datavolume_consumed));
            assertFalse(visible(map, R.id.apVerbundenMap));
            assertTrue(text(map, R.id.datavolume_ruecksetz_text).startsWith("Zurückgesetzt am "));
            map.findViewById(button).performClick();
            assertFalse(visible(map, R.id.datavolume_consumed));
        }

        // After both passes the next started screen must be the profile. It shows a full bar, 1.00
        // of 1.00 GB, and keeps "voll" as the stored login.
        ProfileActivity profile = followStartedActivity(ProfileActivity.class);
        waitFor(() -> profile.findViewById(R.id.datavolume_progressbar) != null && progress(profile) == 100);
        assertEquals("1.00 von 1.00 GB verbraucht", text(profile, R.id.datavolume_verbrauch_text));
        assertEquals("Free", text(profile, R.id.profile_connectiontype));
        assertEquals("voll", text(profile, R.id.profile_username));
        assertEquals("voll", setting("freewifi_login"));
        assertTrue(visible(profile, R.id.profile_navigation_datavolume));
    }

    @Test
    public void anUnlimitedAccountOverItsThresholdIsRefusedInTheOverlayAndShowsAsFlatWhenTheProfileIsResumed() {
        // The controller is kept so that the same activity can later be stopped and resumed.
        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        waitForVolume(profile);
        tapText(profile, R.string.profile_login);
        // The "flat" account is refused with the data-volume-consumed message on the username
        // field. The success overlay never shows, and the stored login is not replaced.
        login(profile, "flat", "flat2026");
        EditText username = profile.findViewById(R.id.login_username);
        waitFor(() -> username.getError() != null);
        assertEquals(profile.getString(R.string.datavolume_consumed), username.getError().toString());
        assertFalse(visible(profile, R.id.overlayFragmentInner));
        assertNotEquals("flat", setting("freewifi_login"));
        profile.findViewById(R.id.overlay_close_button).performClick();
        idleFor(300);
        assertFalse(visible(profile, R.id.overlayFragment));

        // A full restart-to-resume cycle reloads the profile. It then shows the "Flat" type at
        // 5.00 of 5.00 GB, with the username row visible and both navigation entries hidden.
        controller.pause().stop().restart().start().resume();
        waitFor(() -> text(profile, R.id.profile_connectiontype).equals("Flat"));
        assertEquals("5.00 von 5.00 GB verbraucht", text(profile, R.id.datavolume_verbrauch_text));
        assertEquals("flat", text(profile, R.id.profile_username));
        assertTrue(visible(profile, R.id.profile_username_outer));
        assertFalse(visible(profile, R.id.profile_navigation_datavolume));
        assertFalse(visible(profile, R.id.profile_navigation_login));
    }

    @Test
    public void eMailModeShowsTheCountdown() {
        // Subscribes a mail account for mandant 0 directly through Hotspot.subscribe and waits
        // only for a response; errors are ignored.
        Hotspot.changeMandant(0, false, app());
        boolean[] answered = {false};
        Map<String, String> params = new HashMap<>();
        params.put("action", "subscribe");
        params.put("type", "mail");
        params.put("email_address", "erika@example.de");
        Hotspot.subscribe(params, new SubscribeListener() {
            @Override
            public void onSubscribeResponse(String str) {
                answered[0] = true;
            }

            @Override
            public void onSubscribeError() {
            }
        });
        waitFor(() -> answered[0]);

        ActivityController<ProfileActivity> controller = Robolectric.buildActivity(ProfileActivity.class).setup();
        ProfileActivity profile = controller.get();
        waitFor(() -> profile.findViewById(R.id.minutesAmount) != null && !text(profile, R.id.minutesAmount).isEmpty());
        // Minutes and seconds are combined into seconds left, which must lie between 281 and 300.
        // For example, 4 and 50 gives 4 × 60 + 50 = 290.
        int secondsLeft = Integer.parseInt(text(profile, R.id.minutesAmount)) * 60 + Integer.parseInt(text(profile, R.id.secondsAmount));
        assertTrue(secondsLeft > 280 && secondsLeft <= 300);
        assertTrue(visible(profile, R.id.profile_navigation_login));
        assertFalse(visible(profile, R.id.profile_navigation_datavolume));

        // The countdown stands still while the screen is stopped and runs again once it is back.
        controller.pause().stop();
        // While the screen is stopped, 5 s of idle time leaves the seconds unchanged. Clearing the
        // field before resuming proves that resuming fills it again.
        String stopped = text(profile, R.id.secondsAmount);
        idleFor(5000);
        assertEquals(stopped, text(profile, R.id.secondsAmount));
        ((TextView) profile.findViewById(R.id.secondsAmount)).setText("");
        controller.restart().start().resume();
        waitFor(() -> !text(profile, R.id.secondsAmount).isEmpty());
    }

    @Test
    public void leavingTheScreenWhileAnOverlayFadesOutItsSuccessEndsQuietly() {
        // The leave-during-fade case is run twice: first for the register overlay on
        // IncreaseDataVolumeActivity, then for the login overlay on the profile. The login stored
        // before the fade remains after the screen is gone.
        ActivityController<ProfileActivity> profile = Robolectric.buildActivity(ProfileActivity.class).setup();
        waitForVolume(profile.get());
        tapText(profile.get(), R.string.profile_increase_volume);
        ActivityController<IncreaseDataVolumeActivity> increase = Robolectric.buildActivity(
                IncreaseDataVolumeActivity.class, shadowOf(app()).getNextStartedActivity()).setup();
        tapText(increase.get(), R.string.register);
        ((EditText) increase.get().findViewById(R.id.register_email)).setText("neu@example.de");
        increase.get().findViewById(R.id.registerButton).performClick();
        waitFor(() -> visible(increase.get(), R.id.overlayFragmentInner));
        leaveWhileTheSuccessFades(increase);

        tapText(profile.get(), R.string.profile_login);
        login(profile.get(), "erika", "sommer2026");
        waitFor(() -> visible(profile.get(), R.id.overlayFragmentInner));
        leaveWhileTheSuccessFades(profile);
        assertEquals("erika", setting("freewifi_login"));
    }

    @Test
    @Config(shadows = TestSupport.SwitchingOnWifi.class)
    public void withoutThePortalTheNotConnectedBoxConnectsToAHotspotInRangeOrCloses() {
        // With the portal stopped and FreeWiFi in range, the box reads "not connected". With wifi
        // switched off, tapping the box enables a network with disableOthers set.
        portal.stop();
        scanFinds("FreeWiFi");
        ProfileActivity profile = openProfile();
        waitFor(() -> profile.findViewById(R.id.profile_not_connected_box_text) != null);
        assertEquals(profile.getString(R.string.profile_not_connected), text(profile, R.id.profile_not_connected_box_text));

        wifi().setWifiEnabled(false);
        profile.findViewById(R.id.profile_not_connected_box).performClick();
        idleFor(100);
        assertTrue(shadowOf(wifi()).getLastEnabledNetwork().second);

        // When only an unrelated network is in range, the box says no hotspot is in range, and
        // tapping it finishes the screen.
        scanFinds("Nachbar");
        ProfileActivity other = openProfile();
        waitFor(() -> other.findViewById(R.id.profile_not_connected_box_text) != null
                && text(other, R.id.profile_not_connected_box_text).equals(other.getString(R.string.profile_no_wifi_in_range)));
        other.findViewById(R.id.profile_not_connected_box).performClick();
        assertTrue(other.isFinishing());
    }

    @Test
    public void profileLinksOpenDocumentsIncreaseVolumeAndLoginAndBackCloses() {
        ProfileActivity profile = openProfileWithVolume();

        // The terms and privacy entries pass their asset names as FILENAME. The FAQ entry opens
        // FAQActivity, increase volume opens its own screen, and login opens the overlay in place.
        tapText(profile, R.string.profile_agb);
        assertEquals("agb.html", shadowOf(app()).getNextStartedActivity().getStringExtra("FILENAME"));
        tapText(profile, R.string.profile_ds);
        assertEquals("datenschutz.html", shadowOf(app()).getNextStartedActivity().getStringExtra("FILENAME"));
        tapText(profile, R.string.profile_faq);
        assertEquals(FAQActivity.class.getName(), shadowOf(app()).getNextStartedActivity().getComponent().getClassName());
        tapText(profile, R.string.profile_increase_volume);
        followStartedActivity(IncreaseDataVolumeActivity.class);
        tapText(profile, R.string.profile_login);
        assertTrue(visible(profile, R.id.overlayFragment));
        assertNotNull(profile.findViewById(R.id.loginButton));

        profile.findViewById(R.id.back_button).performClick();
        assertTrue(profile.isFinishing());
    }

    @Test
    public void loginOverlayRejectsAWrongPasswordAndHandsTheAccountToTheProfile() {
        ProfileActivity profile = openProfileWithVolume();
        tapText(profile, R.string.profile_login);

        // A wrong password puts the portal's message on the username field and an error on the
        // password field as well.
        login(profile, "erika", "falsch");
        EditText username = profile.findViewById(R.id.login_username);
        waitFor(() -> username.getError() != null);
        assertEquals("Benutzername oder Passwort falsch", username.getError().toString());
        assertNotNull(((EditText) profile.findViewById(R.id.login_password)).getError());

        // A correct login shows the success text and stores both credentials at once. After 3000
        // ms the overlay is gone and the profile shows the new account's type, name and 1.00 of
        // 5.00 GB.
        login(profile, "erika", "sommer2026");
        waitFor(() -> visible(profile, R.id.overlayFragmentInner));
        assertEquals("Du bist angemeldet.", text(profile, R.id.success_text));
        assertEquals("erika", setting("freewifi_login"));
        assertEquals("sommer2026", setting("freewifi_password"));

        idleFor(3000);
        assertEquals("Comfort-Click", text(profile, R.id.profile_connectiontype));
        assertEquals("erika", text(profile, R.id.profile_username));
        assertEquals("1.00 von 5.00 GB verbraucht", text(profile, R.id.datavolume_verbrauch_text));
        assertFalse(visible(profile, R.id.overlayFragment));
    }

    @Test
    public void registerOverlayChecksTheAddressSendsTheMailThenOpensTheLogin() {
        tapText(openProfileWithVolume(), R.string.profile_increase_volume);
        IncreaseDataVolumeActivity increase = followStartedActivity(IncreaseDataVolumeActivity.class);
        tapText(increase, R.string.register);
        // Closing the register overlay and reopening it must give a usable form again; its e-mail
        // field is looked up only after reopening.
        increase.findViewById(R.id.overlay_close_button).performClick();
        idleFor(300);
        assertFalse(visible(increase, R.id.overlayFragment));
        tapText(increase, R.string.register);
        EditText reopened = increase.findViewById(R.id.register_email);

        // With an empty address no progress indicator appears. "x@" is rejected with an
        // invalid-address error after the check.
        increase.findViewById(R.id.registerButton).performClick();
        assertFalse(visible(increase, R.id.progress));

        reopened.setText("x@");
        increase.findViewById(R.id.registerButton).performClick();
        waitFor(() -> reopened.getError() != null);
        assertEquals("Ungültige E-Mail-Adresse", reopened.getError().toString());

        // A valid address shows the sent-mail message. After 2500 ms the login overlay replaces
        // it, and a successful login stores the account and, 3000 ms later, finishes the screen.
        reopened.setText("neu@example.de");
        increase.findViewById(R.id.registerButton).performClick();
        waitFor(() -> visible(increase, R.id.overlayFragmentInner));
        assertEquals("Wir haben eine E-Mail an neu@example.de gesendet.", text(increase, R.id.success_text));

        idleFor(2500);
        waitFor(() -> increase.findViewById(R.id.loginButton) != null);
        login(increase, "erika", "sommer2026");
        waitFor(() -> setting("freewifi_login").equals("erika"));
        idleFor(3000);
        assertTrue(increase.isFinishing());
    }
}
