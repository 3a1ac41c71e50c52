/*
 * Runs a background thread that, while the screen is on, repeatedly collects app usage sessions
 * through LeakAnalyzer, applies per-package minute limits and snooze deadlines from preferences,
 * and moves an overlay through the ALRIGHT, PREPARE, ALARM and COOLDOWN states. checkService is
 * the entry point from outside: it either starts this service or schedules MindJob. onStart
 * registers screen and configuration receivers and starts a CheckThread. When nothing needs
 * watching, the thread ends, schedules MindJob and stops its own start id. The static thread and
 * sync fields are shared by the receivers, onStart, onDestroy and the thread's finally block, and
 * startIds makes stopSelfResult run in start order.
 */
package de.syrero.android.mindleak;

import android.app.Notification;
import android.app.PendingIntent;
import android.app.Service;
import android.app.usage.UsageStatsManager;
import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.IBinder;
import android.provider.Settings;
import android.util.Log;

import androidx.core.app.NotificationCompat;

import de.syrero.android.mindleak.util.IntFlag;
import de.syrero.android.mindleak.util.LeakAnalyzer;
import de.syrero.android.mindleak.util.LeakAnalyzer.UsageSession;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.util.Tracker;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Service holding at most one CheckThread in the static thread field. On Android O and later it
 * runs in the foreground from onCreate.
 */
public class MindService extends Service implements ExcludedApps {

    /**
     * Polls usage while the screen is on and drives the overlay through ALRIGHT, PREPARE, ALARM
     * and COOLDOWN; state changes are guarded by stateLock.
     */
    public class CheckThread extends Thread {

        /**
         * Start id handed to stopSelfResultSafely when the thread finishes, so the service stops
         * for the start that launched it.
         */
        public int             startId      = -1;
        /**
         * The start intent's action, passed on as the reason for tracking when the thread stops
         * its start id.
         */
        public String reason;
        /**
         * Set by interrupt() and on InterruptedException, so isInterrupted stays true even after
         * wait() has cleared the thread's own interrupt status.
         */
        public boolean         interrupted  = false;
        /**
         * Overlay currently driven by the loop. It is set when PREPARE starts and cleared when the
         * overlay starts hiding, so the next PREPARE gets a fresh instance.
         */
        public OverlayWindow   engine;
        /**
         * Keeps the overlay reference after engine is cleared for a fade-out, so onDestroy can
         * still hide it. It is only cleared by the immediate-hide path in finally.
         */
        public OverlayWindow   lastEngine;
        /**
         * One of the STATE_ constants. It is written under stateLock but read without the lock by
         * the loop condition and the wait-time choice.
         */
        public int            state        = 0;
        public Object         stateLock       = new Object();
        /**
         * Package key and session behind the current PREPARE or ALARM. Its key and the entry's
         * lastTime go into each evaluate call, or null and -1 when cleared.
         */
        public ShowState     showState    = new ShowState ();
        /**
         * Monitor for the timed wait between polls. wakeUp notifies it to end a wait early.
         */
        public Object         waitLock     = new Object();
        /**
         * While false, the loop still continues in COOLDOWN or ALARM, so a shown overlay is not
         * left behind.
         */
        public AtomicBoolean running = new AtomicBoolean (true);

        public CheckThread(int startId, String reason) {
            super("CheckThread");
            this.startId = startId;
            this.reason = reason;
        }

        /**
         * Reads engine once into a local, so a concurrent clear by the loop cannot turn the null
         * check into a NullPointerException.
         */
        public void onConfigurationChanged() {

            final OverlayWindow oc = engine;
            if (oc != null) {
                oc.keepOnScreen();
            }
        }

        /**
         * Returns lastEngine rather than engine, so onDestroy can reach an overlay that is still
         * fading out after engine was cleared.
         */
        public OverlayWindow getEngine() {

            return lastEngine;
        }

        public void setRunning (boolean running) {

            this.running.set (running);
        }

        /**
         * Ends the loop's current wait so it evaluates at once. The loop in run is the only waiter
         * on waitLock.
         */
        public void wakeUp() {

            synchronized (waitLock) {
                waitLock.notify();
            }
        }

        /**
         * Also records the interrupt in the field, so isInterrupted stays true after
         * InterruptedException has reset the thread's status.
         */
        @Override
        public void interrupt() {

            super.interrupt();
            interrupted = true;
        }

        @Override
        public boolean isInterrupted() {

            return interrupted || super.isInterrupted();
        }

