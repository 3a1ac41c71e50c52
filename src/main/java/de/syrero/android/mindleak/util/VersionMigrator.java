/*
 * Compares the installed version code and the device API level with the values stored in the app
 * preferences, and passes any change to UpgradeTasks. A stored -1 is overwritten with the current
 * value without running any upgrade.
 */
package de.syrero.android.mindleak.util;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.os.Build;

import de.syrero.android.mindleak.ExcludedApps;

public class VersionMigrator implements ExcludedApps
{
    public static void migrate (Context ctx)
    {
        SharedPreferences pref = SystemUtils.getPreferences (ctx);

        int versionCode = -1;

        try
        {
            // Stays -1 when the lookup of this app's own package fails, and then no version
            // upgrade runs.
            versionCode = ctx.getPackageManager ().getPackageInfo (ctx.getPackageName (), 0).versionCode;
        }
        catch (PackageManager.NameNotFoundException ignored)
        {
        }

        // A missing key reads as 19, so an install with no stored version is upgraded as if from
        // version 19.
        int lastVersion = pref.getInt ("lastVersion", 19);

        if (lastVersion == -1)
        {
            SharedPreferences.Editor e = pref.edit ();
            e.putInt ("lastVersion", versionCode);
            e.apply ();
        }
        else if (versionCode != -1)
        {
            if (lastVersion != versionCode)
            {
                UpgradeTasks.onVersionChanged (ctx, versionCode, lastVersion);
            }
        }

        int sdk = Build.VERSION.SDK_INT;
        int lastSdk = pref.getInt ("lastSdk", -1);

        // With no stored value, this only records the current API level and does not call
        // onSdkChanged.
        if (lastSdk == -1)
        {
            SharedPreferences.Editor e = pref.edit ();
            e.putInt ("lastSdk", sdk);
            e.apply ();
        }
        else
        {
            if (lastSdk != sdk)
            {
                UpgradeTasks.onSdkChanged (ctx, sdk, lastSdk);
            }
        }
    }
}
