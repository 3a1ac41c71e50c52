/*
 * Runs one-time work when the installed version code differs from the stored one: cancelling
 * WorkManager jobs, seeding preferences for excluded packages, recording the new version and
 * notifying BackupManager. onSdkChanged only stores the new API level.
 */
package de.syrero.android.mindleak.util;

import android.app.backup.BackupManager;
import android.content.Context;
import android.content.SharedPreferences;

import androidx.work.WorkManager;

import de.syrero.android.mindleak.ExcludedApps;

public class UpgradeTasks implements ExcludedApps
{
    public static void onVersionChanged (Context context, int newVersionCode, int oldVersionCode)
    {
        SharedPreferences pref = SystemUtils.getPreferences (context);

        SharedPreferences.Editor e = pref.edit ();

        // Runs when upgrading from below 22, or when the new version is exactly 22.
        if (newVersionCode == 22 || oldVersionCode < 22)
        {
            WorkManager.getInstance (context).cancelAllWork ();
        }

        if (newVersionCode == 32 || oldVersionCode < 32)
        {
            for (String packageName : LeakAnalyzer.getExcludedPackages (context))
            {
                // Only packages with no stored value get -2, so existing values are kept.
                if (!pref.contains (packageName + "_minutesF"))
                {
                    e.putFloat (packageName + "_minutesF", -2);
                }
            }
        }

        if (oldVersionCode != newVersionCode)
        {
            e.putInt ("lastVersion", newVersionCode);
        }

        e.apply ();

        new BackupManager (context).dataChanged ();
    }

    public static void onSdkChanged (Context context, int newSdk, int oldSdk)
    {
        SharedPreferences pref = SystemUtils.getPreferences (context);
        SharedPreferences.Editor e = pref.edit ();

        e.putInt ("lastSdk", newSdk);

        e.apply ();
    }
}
