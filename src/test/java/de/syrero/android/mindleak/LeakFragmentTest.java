/*
 * Tests the leak screen reached by tapping the overlay. The tap's intent is launched by hand as a
 * TripleFragmentActivity whose three panes are the leak, settings and chart fragments. The checks
 * cover the snooze button, which stores a per-app until-time and then shows as disabled. They also
 * cover the GIF credit, which is shown and linked to a GiphyStandIn endpoint in mode 2 and hidden
 * in mode 3.
 */
package de.syrero.android.mindleak;

import android.app.Application;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.widget.TextView;

import androidx.fragment.app.FragmentManager;

import app.applist.SettingsFragment;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.TripleFragmentActivity;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.giphy.GiphyStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class LeakFragmentTest {

    static final String APP = MindServiceTest.APP;
    /**
     * One minute in milliseconds.
     */
    static final long MIN = 60000;

    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ctx = AppHost.start();
        prefs = SystemUtils.getPreferences(ctx);
    }

    /** Taps the shown overlay and opens the screen it asks for. */
    private TripleFragmentActivity tapOverlay() {
        OverlayWindow overlay = OverlayWindowTest.showOverlay(ctx);
        overlay.overlayView.performClick();
        // The overlay starts the screen from the application context, so its intent is read from
        // the application's shadow rather than an activity's.
        Intent intent = shadowOf((Application) ctx).getNextStartedActivity();
        assertEquals(TripleFragmentActivity.class.getName(), intent.getComponent().getClassName());
        TripleFragmentActivity activity = Robolectric.buildActivity(TripleFragmentActivity.class, intent).setup().get();
        // Idling the main looper lets posted fragment work finish before any view is read.
        shadowOf(Looper.getMainLooper()).idle();
        return activity;
    }

    private static View leakView(TripleFragmentActivity activity) {
        // Main1 is the leak pane's tag, so this returns the LeakFragment's root view.
        return activity.getSupportFragmentManager().findFragmentByTag("Main1").getView();
    }

    /** Job 21: the overlay tap opens leak, settings and chart; snooze is stored; GIPHY is credited with links. */
    @Test
    public void tapOpensLeakScreenWhereSnoozeIsStoredAndGiphyCredited() throws Exception {
        GiphyStandIn giphy = new GiphyStandIn(0);
        giphy.start();
        // The server is stopped in finally, so a failing assert does not leave it running into
        // later tests.
        try {
            // Mode 2 together with the server's endpoint turns the GIF panel on; mode 3 in the
            // other test leaves it off.
            prefs.edit().putInt("mode", 2).putString("giphyEndpoint", giphy.getEndpoint()).commit();
            TripleFragmentActivity activity = tapOverlay();
            FragmentManager fm = activity.getSupportFragmentManager();
            assertTrue(fm.findFragmentByTag("Main1") instanceof LeakFragment);
            assertTrue(fm.findFragmentByTag("Main2") instanceof SettingsFragment);
            assertTrue(fm.findFragmentByTag("Main3") instanceof ChartFragment);

            View leak = leakView(activity);
            long before = System.currentTimeMillis();
            leak.findViewById(R.id.snooze).performClick();
            long until = prefs.getLong(APP + "_snoozedUntil", -1);
            // The default snooze is 5 minutes. Bracketing the until-time between the click's
            // earliest and latest possible moments, each plus 5 minutes, allows for the clock
            // moving during the click.
            assertTrue(until >= before + 5 * MIN && until <= System.currentTimeMillis() + 5 * MIN);
            assertFalse(leak.findViewById(R.id.snooze).isEnabled());

            assertEquals(View.VISIBLE, leak.findViewById(R.id.giphy).getVisibility());
            TextView credit = leak.findViewById(R.id.giphyAttributionText);
            assertTrue(credit.getText().toString(), credit.getText().toString().contains("standin"));
            credit.performClick();
            Intent link = shadowOf(activity).getNextStartedActivity();
            assertEquals(Intent.ACTION_VIEW, link.getAction());
            // The text credit must link under /source/ on the configured endpoint, and
            // giphyAttribution under /gifs/.
            assertTrue(link.getData().toString().startsWith(Uri.parse(giphy.getEndpoint()).buildUpon().path("/source/").toString()));
            leak.findViewById(R.id.giphyAttribution).performClick();
            link = shadowOf(activity).getNextStartedActivity();
            assertTrue(link.getData().toString().startsWith(Uri.parse(giphy.getEndpoint()).buildUpon().path("/gifs/").toString()));
        } finally {
            giphy.stop();
        }
    }

    @Test
    public void snoozeLastsTheAppLimitAndIsShownOnReopen() {
        // With a 10-minute limit for the app in mode 3, snooze lasts that limit instead of 5
        // minutes.
        prefs.edit().putInt("mode", 3).putFloat(APP + "_minutesF", 10f).commit();
        TripleFragmentActivity activity = tapOverlay();
        View leak = leakView(activity);
        // no GIPHY GIF, no credit
        assertEquals(View.GONE, leak.findViewById(R.id.giphy).getVisibility());
        long before = System.currentTimeMillis();
        leak.findViewById(R.id.snooze).performClick();
        assertTrue(prefs.getLong(APP + "_snoozedUntil", -1) >= before + 10 * MIN);

        // Tapping the overlay again builds a new screen, which reads the stored until-time and
        // shows the button disabled with a "Snoozed until" label.
        TextView snooze = leakView(tapOverlay()).findViewById(R.id.snooze);
        assertFalse(snooze.isEnabled());
        assertTrue(snooze.getText().toString(), snooze.getText().toString().startsWith("Snoozed until"));
    }
}