        @Override
        public void run() {

            // The home screen and this app are passed to evaluate, which drops their sessions from
            // monitoring.
            String home = SystemUtils.getHomePackage (MindService.this);
            String app  = getPackageName();
            SharedPreferences prefs       = SystemUtils.getPreferences (MindService.this);
            // Opened lazily on the first ALARM pass and closed in finally.
            LogStore          store       = null;

            // Shared with collectSessions across passes, starting at zero.
            AtomicLong pause = new AtomicLong (0);
            UsageStatsManager usm = (UsageStatsManager) getSystemService (Context.USAGE_STATS_SERVICE);

            try {

                // -1 makes the first pass evaluate from the start of time. Because current - (-1)
                // is far above 5000, bySessions is false, so the permission checks in evaluate
                // run.
                long last = -1;
                // Both lists live across passes; evaluate prunes and merges sessions in place.
                ArrayList<LeakAnalyzer.ActivityRecord> records = new ArrayList<LeakAnalyzer.ActivityRecord>();
                ArrayList<LeakAnalyzer.UsageSession> sessions = new ArrayList<LeakAnalyzer.UsageSession>();
                SharedPreferences.Editor editor = prefs.edit();

                // Ends once the thread is interrupted. Otherwise a cleared running flag stops the
                // loop only outside ALARM and COOLDOWN.
                while ((running.get () || state == STATE_COOLDOWN || state == STATE_ALARM) && !isInterrupted ()) {


                    long current = System.currentTimeMillis ();
                    // evaluate sets none when no limited session is still running, and rem when a
                    // limited app was recently left.
                    AtomicBoolean none = new AtomicBoolean(false);
                    AtomicBoolean rem = new AtomicBoolean(false);

                    // bySessions is true when the last pass began under 5 s ago. For example, 200
                    // ms ALARM polls skip the permission checks, while 10 s COOLDOWN polls repeat
                    // them.
                    List<UsageSession> evaluated = evaluate(MindService.this, last, current, pause, records, sessions, prefs, home, app, none, rem, usm, current-last < 5000, showState == null ? null : showState.key, showState == null || showState.entry == null ? -1 : showState.entry.lastTime);

                    // A fresh holder each pass. isPrepareShow and then isShow fill it with the
                    // session that triggered them, the later call overwriting the earlier.
                    ShowState ss = new ShowState();
                    synchronized (stateLock) {

                        // ALRIGHT or COOLDOWN goes to PREPARE when a session is past its limit,
                        // and anything goes to ALARM when a session is over its limit. Both steps run
                        // on the same pass, so one evaluation can go from ALRIGHT straight to ALARM.
                        boolean prepare = isPrepareShow(current, evaluated, ss);

                        if (prepare) {

                            if (state == STATE_ALRIGHT || state == STATE_COOLDOWN) {

                                state = STATE_PREPARE;
                                showState = ss;

                                // The overlay is created only on entering PREPARE. If getInstance
                                // returns null, the else branch puts the state back to ALRIGHT.
                                if (engine == null) {
                                    lastEngine = engine = OverlayWindow.getInstance(MindService.this);
                                }

                                final OverlayWindow oc = engine;
                                if (oc != null) {
                                    oc.loadContent();
                                } else {
                                    state = STATE_ALRIGHT;
                                    showState.update(null, null);
                                }
                            }
                        }

                        boolean show = isShow(current, evaluated, ss);

                        if (show) {

                            // The overlay is shown only on the transition into ALARM. Later ALARM
                            // passes only keep the log row current.
                            if (state != STATE_ALARM) {

                                state = STATE_ALARM;
                                showState = ss;

                                //crash reason if engine is null
                                final OverlayWindow oc = engine;
                                if (oc == null) {
                                    throw new NullPointerException("oc == null");
                                }
                                oc.show(ss.getKey());

                                // Keeps the prior value in lastShowPrevious before lastShow is
                                // overwritten with the debug line for this alarm.
                                editor.putString("lastShowPrevious", prefs.getString("lastShow", ""));
                                editor.putString("lastShow", getDebugLog(ss, current).toString());
                                editor.apply();
                            }

                            // If opening fails, the store is closed and dropped, so the next ALARM
                            // pass tries again.
                            if (store == null) {

                                store = new LogStore (MindService.this);
                                try {
                                    store.open();
                                } catch (Exception ex) {
                                    Log.w ("mindleak", "db issue", ex);
                                    store.close ();
                                    store = null;
                                }
                            }

                            if (store != null) {

                                try {

                                    // Uses showState, which on later ALARM passes still holds the
                                    // session from the pass that raised the alarm.
                                    UsageSession e = showState.getEntry();
                                    // The latest row for the package is cached on the session, so
                                    // the store is queried once per session.
                                    if (e.leakEntry == null) {

                                        e.leakEntry = store.getLatest(showState.getKey());
                                    }

                                    LogStore.LogEntry log = e.leakEntry;
                                    // Inserts a new row when none exists, when the row belongs to
                                    // another session start, or when the row is a full limit
                                    // period old. For example, with minutes 5, a row 300000 ms old
                                    // gets a new one, giving one row per limit period of a long
                                    // alarm.
                                    if (log == null || log.start != e.startTime  || current - log.timestamp >= e.minutes * 60000) {

                                        e.leakEntry = store.insert(current, showState.getKey(), e.startTime);
                                    }

                                } catch (Exception ex) {
                                    // Any store error drops the store, so the next pass reopens
                                    // it.
                                    Log.w ("mindleak", "db issue", ex);
                                    store.close ();
                                    store = null;
                                }
                            }
                        } else {

                            // Past the limit but not over it: the PREPARE state and overlay set up
                            // above stay as they are.
                            if (prepare) {
                                // nothing
                            } else {
                                // rem means a timed app was left less than a minute ago. Hiding then
                                // goes to COOLDOWN, which polls every 10 s, instead of ALRIGHT.
                                if (rem.get()) {
                                    // The log line uses this pass's session if one triggered, else
                                    // the shown one. The " 1 " tag marks the hide that leads to
                                    // COOLDOWN.
                                    if (state == STATE_ALARM) {

                                        editor.putString("lastHidePrevious", prefs.getString("lastHide", ""));
                                        // A new formatter each time, because SimpleDateFormat is
                                        // not thread-safe and is not shared.
                                        DateFormat format = new SimpleDateFormat("dd_HH:mm:ss");
                                        if (ss.entry != null) {
                                            editor.putString("lastHide", showState.key + " 1 " + format.format(new Date(current)) + ", " + format.format(new Date(ss.entry.startTime)) + ", " + ss.entry.minutes + ", " + ss.entry.deadline);
                                        } else if (showState.entry != null) {
                                            editor.putString("lastHide", showState.key + " 1 " + format.format(new Date(current)) + ", " + format.format(new Date(showState.entry.startTime)) + ", " + showState.entry.minutes + ", " + showState.entry.deadline);
                                        } else {
                                            editor.putString("lastHide", showState.key + " 1 null");
                                        }
                                        editor.apply();

                                        state = STATE_COOLDOWN;
                                        final OverlayWindow oc = engine;
                                        // In ALARM, engine was set by the show path. The overlay
                                        // fades out and hide is scheduled; lastEngine still holds
                                        // it.
                                        oc.fadeOut();
                                        oc.scheduleHide();
                                        engine = null;
                                        showState.update(null, null);
                                    } else if (state == STATE_PREPARE) {

                                        // A PREPARE overlay was never shown, so it is removed at
                                        // once instead of faded.
                                        state = STATE_COOLDOWN;
                                        if (engine != null) {
                                            engine.removeNow();
                                            engine.scheduleHide();
                                            engine = null;
                                        }
                                        showState.update(null, null);
                                    }
                                } else {

                                    if (state == STATE_ALARM) {

                                        // Same record as above, but the " 2 " tag marks a hide
                                        // with no recent timed app, which returns to ALRIGHT.
                                        editor.putString("lastHidePrevious", prefs.getString("lastHide", ""));
                                        DateFormat format = new SimpleDateFormat("dd_HH:mm:ss");
                                        if (ss.entry != null) {
                                            editor.putString("lastHide", showState.key + " 2 " + format.format(new Date(current)) + ", " + format.format(new Date(ss.entry.startTime)) + ", " + ss.entry.minutes + ", " + ss.entry.deadline);
                                        } else if (showState.entry != null) {
                                            editor.putString("lastHide", showState.key + " 2 " + format.format(new Date(current)) + ", " + format.format(new Date(showState.entry.startTime)) + ", " + showState.entry.minutes + ", " + showState.entry.deadline);
                                        } else {
                                            editor.putString("lastHide", showState.key + " 2 null");
                                        }
                                        editor.apply();

                                        state = STATE_ALRIGHT;
                                        final OverlayWindow oc = engine;
                                        oc.fadeOut();
                                        oc.scheduleHide();
                                        engine = null;
                                        showState.update(null, null);
                                    } else if (state == STATE_COOLDOWN || state == STATE_PREPARE) {

                                        // COOLDOWN or PREPARE with no recent timed app clears back
                                        // to ALRIGHT, removing any prepared overlay at once.
                                        state = STATE_ALRIGHT;
                                        if (engine != null) {
                                            engine.removeNow();
                                            engine.scheduleHide();
                                            engine = null;
                                        }
                                        showState.update(null, null);
                                    }
                                }
                            }
                        }
                    }

                    // Nothing limited is running and nothing was recently left. This is also
                    // forced when evaluate finds missing permissions, and it ends the thread.
                    if (none.get () && !rem.get ()) {

                        break;
                    }

                    last = current;
                    // Time spent evaluating is subtracted from the wait, so polls are spaced from
                    // the start of each pass.
                    long elapsed = System.currentTimeMillis () - current;

                    long remainingInMs;
                    if (state == STATE_ALARM) {
                        remainingInMs = 200; // 0.2s for recheck activity
                    } else if (state == STATE_COOLDOWN) {
                        remainingInMs = 10000; // 10s for cooldown
                    } else {
                        // getTriggerInMs gives Long.MAX_VALUE for an empty list. In ALRIGHT,
                        // 300000 ms or more to the next trigger ends the thread and leaves later
                        // checks to MindJob. Otherwise the wait is capped at 60 s, so 90 s becomes
                        // 60 s.
                        remainingInMs = getTriggerInMs (current, evaluated);
                        if (remainingInMs < 0) {
                            remainingInMs = 0;
                        } else if (remainingInMs >= 300000 && state == STATE_ALRIGHT) {
                            break;
                        } else if (60000 <= remainingInMs) {
                            remainingInMs = 60000;
                        }
                    }

                    // Waits only when time is left. wakeUp, for example from the screen-off
                    // receiver, ends the wait early.
                    if (remainingInMs - elapsed > 0) {
                        synchronized (waitLock) {
                            waitLock.wait(remainingInMs - elapsed);
                        }
                    }
                }
            } catch (InterruptedException ex) {
                // The interrupt is recorded and the loop is left through finally.
                interrupted = true;
            } catch (Throwable ex) {
                // Any other error is rethrown, wrapped in IllegalStateException, after the finally
                // block has run.
                throw new IllegalStateException("why?", ex);
            } finally {

                try {
                    if (store != null) {

                        store.close();
                    }
                    if (engine != null) {

                        // Leaving during ALARM while still running, for example on interrupt,
                        // fades the overlay out. Other exits hide it at once and drop lastEngine
                        // too.
                        if (state == STATE_ALARM && running.get ()) {
                            engine.fadeOut();
                            engine.scheduleHide ();
                        } else {
                            engine.hide ();
                            lastEngine = null;
                        }
                        engine = null;
                    }
                } catch (Exception ex) {
                    Log.w ("mindleak", "error cleaning up", ex);
                }
                try {

                    // A job is scheduled on every exit, so checking can resume after the thread is
                    // gone.
                    MindJob.schedule (MindService.this);
                } catch (Exception ex) {
                    Log.w ("mindleak", "error cleaning up 2", ex);
                }

                // Under sync, so checkService and the receivers see thread as null only once this
                // start id has been handled.
                synchronized (sync) {

                    stopSelfResultSafely(startId, reason);
                    thread = null;
                }
            }
        }
    }

