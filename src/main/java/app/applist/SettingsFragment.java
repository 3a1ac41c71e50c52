/*
 * Builds in code a two-item settings screen for one app, whose package name arrives as the "app"
 * intent extra. One item is a switch that turns the app's alarm on or off; the other is a minutes
 * value edited in a custom dialog. Both use keys built from that package name, and the float under
 * the "_minutesF" key also serves as the on/off state, where a positive value means on.
 * AlarmToggleListener handles the switch, an inline listener refreshes the minutes summary, and
 * opening the minutes item is routed to MinutesPreferenceDialog. onCreatePreferences must run
 * first, because it sets appName and minutesPreference, which those listeners read.
 */
package app.applist;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.style.ForegroundColorSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
import android.view.ContextThemeWrapper;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.fragment.app.Fragment;
import androidx.preference.Preference;
import androidx.preference.PreferenceFragmentCompat;
import androidx.preference.PreferenceScreen;
import androidx.preference.SwitchPreference;

import de.syrero.android.core.widget.DialogCreator;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.android.mindleak.ExcludedApps;
import de.syrero.android.mindleak.MindLeak;
import de.syrero.android.mindleak.R;
import de.syrero.android.mindleak.config.FloatDialogPreference;
import de.syrero.android.mindleak.util.SystemUtils;

import java.text.DecimalFormat;

