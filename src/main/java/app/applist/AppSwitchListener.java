/*
 * Persists an app's enable switch: the new state is saved as a float minutes value under the
 * package name plus "_minutesF" and copied into the row's AppItem. Turning the switch on stores
 * 5.0, off stores -2.
 */
package app.applist;

import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.widget.CompoundButton;

import de.syrero.android.mindleak.util.LeakAnalyzer;

public class AppSwitchListener implements CompoundButton.OnCheckedChangeListener {

    public final AppsAdapter adapter;
    public final AppsAdapter.AppItem app;

    public AppSwitchListener(AppsAdapter adapter, AppsAdapter.AppItem app) {
        this.adapter = adapter;
        this.app = app;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        SharedPreferences.Editor editor = adapter.prefs.edit();
        // a negative value marks the app as disabled
        float minutes = isChecked ? 5.0f : -2;
        editor.putFloat(app.packageName + "_minutesF", minutes);
        editor.apply();
        app.minutes = minutes;
        // Only enabling starts work: LeakAnalyzer.populateDatabaseForPackage runs on the AsyncTask
        // thread pool, off the UI thread that delivers this callback.
        if (minutes >= 0) {
            AsyncTask.THREAD_POOL_EXECUTOR.execute(new Runnable() {
                @Override
                public void run() {
                    LeakAnalyzer.populateDatabaseForPackage(adapter.context, app.packageName);
                }
            });
        }
    }
}
