/*
 * Reacts to the per-app alarm switch by keeping that app's stored minutes value in step with it. A
 * negative stored float marks the alarm as off. Turning the alarm on restores a usable value and
 * starts database work for the package on a background pool.
 */
package app.applist;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.AsyncTask;

import androidx.preference.Preference;

import de.syrero.android.mindleak.R;

public class AlarmToggleListener implements Preference.OnPreferenceChangeListener {
    public final SettingsFragment fragment;
    public final SharedPreferences prefs;
    public final Context context;

    public AlarmToggleListener(SettingsFragment fragment, SharedPreferences prefs, Context context) {
        this.fragment = fragment;
        this.prefs = prefs;
        this.context = context;
    }

    @Override
    public boolean onPreferenceChange(Preference preference, Object newValue) {
        // Rejects the change while the fragment is detached, because the steps below need its
        // resources and preference manager.
        if (!fragment.isAdded())
            return false;

        boolean enabled = (boolean)newValue;

        if (enabled) {
            preference.setTitle(R.string.config_alarm_enabled);

            float minutes = prefs.getFloat(fragment.appName + "_minutesF", 5f);

            // Disabling stores -2, so re-enabling reads -2 here and swaps in the 5-minute default.
            // For example, -2 becomes 5 and the summary then shows "5".
            if (minutes < 0)
                minutes = 5f;

            fragment.minutesPreference.setSummary(String.format(fragment.getString(R.string.app_x_minutes), fragment.decimalFormat.format(minutes)));

            SharedPreferences.Editor editor = fragment.getPreferenceManager().getSharedPreferences().edit();

            editor.putFloat(fragment.appName + "_minutesF", minutes);
            editor.apply();

            AsyncTask.THREAD_POOL_EXECUTOR.execute(new ApplyAlarmRunnable(this));
        }
        else {
            preference.setTitle(R.string.config_alarm_disabled);

            SharedPreferences.Editor editor = fragment.getPreferenceManager().getSharedPreferences().edit();

            editor.putFloat(fragment.appName + "_minutesF", -2f);
            editor.apply();

            fragment.minutesPreference.setSummary(R.string.config_alarm_disabled);
        }

        return true;
    }
}