    /**
     * Overlay states kept in CheckThread.state. The loop's wait time and its exit rules depend on
     * them.
     */
    public static final int    STATE_ALRIGHT  = 0;
    public static final int    STATE_PREPARE  = 1;
    public static final int    STATE_ALARM    = 2;
    public static final int    STATE_COOLDOWN = 3;
    /**
     * Static, so the single-thread check spans service instances. It is cleared by the thread's
     * finally block under sync.
     */
    private static       CheckThread thread;
    private static final Object      sync = new Object ();
    /**
     * Start ids in arrival order. IntFlag marks ids whose stop was requested before earlier ones
     * were stopped.
     */
    private List<IntFlag> startIds = new ArrayList<IntFlag> (1);
    /**
     * Set only when startForeground succeeded, so onDestroy calls stopForeground only then.
     */
    private boolean startedForeground = false;


    /**
     * Returns true when a thread is alive or a service start was just requested, and false when
     * MindJob was scheduled instead. With screen off and no thread, nothing starts and only the
     * job is scheduled.
     */
    public static boolean checkService (Context context, String reason, boolean askCamera) {

        boolean result = false;
        boolean startJob = false;

        synchronized (sync) {

            result = thread != null && thread.isAlive ();
            // Starts the service only while the screen is on, unless a camera check finds nothing
            // to monitor. Otherwise MindJob is scheduled whenever no thread is alive.
            if (!result && SystemUtils.isScreenOn (context) && (!askCamera || !noServiceNecessary(context))) {

                Intent service = new Intent(context, MindService.class);
                service.setAction(reason);
                SystemUtils.startServiceSafely(context, service);
                return true;
            }
            // The job is scheduled only when no thread is alive and the service was not started.
            startJob = !result;
        }

        if (startJob) {
            MindJob.schedule (context);
        }

        return result;
    }

