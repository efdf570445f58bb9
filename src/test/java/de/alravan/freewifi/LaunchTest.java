/*
 * A launch check. The test resolves the package's launcher intent, replays every activity it
 * starts in turn and asserts that a fresh install ends on FirstRunActivity. It prints the visible
 * texts of that final screen along the way.
 */
package de.alravan.freewifi;

import static de.alravan.freewifi.TestSupport.*;
import static org.junit.Assert.*;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.alravan.freewifi.activity.FirstRunActivity;
import de.alravan.freewifi.activity.SplashScreenActivity;

/**
 * The README's start command: starts the app from its launcher in its host, with the portal
 * stand-in running, follows the screens it opens and prints the one it lands on.
 */
@RunWith(RobolectricTestRunner.class)
public class LaunchTest {

    @Rule
    public TestSupport.Portal portal = new TestSupport.Portal();

    @Test
    public void launcherStartsTheSplashAndLandsOnFirstRun() throws Exception {
        Intent launcher = app().getPackageManager().getLaunchIntentForPackage(app().getPackageName());
        assertEquals(SplashScreenActivity.class.getName(), launcher.getComponent().getClassName());

        Activity screen = Robolectric.buildActivity(SplashScreenActivity.class, launcher).setup().get();
        // Each pass takes the next recorded start intent, loads its class by name and builds it
        // with setup(), which may record a further start. The loop stops when none is left, and
        // screen then holds the last activity built.
        for (Intent next; (next = shadowOf(app()).getNextStartedActivity()) != null; ) {
            Class<? extends Activity> type = Class.forName(next.getComponent().getClassName()).asSubclass(Activity.class);
            screen = Robolectric.buildActivity(type, next).setup().get();
        }

        System.out.println("Landed on " + screen.getClass().getSimpleName() + ", showing:");
        for (String text : visibleTexts(screen.getWindow().getDecorView())) {
            System.out.println("  " + text);
        }
        assertEquals(FirstRunActivity.class, screen.getClass());
    }
}