public class SettingsFragment extends PreferenceFragmentCompat
        implements ExcludedApps, PreferenceFragmentCompat.OnPreferenceStartScreenCallback,
        PreferenceFragmentCompat.OnPreferenceDisplayDialogCallback, DialogCreator {
    public String rootKey = null;
    public Activity activity;
    public FloatDialogPreference minutesPreference;
    public String appName;
    /**
     * Shows at most one decimal and drops a trailing zero, so 5.0 shows as "5" and 7.5 as "7.5".
     */
    public DecimalFormat decimalFormat = new DecimalFormat("#.#");

    @Override
    public Dialog createDialog(int id) {
        return null;
    }

    @Override
    public Fragment getCallbackFragment() {
        // Returning this fragment routes the start-screen and display-dialog callbacks to the
        // overrides below.
        return this;
    }

    @Override
    public void onCreateOptionsMenu(Menu menu, MenuInflater inflater) {
        super.onCreateOptionsMenu(menu, inflater);
    }

    @Override
    public void onCreatePreferences(Bundle savedInstanceState, String rootKey) {
        this.rootKey = rootKey;
        setHasOptionsMenu(true);

        activity = getActivity();
        // Every key and the title below depend on this package name.
        appName = activity.getIntent().getStringExtra("app");

        // Must be set before getSharedPreferences is called below, so that all reads and writes go
        // to the store named by that class's simple name.
        getPreferenceManager().setSharedPreferencesName(MindLeak.class.getSimpleName());

        // Action bar styling happens only under this host type, and the cast assumes such a host
        // is an AppCompatActivity.
        if (activity instanceof SimpleFragmentActivity) {
            ActionBar actionBar = ((AppCompatActivity)activity).getSupportActionBar();

            actionBar.setHomeAsUpIndicator(R.drawable.ic_arrow_back_black_24dp);

            actionBar.setBackgroundDrawable(activity.getDrawable(R.drawable.actionbar_background));

            String title = SystemUtils.getAppLabel(activity, appName);

            if (title == null)
                title = appName;

            SpannableStringBuilder t = new SpannableStringBuilder(title);

            ForegroundColorSpan span = new ForegroundColorSpan(activity.getColor(R.color.onPrimary));
            StyleSpan boldSpan = new StyleSpan(Typeface.BOLD);

            t.setSpan(span, 0, t.length(), Spanned.SPAN_INCLUSIVE_INCLUSIVE);

            actionBar.setTitle(t);
        }

        TypedValue tv = new TypedValue();
        Context theContext = getActivity();

        // Items built in code need the theme's preferenceTheme to get matching styling. If the
        // attribute is missing, resourceId stays 0 and setup fails at once.
        theContext.getTheme().resolveAttribute(androidx.legacy.preference.R.attr.preferenceTheme, tv, true);
        int theme = tv.resourceId;
        if (theme <= 0) {
            throw new IllegalStateException("Must specify preferenceTheme in theme");
        }

        ContextThemeWrapper contextThemeWrapper = new ContextThemeWrapper(theContext, theme);

        PreferenceScreen preferenceScreen = getPreferenceManager().createPreferenceScreen(contextThemeWrapper);

        SwitchPreference alarmTogglePreference = new SwitchPreference(contextThemeWrapper);

        // The key is the package name plus "enabled" with no separator. setDependency below uses
        // the same string, so the two must stay equal.
        alarmTogglePreference.setKey(appName + "enabled");
        alarmTogglePreference.setTitle(R.string.config_alarm_disabled);
        alarmTogglePreference.setIcon(R.drawable.ic_layers_white_24dp);
        // The checked state is set again below from the stored minutes, so this default counts
        // only before that step.
        alarmTogglePreference.setDefaultValue(true);

        preferenceScreen.addPreference(alarmTogglePreference);

        minutesPreference = new FloatDialogPreference(contextThemeWrapper);

        minutesPreference.setKey(appName + "_minutesF");
        minutesPreference.setTitle(R.string.app_triggerAfter);
        minutesPreference.setIcon(SystemUtils.getTintedDrawable(getContext(), R.drawable.ic_timelapse_white_24dp));
        minutesPreference.setDialogIcon(R.drawable.ic_timelapse_white_24dp);

        preferenceScreen.addPreference(minutesPreference);

        setPreferenceScreen(preferenceScreen);

        SharedPreferences prefs = getPreferenceManager().getSharedPreferences();

        // The listener gets the same store this screen persists to, so the minutes it reads are
        // the ones shown here.
        alarmTogglePreference.setOnPreferenceChangeListener(new AlarmToggleListener(this, prefs, theContext));
        // The minutes item is disabled whenever the switch is unchecked.
        minutesPreference.setDependency(appName + "enabled");
        minutesPreference.setOnPreferenceChangeListener(new Preference.OnPreferenceChangeListener() {
            @Override
            public boolean onPreferenceChange(Preference preference, Object newValue) {
                if (!isAdded())
                    return false;

                float minutes = (float)newValue;

                minutesPreference.setSummary(String.format(getString(R.string.app_x_minutes), decimalFormat.format(minutes)));

                return true;
            }
        });

        // A missing key yields 5, which counts as on. The -2 marker or 0 counts as off. For
        // example, with no stored value the switch is checked and the summary shows "5".
        float minutes = prefs.getFloat(appName + "_minutesF", 5.f);

        if (minutes > 0f) {
            alarmTogglePreference.setTitle(R.string.config_alarm_enabled);
            alarmTogglePreference.setChecked(true);
            minutesPreference.setSummary(String.format(getString(R.string.app_x_minutes), decimalFormat.format(minutes)));
        }
        else {
            alarmTogglePreference.setTitle(R.string.config_alarm_disabled);
            alarmTogglePreference.setChecked(false);
            minutesPreference.setSummary(R.string.config_alarm_disabled);
        }

        // Reports OK with an intent whose action is the package name.
        getActivity().setResult(Activity.RESULT_OK, new Intent(appName));
    }

    @Override
    public boolean onPreferenceStartScreen(PreferenceFragmentCompat caller, PreferenceScreen pref) {
        String key = pref.getKey();

        return false;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();

        return super.onOptionsItemSelected(item);
    }

    @Override
    public boolean onPreferenceDisplayDialog(PreferenceFragmentCompat caller, Preference pref) {
        String key = pref.getKey();

        // Only the minutes item gets the custom dialog. Returning false for other keys leaves them
        // to the default handling.
        if (key.equals(appName + "_minutesF")) {
            MinutesPreferenceDialog dialogFragment = new MinutesPreferenceDialog();
            Bundle args = new Bundle(1);
            args.putString("key", pref.getKey());
            dialogFragment.setArguments(args);
            // The target fragment link lets the dialog reach this fragment.
            dialogFragment.setTargetFragment(this, 0);
            dialogFragment.show(getFragmentManager(),
                    "android.support.v7.preference.PreferenceFragment.DIALOG");

            return true;
        }

        return false;
    }
}