    /**
     * Low-priority notification on the "background" channel. Tapping it opens MindLeak in a new
     * task with PARAM_ONGOING_NOTIFICATION set.
     */
    public static Notification createForegroundNotification (Context context, String reason) {

        Intent intent = new Intent ("", null, context, MindLeak.class);
        intent.addFlags (Intent.FLAG_ACTIVITY_NEW_TASK);
        intent.putExtra (MindLeak.PARAM_ONGOING_NOTIFICATION, true);
        PendingIntent contentIntent = PendingIntent.getActivity (context, 0, intent, PendingIntent.FLAG_UPDATE_CURRENT | SystemUtils.getPendingIntentFlags (false));
        NotificationCompat.Builder builder = new NotificationCompat.Builder (context, "background")
                .setPriority (NotificationCompat.PRIORITY_LOW)
                .setCategory (NotificationCompat.CATEGORY_SERVICE)
                .setSmallIcon (R.drawable.ic_notification)
                .setContentTitle (context.getString (R.string.notification_background))
                .setGroup ("background")
                .setContentIntent(contentIntent);

        return builder.build ();
    }

    /**
     * Returns the running sessions that have a limit. It sets none when there are none, and rem
     * when a limited session is recent. It also prunes and annotates the shared sessions list,
     * removes expired snoozes, and may reset the privacy consent.
     */
    public static List<UsageSession> evaluate (Context context, long start, long end, AtomicLong pause, List<LeakAnalyzer.ActivityRecord> records, List<UsageSession> sessions, SharedPreferences prefs, String home, String app, AtomicBoolean none, AtomicBoolean rem, UsageStatsManager usm, boolean bySessions, String key, long entryTime) {

        List<UsageSession> result = LeakAnalyzer.collectSessions (start, end, pause, records, sessions, usm, bySessions, key, entryTime);

        // Drops sessions of the home screen and of this app unless collectSessions returned them,
        // and drops the older sessions of a kept one's package, from the result too, merging those
        // that ended at most one minute before it started. A session is kept only if it was
        // returned or ended at most one minute before end.
        boolean somethingTimerLeft = false;
        for (int i = 0;i < sessions.size ();i++) {

            UsageSession session = sessions.get(i);
            // i is stepped back after each removal, so the element moved into slot i is not
            // skipped.
            if (!result.contains(session) && (session.packageName.equals(home) || session.packageName.equals(app))) {
                sessions.remove(i);
                i--;
            } else {

                for (int j = i + 1; j < sessions.size(); j++) {

                    UsageSession session2 = sessions.get(j);
                    if (session.hasSamePackage(session2)) {
                        // Each later duplicate leaves both lists whether merged or not, so every
                        // package keeps a single session.
                        result.remove(sessions.remove(j));
                        j--;
                        if (session2.endTime <= session.startTime && session2.isRecent (session.startTime)) {
                            session.merge (session2);
                        }
                    }
                }

                if ((result.contains (session)) || session.isRecent (end)) {

                    // Per-package limit stored as a float under "<package>_minutesF".
                    String minutesKey = session.packageName+"_minutesF";

                    // -2 when disabled or the app is unknown
                    double minutes = -2;

                    // A package counts when it has a stored limit or a resolvable label. Without a
                    // stored value the limit defaults to 5 minutes.
                    if (prefs.getBoolean("main_switch", true) && (prefs.contains (minutesKey) || SystemUtils.getAppLabel(context, session.packageName) != null)) {

                        minutes = prefs.getFloat(minutesKey, 5.0f);
                    }

                    long deadline = -1;

                    if (minutes >= 0) {
                        // A snooze already past, with deadline at or before end, is removed from
                        // preferences and treated as none. A pending one stays on the session as
                        // its deadline.
                        deadline = prefs.getLong(session.packageName + "_snoozedUntil", -1);
                        if (deadline > 0 && deadline <= end) {

                            SharedPreferences.Editor editor = prefs.edit();
                            editor.remove(session.packageName + "_snoozedUntil");
                            editor.apply();

                            deadline = -1;
                        }
                    }

                    session.minutes = minutes;
                    session.deadline = deadline;

                    if (minutes >= 0) {
                        // Only sessions with a limit, including 0 minutes, can set rem.
                        somethingTimerLeft = somethingTimerLeft || session.isRecent(end);
                    }
                } else {
                    sessions.remove (i);
                    i--;
                }
            }
        }

        rem.set (somethingTimerLeft);

        // Keeps only sessions still running (endTime -1), with a limit, and not of home or this
        // app. continue skips the i-- for kept ones, and every removal steps i back.
        for (int i = 0;i < result.size ();i++) {

            UsageSession session = result.get (i);

            if (session.endTime == -1 && (!session.packageName.equals(home) && !(session.packageName.equals(app)))) {
                if (session.minutes < 0) {
                    result.remove(i);
                } else {
                    continue;
                }
            } else {
                result.remove (i);
            }

            i--;
        }

        none.set (result.size () == 0);

        // Runs only on full checks. && binds tighter than ||, so camera permission matters only
        // when mode is 0. Any missing consent or permission empties the result and clears rem,
        // which ends the thread.
        if (!bySessions && (!prefs.getBoolean ("privacyPolicy", false) || !Settings.canDrawOverlays (context) || !SystemUtils.hasUsageAccess (context)
                || !prefs.getBoolean ("privacyPolicyCamera", false) || prefs.getInt ("mode", OverlayWindow.defaultMode ()) == 0 && !SystemUtils.hasCameraPermission (context))) {

            result.clear ();
            none.set (true);
            rem.set (false);

            // Only when the camera consent was given is the main consent reset and the setup
            // reminder shown.
            if (prefs.getBoolean ("privacyPolicyCamera", false)) {

                SharedPreferences.Editor editor = prefs.edit ();
                editor.putBoolean ("privacyPolicy", false);
                editor.apply ();

                SetupReminderJob.showReminderNotification (context);
            }
        }

        return result;
    }

