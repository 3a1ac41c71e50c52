/*
 * Drives the Help activity by clicking each entry and checking, through Robolectric's shadows, the
 * intent or dialog it produces. The entries cover the setup screen started for a result, the
 * external links, the about and how-to dialogs, and the legal, support and diagnosis screens. One
 * usage session is seeded before the activity is built so the diagnosis mail carries a debug line
 * for it. The second test checks that only setup result code 1 finishes Help.
 */
package de.syrero.android.mindleak;

import android.app.Activity;
import android.app.Dialog;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.view.View;
import android.widget.TextView;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowUsageStatsManager;

import java.util.Calendar;

import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.android.mindleak.widget.LegalFragment;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class HelpTest {

    private Context context;

    @Before
    public void setUp() {
        context = AppHost.start();
    }

    private static Intent click(Activity activity, int id) {
        activity.findViewById(id).performClick();
        // getNextStartedActivity takes the intent off the shadow's queue, so each call returns the
        // intent started by its own click.
        return shadowOf(activity).getNextStartedActivity();
    }

    private static String hint(Dialog dialog) {
        return ((TextView) dialog.findViewById(R.id.hint)).getText().toString();
    }

    @Test
    public void everyEntryOpensItsScreen() {
        // A resume ten minutes ago and a pause one minute ago form one finished nine-minute
        // session that the diagnosis text reports.
        long now = System.currentTimeMillis();
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.game").setClass("com.example.game.Main")
                .setTimeStamp(now - 600000).setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        usage.addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage("com.example.game").setClass("com.example.game.Main")
                .setTimeStamp(now - 60000).setEventType(UsageEvents.Event.ACTIVITY_PAUSED).build());
        Help help = Robolectric.buildActivity(Help.class).setup().get();

        help.findViewById(R.id.help_privacyTV).performClick();
        ShadowActivity.IntentForResult setup = shadowOf(help).getNextStartedActivityForResult();
        // This entry, unlike the others, starts setup for a result, and its request code must be
        // 99.
        assertEquals(99, setup.requestCode);
        assertEquals(SimpleFragmentActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertEquals(SetupFragment.class, setup.intent.getSerializableExtra("class"));

        assertEquals("https://twitter.com/exampleapp", click(help, R.id.help_news).getDataString());

        help.findViewById(R.id.help_info).performClick();
        Dialog about = ShadowDialog.getLatestDialog();
        assertTrue(about.isShowing());
        assertTrue(SupportFragmentTest.showsText(about.getWindow().getDecorView(), "MindLeak 4.0"));
        // The about hint must contain the current year, read from the calendar at test time.
        assertTrue(hint(about).contains(String.valueOf(Calendar.getInstance().get(Calendar.YEAR))));
        about.dismiss();

        Intent legal = click(help, R.id.help_legal);
        assertEquals(LegalFragment.class, legal.getSerializableExtra("class"));
        // The legal intent is launched by hand to check that the screen it opens shows the whole
        // legal text.
        SimpleFragmentActivity legalScreen = Robolectric.buildActivity(SimpleFragmentActivity.class, legal).setup().get();
        assertEquals(context.getString(R.string.legal_text), ((TextView) legalScreen.findViewById(R.id.legalText)).getText().toString());

        assertEquals(context.getString(R.string.moreApps), click(help, R.id.help_moreAppsTV).getDataString());

        help.findViewById(R.id.help_howto).performClick();
        Dialog howto = ShadowDialog.getLatestDialog();
        assertTrue(howto.isShowing());
        assertEquals(context.getString(R.string.info_details), hint(howto));
        // The how-to dialog shows text only, with its image view gone.
        assertEquals(View.GONE, howto.findViewById(R.id.image).getVisibility());

        assertEquals(SupportFragment.class, click(help, R.id.help_supportUs).getSerializableExtra("class"));

        // Diagnose opens a chooser that wraps a send intent. Its body must hold the device API
        // level (35 in this run), the app version and a debug entry naming the seeded package and
        // activity.
        Intent chooser = click(help, R.id.help_diagnose);
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent mail = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, mail.getAction());
        assertArrayEquals(new String[] { "feedback@app.example" }, mail.getStringArrayExtra(Intent.EXTRA_EMAIL));
        String text = mail.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text, text.contains("\ndevice.android.level=35"));
        assertTrue(text, text.contains("\napp.version=4.0 (40)"));
        assertTrue(text, text.contains("\n\ndebug=com.example.game_com.example.game.Main="));
    }

    @Test
    public void setupResultOneClosesHelp() {
        Help help = Robolectric.buildActivity(Help.class).setup().get();
        // The help_privacy view also starts setup for a result, so its intent can be fed back
        // below.
        help.findViewById(R.id.help_privacy).performClick();
        Intent setup = shadowOf(help).getNextStartedActivityForResult().intent;

        // RESULT_OK (-1) leaves Help open; only result code 1 finishes it.
        shadowOf(help).receiveResult(setup, Activity.RESULT_OK, null);
        assertFalse(help.isFinishing());
        shadowOf(help).receiveResult(setup, 1, null);
        assertTrue(help.isFinishing());
    }
}
