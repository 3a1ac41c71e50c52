/*
 * Robolectric tests of an app's settings screen, a DoubleFragmentActivity whose SettingsFragment
 * sits under the tag "Main1", and of its round trip with the app list. The screen is opened from
 * the list row's settings button or from an intent built by hand. The tests then toggle the
 * enabled preference and work the minutes dialog's NumberPicker and buttons. They check the stored
 * "_minutesF" float, the preference summary and the result sent back, which the list applies to
 * its row.
 */
package app.applist;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;

import de.syrero.android.mindleak.AppHost;
import de.syrero.android.mindleak.Fixtures;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.DoubleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppSettingsTest {

    private static final String PKG = "com.example.video";

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = AppHost.start();
        prefs = SystemUtils.getPreferences(context);
        Fixtures.holdTasks();
        // Each test works on this one launcher app.
        Fixtures.addApp(context, PKG, "Video");
    }

    private static SettingsFragment settings(Activity activity) {
        return (SettingsFragment) ((DoubleFragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("Main1");
    }

    /** Opens the settings row's screen from the app list and returns the request. */
    private ShadowActivity.IntentForResult openFromList(Activity list) {
        AppListTest.row(AppListTest.list(list), 0).settings.performClick();
        // The settings button starts the screen for a result. The returned request is what the
        // list later receives the result against.
        return shadowOf(list).getNextStartedActivityForResult();
    }

    private static MinutesPreferenceDialog openMinutes(SettingsFragment settings) {
        settings.minutesPreference.performClick();
        Fixtures.drain();
        // The dialog is found by the preference library's own dialog tag, after the click and a
        // drain.
        return (MinutesPreferenceDialog) settings.getParentFragmentManager()
                .findFragmentByTag("android.support.v7.preference.PreferenceFragment.DIALOG");
    }

    @Test
    public void switchAndMinutesDialogStoreTheLimitAndTheListRowFollows() {
        prefs.edit().putFloat(PKG + "_minutesF", -2).apply();
        Activity list = AppListTest.openList(context, false);
        Fixtures.drain();
        assertFalse(AppListTest.row(AppListTest.list(list), 0).enable.isChecked());
        ShadowActivity.IntentForResult request = openFromList(list);
        Activity screen = Robolectric.buildActivity(DoubleFragmentActivity.class, request.intent).setup().get();
        Fixtures.drain();
        SettingsFragment settings = settings(screen);

        // Turning a disabled app on stores the 5-minute default.
        settings.findPreference(PKG + "enabled").performClick();
        assertEquals(5f, prefs.getFloat(PKG + "_minutesF", 0), 0);
        MinutesPreferenceDialog dialog = openMinutes(settings);
        // The 5-minute value opens at option 0.
        assertEquals(0, dialog.picker.getValue());
        dialog.picker.setValue(3);
        // NumberPicker.setValue does not call the change listener, so the test calls it by hand,
        // as a user's scroll would.
        shadowOf(dialog.picker).getOnValueChangeListener().onValueChange(dialog.picker, 0, 3);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.drain();
        // Option 3 stands for 15 minutes, which is both stored and shown in the summary.
        assertEquals(15f, prefs.getFloat(PKG + "_minutesF", 0), 0);
        assertEquals("15 minutes", settings.minutesPreference.getSummary().toString());

        assertEquals(Activity.RESULT_OK, shadowOf(screen).getResultCode());
        Intent result = shadowOf(screen).getResultIntent();
        // The result carries the package as its action. Fed back to the list, it updates that
        // row's minutes and turns its switch on.
        assertEquals(PKG, result.getAction());
        shadowOf(list).receiveResult(request.intent, Activity.RESULT_OK, result);
        Fixtures.drain();
        assertEquals(15f, AppListTest.list(list).adapter.getVisibleApps().get(0).minutes, 0);
        assertTrue(AppListTest.row(AppListTest.list(list), 0).enable.isChecked());
    }

    @Test
    public void switchOffStoresDisabledAndCancelLeavesTheLimit() {
        prefs.edit().putFloat(PKG + "_minutesF", 20).apply();
        Activity list = AppListTest.openList(context, false);
        Fixtures.drain();
        Activity screen = Robolectric.buildActivity(DoubleFragmentActivity.class, openFromList(list).intent).setup().get();
        Fixtures.drain();
        SettingsFragment settings = settings(screen);

        MinutesPreferenceDialog dialog = openMinutes(settings);
        // Moves from option 4, where the stored 20 opens, to option 9 without accepting it.
        shadowOf(dialog.picker).getOnValueChangeListener().onValueChange(dialog.picker, 4, 9);
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_NEGATIVE).performClick();
        Fixtures.drain();
        assertEquals(20f, prefs.getFloat(PKG + "_minutesF", 0), 0);
        // the cancelled pick is gone when the dialog opens again: OK keeps 20
        dialog = openMinutes(settings);
        assertEquals(4, dialog.picker.getValue());
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.drain();
        assertEquals(20f, prefs.getFloat(PKG + "_minutesF", 0), 0);

        settings.findPreference(PKG + "enabled").performClick();
        // Switching off stores -2, disables the minutes preference and replaces its summary.
        assertEquals(-2f, prefs.getFloat(PKG + "_minutesF", 0), 0);
        assertFalse(settings.minutesPreference.isEnabled());
        assertEquals("Overlay off", settings.minutesPreference.getSummary().toString());
    }

    @Test
    public void minutesDialogOpensAtTheNearestOptionKeepingTheLowerOnATie() {
        float[] stored = {12f, 12.5f, 7.5f, 200f};
        // 12 and 12.5 both open at option 2; 12.5 is the tie, which the lower option wins. 7.5
        // matches option 1 exactly, and 200 opens at 9, which OK then stores as 90.
        int[] expected = {2, 2, 1, 9};
        MinutesPreferenceDialog dialog = null;
        for (int i = 0; i < stored.length; i++) {
            prefs.edit().putFloat(PKG + "_minutesF", stored[i]).apply();
            Intent intent = new Intent(context, DoubleFragmentActivity.class);
            // Builds the screen's intent by hand with the fragment name and the package, without
            // going through the list.
            intent.putExtra("className1", SettingsFragment.class.getName());
            intent.putExtra("app", PKG);
            Activity screen = Robolectric.buildActivity(DoubleFragmentActivity.class, intent).setup().get();
            dialog = openMinutes(settings(screen));
            assertEquals("stored " + stored[i], expected[i], dialog.picker.getValue());
        }
        assertEquals("7.5 min", dialog.picker.getDisplayedValues()[1]);
        // OK without a change stores the option shown, not the stored 200
        ((AlertDialog) dialog.getDialog()).getButton(DialogInterface.BUTTON_POSITIVE).performClick();
        Fixtures.drain();
        assertEquals(90f, prefs.getFloat(PKG + "_minutesF", 0), 0);
    }
}