    /**
     * One debug line: key, time, then start, end, minutes, deadline, seconds and flag of the
     * session, followed by the same fields for each merged session. state.entry must be non-null.
     */
    public static StringBuilder getDebugLog (ShowState state, long current) {

        StringBuilder b = new StringBuilder ();
        final DateFormat format = new SimpleDateFormat("dd_HH:mm:ss");

        b.append (state.key);
        b.append (" ");
        b.append (format.format (new Date(current)));
        b.append (", ");
        b.append (format.format (new Date(state.entry.startTime)));
        b.append (",");
        b.append (format.format (new Date(state.entry.endTime)));
        b.append (",");
        b.append (state.entry.minutes);
        b.append (",");
        b.append (state.entry.deadline);
        b.append (",");
        // Integer division gives whole seconds, so 1999 ms is logged as 1.
        b.append (state.entry.durationMillis / 1000);
        b.append (",");
        b.append (state.entry.flagged);

        if (state.entry.merged != null) {

            for (UsageSession entry : state.entry.merged) {

                b.append ("; ");
                b.append (format.format (new Date(entry.startTime)));
                b.append (',');
                b.append (format.format (new Date(entry.endTime)));
                b.append (',');
                b.append (entry.durationMillis / 1000);
                b.append (",");
                b.append (entry.flagged);
            }
        }

        return b;
    }

