/*
 * Opens the support screen by the same path the app uses. It starts Help, clicks its support entry
 * and builds a SimpleFragmentActivity from the intent that click started, which must hold a
 * SupportFragment tagged "Main". The first test drives each action: both purchases fail and log
 * without a store, rate opens a market: link, share wraps an ACTION_SEND in a chooser, and menu
 * item 55 opens the developer page. The second test lets only a browser handle the web store link
 * and expects rate to start it. setUp stores the package name that the expected links are built
 * from.
 */
package de.syrero.android.mindleak;

import android.content.Intent;
import android.content.pm.ResolveInfo;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLog;

import de.syrero.android.core.widget.SimpleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SupportFragmentTest {

    /**
     * Package name from AppHost.start(), read before each test; the market, share and web store
     * links are expected to end with it.
     */
    private String pkg;

    @Before
    public void setUp() {
        pkg = AppHost.start().getPackageName();
    }

    /** Opens the support screen the way Help's "support us" entry does. */
    private SimpleFragmentActivity openSupport() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        help.findViewById(R.id.help_supportUs).performClick();
        // getNextStartedActivity pops the intent recorded by the click, so the fragment activity
        // is built from whatever Help put into it rather than from an intent made up here.
        Intent intent = shadowOf(help).getNextStartedActivity();
        SimpleFragmentActivity activity = Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup().get();
        assertTrue(activity.getSupportFragmentManager().findFragmentByTag("Main") instanceof SupportFragment);
        return activity;
    }

    /**
     * Depth-first search for a TextView whose text equals text exactly. A match counts only if it
     * is shown; a hidden match returns false for that child, so the parent's loop goes on to later
     * children.
     */
    static boolean showsText(View view, String text) {
        if (view instanceof TextView && text.equals(((TextView) view).getText().toString()))
            return view.isShown();
        if (view instanceof ViewGroup)
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++)
                if (showsText(((ViewGroup) view).getChildAt(i), text))
                    return true;
        return false;
    }

    @Test
    public void buyRateShareAndDeveloperLink() {
        SimpleFragmentActivity activity = openSupport();

        // No store under Robolectric: both purchases go through the billing library and fail.
        activity.findViewById(R.id.shop).performClick();
        activity.findViewById(R.id.shop3).performClick();
        // Runs the callbacks posted to the main looper, so the billing failures have reached the
        // screen and the log before the checks.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(showsText(activity.getWindow().getDecorView(), activity.getString(R.string.support_fail)));
        String log = ShadowLog.getLogsForTag("mindleak").toString();
        // Passing the log as the message prints the whole log when the expected line is missing.
        assertTrue(log, log.contains("purchase failed coffee1: IabResult setup 3"));
        assertTrue(log, log.contains("purchase failed coffee3: IabResult setup 3"));

        activity.findViewById(R.id.rate).performClick();
        Intent rate = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, rate.getAction());
        assertEquals("market://details?id=" + pkg, rate.getDataString());

        activity.findViewById(R.id.share).performClick();
        Intent chooser = shadowOf(activity).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        // The chooser carries the send intent itself as EXTRA_INTENT.
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        assertEquals(activity.getString(R.string.store_short) + "\n\nhttps://play.google.com/store/apps/details?id=" + pkg,
                send.getStringExtra(Intent.EXTRA_TEXT));

        // clickMenuItem gives true only when the activity handles the item with id 55.
        assertTrue(shadowOf(activity).clickMenuItem(55));
        assertEquals("https://www.app-developer.example", shadowOf(activity).getNextStartedActivity().getDataString());
    }

    @Test
    public void rateFallsBackToWebStoreWithoutStoreApp() {
        SimpleFragmentActivity activity = openSupport();
        // With checkActivities on, Robolectric's startActivity throws ActivityNotFoundException
        // for an intent that nothing resolves. So the market: link fails, and only the browser
        // entry added below can take the web link.
        shadowOf(RuntimeEnvironment.getApplication()).checkActivities(true);
        Intent web = new Intent(Intent.ACTION_VIEW, Uri.parse("https://play.google.com/store/apps/details?id=" + pkg));
        ResolveInfo browser = new ResolveInfo();
        browser.activityInfo = new android.content.pm.ActivityInfo();
        browser.activityInfo.packageName = "com.example.browser";
        browser.activityInfo.name = "Browser";
        shadowOf(activity.getPackageManager()).addResolveInfoForIntent(web, browser);

        activity.findViewById(R.id.rate).performClick();
        // The next started intent carries the web link, so rate fell back to it after the market
        // link found no handler.
        assertEquals(web.getDataString(), shadowOf(activity).getNextStartedActivity().getDataString());
    }
}
