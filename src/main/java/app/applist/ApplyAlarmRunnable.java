/*
 * Runs the database population for the fragment's current package off the main thread, taking the
 * context and package name from the listener.
 */
package app.applist;

import de.syrero.android.mindleak.util.LeakAnalyzer;

public class ApplyAlarmRunnable implements Runnable {
    public final AlarmToggleListener listener;

    public ApplyAlarmRunnable(AlarmToggleListener listener) {
        this.listener = listener;
    }

    @Override
    public void run() {
        LeakAnalyzer.populateDatabaseForPackage(listener.context, listener.fragment.appName);
    }
}