    /**
     * Smallest remainingMillis over all sessions, or Long.MAX_VALUE when the list is empty.
     */
    public static long getTriggerInMs (long current, List<UsageSession> sessions) {

        long remainingInMs = Long.MAX_VALUE;
        for (UsageSession session : sessions) {

            long tmp = session.remainingMillis (current);
            if (tmp < remainingInMs) {
                remainingInMs = tmp;
            }
        }

        return remainingInMs;
    }

    /**
     * Picks the first session in list order that is past its limit and records it in ss. ss is
     * untouched when none matches.
     */
    public static boolean isPrepareShow (long current, List<UsageSession> sessions, ShowState ss) {

        for (UsageSession session : sessions) {

            if (session.isPastLimit(current)) {

                ss.update(session.packageName, session);

                return true;
            }
        }

        return false;
    }

    /**
     * Same as isPrepareShow but tests isOverLimit, and overwrites whatever isPrepareShow stored in
     * ss.
     */
    public static boolean isShow (long current, List<UsageSession> sessions, ShowState ss) {

        for (UsageSession session : sessions) {

            if (session.isOverLimit(current)) {

                ss.update(session.packageName, session);

                return true;
            }
        }

        return false;
    }

    /**
     * One full evaluation from -1 with fresh lists and bySessions false, so the permission checks
     * apply. True when no limited session runs and none was recently left. Its side effects on
     * preferences still happen.
     */
    public static boolean noServiceNecessary (Context context) {

        long current = System.currentTimeMillis ();
        AtomicBoolean rem = new AtomicBoolean(false);
        AtomicBoolean n = new AtomicBoolean(false);
        evaluate(context, -1, current, new AtomicLong (0), new ArrayList<LeakAnalyzer.ActivityRecord>(), new ArrayList<UsageSession>(), SystemUtils.getPreferences(context), SystemUtils.getHomePackage(context), context.getPackageName(), n, rem, (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE), false, null, -1);
        return n.get () && !rem.get ();
    }

