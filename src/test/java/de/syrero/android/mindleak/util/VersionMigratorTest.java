/*
 * Checks how the stored "lastVersion" and "lastSdk" preferences decide which migration runs.
 * Launching MindLeak with older values records 40 and 35 and sets the excluded package's minutes
 * to -2; a stored -1 only records them. UpgradeTasks.onVersionChanged is also called directly with
 * old versions 35 and 21 to compare its steps, and WorkManager states are read through state().
 */
package de.syrero.android.mindleak.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Looper;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import de.syrero.android.mindleak.AppHost;
import de.syrero.android.mindleak.MindJob;
import de.syrero.android.mindleak.MindLeak;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class VersionMigratorTest {

    // listed in res/raw/black, so one of LeakAnalyzer.getExcludedPackages
    private static final String EXCLUDED = "com.android.settings_minutesF";

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = AppHost.start();
        prefs = SystemUtils.getPreferences(context);
    }

    @Test
    public void startingTheAppMigratesChangedVersionAndSdk() {
        // Old version 30 and SDK 29 both differ from the 40 and 35 expected afterwards, so
        // starting the activity has a change to migrate.
        prefs.edit().putBoolean("privacyPolicy", true).putInt("lastVersion", 30).putInt("lastSdk", 29).apply();

        Robolectric.buildActivity(MindLeak.class).setup();

        assertEquals(40, prefs.getInt("lastVersion", 0));
        assertEquals(35, prefs.getInt("lastSdk", 0));
        // A delta of 0 asks for exactly -2; since 0 is also the default, a missing key fails this
        // check too.
        assertEquals(-2f, prefs.getFloat(EXCLUDED, 0), 0);
    }

    @Test
    public void storedMinusOneOnlyRecordsVersionAndFirstSdk() {
        // Only lastVersion is set, to -1, with no SDK stored, yet both end up recorded while the
        // excluded package gets no value.
        prefs.edit().putInt("lastVersion", -1).apply();

        VersionMigrator.migrate(context);

        assertEquals(40, prefs.getInt("lastVersion", 0));
        assertEquals(35, prefs.getInt("lastSdk", 0));
        assertFalse(prefs.contains(EXCLUDED));
    }

    @Test
    public void upgradeStepsDependOnTheOldVersion() throws Exception {
        // from 35: no step but storing the version; the app's scheduled jobs stay
        MindJob.schedule(context);
        // Versions are passed as (new, old): 40 over 35 here and 40 over 21 below.
        UpgradeTasks.onVersionChanged(context, 40, 35);
        assertEquals(40, prefs.getInt("lastVersion", 0));
        assertFalse(prefs.contains(EXCLUDED));
        // retry_linear was enqueued by MindJob.schedule above and stays enqueued after the step
        // from 35.
        assertEquals(WorkInfo.State.ENQUEUED, state("retry_linear"));

        // from below 22: all work cancelled; excluded apps get -2 unless they have a limit
        prefs.edit().putFloat("com.android.dialer_minutesF", 10).apply();
        UpgradeTasks.onVersionChanged(context, 40, 21);
        assertEquals(WorkInfo.State.CANCELLED, state("retry_linear"));
        assertEquals(WorkInfo.State.CANCELLED, state("periodic_15"));
        assertEquals(-2f, prefs.getFloat(EXCLUDED, 0), 0);
        // The dialer keeps its stored 10 because it already had a limit.
        assertEquals(10f, prefs.getFloat("com.android.dialer_minutesF", 0), 0);
    }

    /**
     * Idles the main looper so WorkManager's queued updates are applied, then reads the first
     * WorkInfo for the unique work name; get(0) throws if no work of that name exists.
     */
    private WorkInfo.State state(String name) throws Exception {
        shadowOf(Looper.getMainLooper()).idle();
        return WorkManager.getInstance(context).getWorkInfosForUniqueWork(name).get().get(0).getState();
    }
}