    BroadcastReceiver screenReceiver        = null;
    BroadcastReceiver orientationReceiver = null;

    /**
     * Returns true only when it registered the receivers now. When they were already registered,
     * it returns false and onStart stops that start id instead of starting another thread.
     */
    private boolean registerBroadcastReceivers () {

        if (screenReceiver == null) {

            screenReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    if (intent == null || intent.getAction () == null) {
                        return;
                    }

                    switch (intent.getAction ()) {

                        case Intent.ACTION_SCREEN_ON: {

                            synchronized (sync) {

                                // If no thread is alive, pending start ids are stopped first.
                                // Whenever a stop succeeds the scan restarts at index 0, because
                                // the list has shrunk. A new start is then requested without the
                                // camera check.
                                if (thread != null && thread.isAlive ()) {
                                    thread.setRunning (true);
                                } else {
                                    for (int i = 0; i < startIds.size (); i++) {

                                        IntFlag value = startIds.get(i);
                                        if (stopSelfResultSafely(value.getValue(), "screen on")) {
                                            i = -1;
                                        }
                                    }
                                    checkService(MindService.this, "MindService.onReceive", false);
                                }
                            }
                            break;
                        }
                        case Intent.ACTION_SCREEN_OFF: {

                            synchronized (sync) {

                                if (thread != null && thread.isAlive ()) {
                                    // Keeps the thread running and ends its wait, so the next pass
                                    // runs at once after screen-off.
                                    thread.setRunning (true);
                                    thread.wakeUp ();
                                }
                            }
                            break;
                        }
                    }
                }
            };

            IntentFilter screenFilter = new IntentFilter ();
            screenFilter.addAction (Intent.ACTION_SCREEN_ON);
            screenFilter.addAction (Intent.ACTION_SCREEN_OFF);
            registerReceiver (screenReceiver, screenFilter);

            orientationReceiver = new BroadcastReceiver() {

                @Override
                public void onReceive(Context context, Intent intent) {

                    // Under sync, so a finishing thread cannot clear the static field between the
                    // check and the call.
                    synchronized (sync) {

                        if (thread != null && thread.isAlive ()) {
                            thread.onConfigurationChanged();
                        }
                    }
                }
            };

            IntentFilter orientationFilter = new IntentFilter ();
            orientationFilter.addAction (Intent.ACTION_CONFIGURATION_CHANGED);
            registerReceiver (orientationReceiver, orientationFilter);

            return true;
        }

        return false;
    }

    /**
     * Package key and session behind a prepared or shown overlay. update(null, null) clears both.
     */
    public static class ShowState {
        public String key;
        public UsageSession    entry;

        public String getKey () {
            return key;
        }
        public UsageSession getEntry () {
            return entry;
        }

        public void update (String key, UsageSession entry) {
            this.key = key;
            this.entry = entry;
        }
    }

    /**
     * Binding is not supported; the service is used only through start intents.
     */
    @Override
    public IBinder onBind (Intent intent) {

        return null;
    }

    @Override
    public void onCreate () {

        super.onCreate ();

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O) {
            // On API 26 and later a started service must go foreground. A failure is ignored and
            // startedForeground stays false.
            synchronized (MindService.class) {

                SystemUtils.createBackgroundChannel (this);

                try {
                    startForeground (1339, createForegroundNotification (this, "service onCreate"));
                    startedForeground = true;
                } catch (Exception ex) {
                }
            }
        }
    }

    @Override
    public void onDestroy () {

        synchronized (sync) {

            // The local shadows the static field. It holds the interrupted thread so its overlay
            // can be hidden after the receivers are removed.
            CheckThread thread = null;
            if (this.thread != null && this.thread.isAlive ()) {
                this.thread.interrupt ();
                thread = this.thread;
            }
            if (screenReceiver != null) {
                // unregisterReceiver throws IllegalArgumentException for a receiver that is not
                // registered, and this is ignored.
                try {
                    unregisterReceiver(screenReceiver);
                } catch (IllegalArgumentException ex) {
                    // no worries
                }
            }
            screenReceiver = null;
            if (orientationReceiver != null) {
                try {
                    unregisterReceiver(orientationReceiver);
                } catch (IllegalArgumentException ex) {
                    // no worries
                }
            }
            orientationReceiver = null;
            if (thread != null) {
                // getEngine returns lastEngine, so an overlay still fading out is hidden as well.
                OverlayWindow oc = thread.getEngine();
                if (oc != null) {
                    oc.hide();
                }
            }
        }

        if (startedForeground) {
            stopForeground (true);
        }

        super.onDestroy ();
    }

    @Override
    public void onRebind (Intent intent) {

        onBind (intent);
    }

    @Override
    public void onStart (Intent intent, int startId) {

        // A sticky restart delivers a null intent, logged as "none" and stopped at once below.
        String reason = intent == null ? "none" : intent.getAction ();
        Tracker.getInstance (this).track ("MindService", "onStart "+reason+" "+startId);

        synchronized (sync) {

            // Recorded before any stop, so stopSelfResultSafely can find the id and keep stops in
            // order.
            startIds.add (new IntFlag (startId));

            if (intent == null) {

                stopSelfResultSafely(startId, reason);

                return;
            }

            if (registerBroadcastReceivers ()) {
                // With the screen off the id stays pending until the screen-on receiver stops it.
                if (SystemUtils.isScreenOn (this)) {
                    startThread(startId, reason);
                }
            } else {
                stopSelfResultSafely(startId, reason);
            }
        }
    }

    @Override
    public int onStartCommand (Intent intent, int flags, int startId) {
        // We want this service to continue running until it is explicitly
        // stopped, so return sticky.

        onStart (intent, startId);

        // After being killed the service is restarted with a null intent, which onStart stops
        // again.
        return START_STICKY;
    }

    @Override
    public boolean onUnbind (Intent intent) {

        return true;
    }

    /**
     * Callers must hold sync. A second live thread is refused with IllegalStateException.
     */
    public void startThread(int startId, String reason) {

        if (thread != null && thread.isAlive ()) {
            throw new IllegalStateException("thread is already running");
        }

        thread = new CheckThread (startId, reason);
        thread.start ();
    }

    /**
     * Calls stopSelfResult only for the oldest pending id, then also stops any following ids
     * already marked done. For ids [3, 4], stopping 4 just marks it. Stopping 3 then removes it,
     * calls stopSelfResult(3), which returns false because 4 was the latest start, and then stops
     * 4, which ends the service.
     */
    public boolean stopSelfResultSafely(final int startId, String reason) {

        synchronized (sync) {

            final int index = startIds.indexOf(new IntFlag(startId));
            boolean r;
            if (index == 0) {
                startIds.remove(index);
                try {
                    r = stopSelfResult(startId);
                } catch (NullPointerException ex) {
                    Log.w("mindleak", "stopSelfResult null");
                    r = false;
                }
                while (startIds.size () > 0) {
                    IntFlag startId2 = startIds.get (0);
                    if (startId2.isDone()) {
                        startIds.remove(0);
                        try {
                            stopSelfResult(startId2.getValue());
                        } catch (NullPointerException ex) {
                            Log.w("mindleak", "stopSelfResult null");
                        }
                    } else {
                        break;
                    }
                }
            } else {
                startIds.get (index).markDone();
                r = false;
            }

            // Tracks 0 when the stop ran now and 1 when it was deferred.
            Tracker.getInstance (this).track ("MindService", "stopSelf"+(index == 0 ? 0 : 1)+" "+reason+" "+startId+" "+r);

            return r;
        }
    }
}
