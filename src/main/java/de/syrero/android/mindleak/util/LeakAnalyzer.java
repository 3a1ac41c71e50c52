/*
 * Rebuilds per-app foreground sessions from the platform's usage events and turns long ones into
 * leak entries, rates, buckets and report lines. collectSessions pairs activity resume events with
 * pause or stop events into ActivityRecord objects, then turns those into UsageSession objects
 * kept newest first; loadSessions is its one-shot entry point. The leak methods load the last 14
 * days, drop unwanted packages, merge sessions of one package separated by at most a minute, keep
 * those of five minutes or more, and slice them into five-minute chunks that become LogStore
 * entries, per-day rates or calendar buckets. The populate methods write those entries into a
 * LogStore once and mark uninteresting packages in shared preferences.
 */
package de.syrero.android.mindleak.util;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;

import de.syrero.android.mindleak.LogStore;
import de.syrero.android.mindleak.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicLong;

/**
 * Holds only static methods and nested data types; no state is shared between calls apart from the
 * lists and counters that callers pass in, such as the records and sessions given to
 * collectSessions.
 */
public class LeakAnalyzer implements de.syrero.android.mindleak.ExcludedApps {

    /**
     * One foreground stretch of an activity, possibly grown by merging in earlier stretches of the
     * same package. minutes, deadline and leakEntry are not set by this class; the limit checks
     * need minutes set to zero or more first.
     */
    public static class UsageSession {

        public String packageName;

        public String className;

        /**
         * Moves back to the earliest start when older sessions are merged in, and forward by five
         * minutes per chunk in the leak loops.
         */
        public long startTime;

        public long lastTime;

        /**
         * Merging adds durations, so the gaps between merged parts are not counted; for an open
         * session collectSessions refreshes this to now minus startTime.
         */
        public long durationMillis;

        /**
         * -1 while the session is still open; only finish sets it.
         */
        public long endTime = -1;

        /**
         * Allowed minutes; -1 means unset and makes remainingMillis, isPastLimit and isOverLimit
         * throw.
         */
        public double minutes = -1;

        /**
         * While this time lies in the future, the limit checks report not over and remainingMillis
         * counts down to it instead.
         */
        public long deadline = -1;

        /**
         * Sessions folded in by merge; null until the first merge.
         */
        public List<UsageSession> merged = null;

        /**
         * Carried over by clone; nothing in this class sets it.
         */
        public LogStore.LogEntry leakEntry;

        /**
         * False with the four-argument constructor; copied by clone and printed by buildReport.
         */
        public boolean flagged;

        /**
         * The endTime argument only fixes the duration; the endTime field stays -1 until finish is
         * called, so the session still counts as open.
         */
        public UsageSession(final String packageName, final String className, final long startTime, final long endTime) {
            this(packageName, className, startTime, endTime, false);
        }

        public UsageSession(final String packageName, final String className, final long startTime, final long endTime, final boolean flagged) {
            this.packageName = packageName;
            this.className = className;
            this.startTime = startTime;
            this.lastTime = startTime;
            this.flagged = flagged;
            durationMillis = endTime - startTime;
        }

        /**
         * Folds an older session of the same package into this one: durations are summed, the
         * start moves to other's start while endTime stays, and lastTime keeps the later of the
         * two. Callers pass the older session, since sessions are kept newest first.
         */
        public void merge(final UsageSession other) {
            durationMillis += other.durationMillis;
            startTime = other.startTime;

            if (other.lastTime > lastTime)
                lastTime = other.lastTime;

            // Only sizes the new list; merged can still grow past ten entries across repeated
            // merges.
            int toAdd = (other.merged != null ? other.merged.size() : 0);

            if (toAdd > 9)
                toAdd = 9;

            if (merged == null)
                merged = new ArrayList<UsageSession>(toAdd + 1);

            merged.add(other);

            if (other.merged != null) {

                try {
                    // Cuts other's list to its first nine entries, changing other as well, so each
                    // merge carries over at most ten sessions.
                    if (other.merged.size() > 9)
                        other.merged = other.merged.subList(0, 9);

                    merged.addAll(other.merged);

                } catch (OutOfMemoryError e) {
                    // Rethrows with both list sizes when copying runs out of memory.
                    throw new IllegalStateException("this " + merged.size() + " other " + other.merged.size(), e);
                }
            }
        }

        /**
         * Example: minutes 5 with 3 minutes used gives 300000 - 180000 = 120000; the result turns
         * negative once the limit is passed. A deadline in the future takes precedence over the
         * limit.
         */
        public long remainingMillis(final long now) {

            if (minutes < 0)
                throw new IllegalStateException();

            if (deadline > now)
                return deadline - now;

            return Math.round(minutes * 60 * 1000) - durationMillis;
        }

        /**
         * True when the session ended at most one minute before now; an open session with endTime
         * -1 is not recent for any positive now.
         */
        public boolean isRecent(final long now) {
            return now - endTime <= 60 * 1000;
        }

        @NonNull
        @Override
        public Object clone() {
            // Passing 0 as end gives a throwaway duration that the next line overwrites; lastTime
            // is reset to startTime rather than copied.
            final UsageSession clone = new UsageSession(packageName, className, startTime, 0);
            clone.durationMillis = durationMillis;
            clone.endTime = endTime;
            clone.minutes = minutes;
            clone.deadline = deadline;
            clone.leakEntry = leakEntry;
            // A new list holding the same session objects, so the clone can take further merges
            // without changing the source's list.
            clone.merged = (merged == null ? null : new ArrayList<UsageSession>(merged));
            clone.flagged = flagged;
            return clone;
        }

        /**
         * True when other ended at most one minute before this session started, or other is still
         * open. Example: other ends at 10:05:00 and this starts at 10:05:40, a gap of 40 s, so the
         * two continue each other.
         */
        public boolean isContinuation(final UsageSession other) {
            return startTime - other.endTime <= 60 * 1000 || other.endTime == -1;
        }

        /**
         * Warns one minute early: with minutes 5 it turns true once duration exceeds 4 minutes,
         * and a deadline more than one minute away keeps it false.
         */
        public boolean isPastLimit(final long now) {

            if (minutes < 0)
                throw new IllegalStateException();

            if (deadline - 60 * 1000 > now)
                return false;

            final long limitMillis = Math.round((minutes - 1.0d) * 60 * 1000);
            return durationMillis > limitMillis;
        }

        public boolean hasSamePackage(final UsageSession other) {
            return packageName.equals(other.packageName);
        }

        /**
         * Same test against the full limit: minutes 5 means more than 300000 ms; a deadline still
         * in the future keeps it false.
         */
        public boolean isOverLimit(final long now) {

            if (minutes < 0)
                throw new IllegalStateException();

            if (deadline > now)
                return false;

            final long limitMillis = Math.round(minutes * 60 * 1000);
            return durationMillis > limitMillis;
        }

        /**
         * Duration becomes the whole span from startTime, so after merges it includes the gaps
         * between parts.
         */
        public void finish(final long endTime) {
            this.endTime = endTime;
            durationMillis = endTime - startTime;
        }
    }

    /**
     * Tracks one activity appearance from resume to pause or stop; -1 marks a time not seen.
     * startTime is -1 for records created from a pause or stop whose resume was not among the
     * handled events.
     */
    public static class ActivityRecord {

        public String packageName;

        public String className;

        public long startTime;

        public long pausedTime = -1;

        public long stoppedTime = -1;

        public ActivityRecord(final String packageName, final String className, final long startTime) {
            this.packageName = packageName;
            this.className = className;
            this.startTime = startTime;
        }
    }

    /**
     * Returns one package's leak entries over the last 14 days, one per full five-minute chunk of
     * each merged session that lasted at least five minutes. A session of exactly five minutes
     * passes the filter but yields no entry, as the chunk loop needs more than five minutes.
     */
    public static List<LogStore.LogEntry> collectLeakEntries(final Context context, final String packageName) {

        final long now = System.currentTimeMillis();

        // Starting at 0 makes collectSessions handle every event in the queried window.
        AtomicLong lastEventTime = new AtomicLong(0);

        final List<UsageSession> dailySessions = new ArrayList<UsageSession>();
        loadSessions(context, now - 14 * 24 * 3600 * 1000, now, lastEventTime, dailySessions);

        final String homePackageName = SystemUtils.getHomePackage(context);
        final String myPackageName = context.getPackageName();

        int i;
        int j;

        for (i = 0; i < dailySessions.size(); i++) {
            final UsageSession session = dailySessions.get(i);

            // Drops the home package, this app, sessions still open and every other package before
            // merging.
            if (session.packageName.equals(homePackageName) || session.packageName.equals(myPackageName) || session.endTime == -1 || !session.packageName.equals(packageName)) {
                dailySessions.remove(i);
                i--;

                continue;
            }

            // Later indices hold older sessions, so each matching older one is folded in; since
            // merge moves startTime back, the next gap is measured from the merged start, letting
            // a chain of short breaks join into one session.
            for (j = i + 1; j < dailySessions.size(); j++) {
                final UsageSession next = dailySessions.get(j);

                if (session.hasSamePackage(next) && session.isContinuation(next)) {
                    session.merge(next);
                    // Removing at j and stepping j back keeps the following element from being
                    // skipped.
                    dailySessions.remove(j);
                    j--;
                }
            }
        }

        final List<LeakAnalyzer.UsageSession> leakSessions = new ArrayList<UsageSession>();

        for (i = 0; i < dailySessions.size(); i++) {
            final LeakAnalyzer.UsageSession session = dailySessions.get(i);

            // Five minutes is the leak threshold; merged durations count only their parts, not the
            // gaps.
            if (session.durationMillis >= 5 * 60 * 1000)
                leakSessions.add(session);
        }

        final List<LogStore.LogEntry> leakEntries = new ArrayList<LogStore.LogEntry>();

        for (final LeakAnalyzer.UsageSession session : leakSessions) {
            long sessionStart = session.startTime;
            int at = 0;

            // One entry per five minutes while more than five minutes remain, stamped at the end of
            // each chunk; the rest is dropped. Example: 12 min yields entries at start+5 and start+10
            // min. The third constructor argument stays the first chunk's start for every entry.
            while (session.durationMillis > 5 * 60 * 1000) {
                // A session's chunks go to the front in time order, so older sessions come first.
                leakEntries.add(at++, new LogStore.LogEntry(session.startTime + 5 * 60 * 1000, packageName, sessionStart));

                // The session is consumed here; after the loop its fields no longer describe the
                // original session.
                session.durationMillis -= 5 * 60 * 1000;
                session.startTime += 5 * 60 * 1000;
                session.lastTime = session.startTime;
            }
        }

        return leakEntries;
    }

    /**
     * Counts the package's leak entries per calendar window of field mode, starting at
     * LogStore.threeMonthsAgo and ending with the window that contains now. Windows without
     * entries still get a bucket that is never incremented, so the list has no gaps.
     */
    public static List<LogStore.Bucket> getLeakBuckets(final Context context, final String packageName, final int mode) {

        final long now = System.currentTimeMillis();

        final List<LogStore.LogEntry> leaks = collectLeakEntries(context, packageName);

        final List<LogStore.Bucket> buckets = new ArrayList<LogStore.Bucket>();

        final Calendar from = LogStore.threeMonthsAgo();
        // to always lies one mode step after from; the two advance together.
        final Calendar to = (Calendar) from.clone();
        to.add(mode, 1);
        LogStore.Bucket bucket = null;

        // Relies on entries arriving in ascending time, which collectLeakEntries provides; an
        // entry older than the current window would reach the check below and throw.
        for (final LogStore.LogEntry leak : leaks) {

            final long timestamp = leak.getTimestamp();

            // Entries before the first window are ignored.
            if (timestamp < from.getTimeInMillis())
                continue;

            // Emits a bucket for each window passed without an entry; bucket is non-null only when
            // it already belongs to the current window, so that window is not added twice.
            while (timestamp >= to.getTimeInMillis()) {
                if (bucket == null || bucket.start != from.getTimeInMillis())
                    buckets.add(new LogStore.Bucket(from.getTimeInMillis()));

                from.add(mode, 1);
                to.add(mode, 1);
                bucket = null;
            }

            if (!(timestamp >= from.getTimeInMillis() && timestamp < to.getTimeInMillis()))
                throw new IllegalStateException("!(timestamp >= from.getTimeInMillis() && timestamp < to.getTimeInMillis())");

            // The first entry in a window opens its bucket; later entries in the same window only
            // increment it.
            if (bucket == null) {
                bucket = new LogStore.Bucket(from.getTimeInMillis());
                buckets.add(bucket);
            }

            bucket.increment();
        }

        // Leaves bucket pointing at the last bucket in the list, or unchanged when the list is
        // empty.
        for (int t = 0; t < buckets.size(); t++) {
            bucket = buckets.get(t);

            if (t < buckets.size() - 1 || bucket.start + (0) < now)
                bucket.start += 0;
        }

        // The last bucket belongs to the current window, so one step moves the filling below past
        // it.
        if (bucket != null) {
            from.add(mode, 1);
            to.add(mode, 1);
            bucket = null;
        }

        // Adds empty buckets for whole windows between the last entry and now.
        while (now >= to.getTimeInMillis()) {
            buckets.add(new LogStore.Bucket(from.getTimeInMillis()));
            from.add(mode, 1);
            to.add(mode, 1);
            bucket = null;
        }


        // Adds the window holding now unless the last entry's bucket already covers it. Example
        // with daily windows: last entry yesterday, so from is today after the step above and
        // today's bucket is added here empty.
        if (now >= from.getTimeInMillis() && now < to.getTimeInMillis()) {
            if (bucket == null)
                buckets.add(new LogStore.Bucket(from.getTimeInMillis()));
            else {
                final long count = bucket.count;
                bucket = new LogStore.Bucket(now);
                bucket.count = count;
                buckets.add(bucket);
            }
        }

        return buckets;
    }

    /**
     * Collects package names from store links in the raw resource R.raw.black, then the dialer and
     * settings apps, and returns them sorted so callers can use Collections.binarySearch.
     */
    public static List<String> getExcludedPackages(final Context context) {

        final String[] appUrls = SystemUtils.loadRawTextFile(context, R.raw.black).split("\n");

        final List<String> packageNames = new ArrayList<>(appUrls.length + 15);

        for (final String appUrl : appUrls) {

            if (appUrl != null && appUrl.startsWith("https://play.google.com/store/apps/details?id=")) {
                // 46 is the length of the link prefix, leaving the text after id=.
                packageNames.add(appUrl.substring(46));
            }
        }

        final PackageManager packageManager = context.getPackageManager();

        Intent dialIntent = new Intent(Intent.ACTION_DIAL);

        for (final ResolveInfo resolveInfo : packageManager.queryIntentActivities(dialIntent, PackageManager.MATCH_DEFAULT_ONLY)) {

            if (resolveInfo.activityInfo != null) {
                // Uses the task affinity when set, otherwise the package name; the settings apps
                // below follow the same rule.
                if (resolveInfo.activityInfo.taskAffinity != null)
                    packageNames.add(resolveInfo.activityInfo.taskAffinity);
                else
                    packageNames.add(resolveInfo.activityInfo.packageName);
            }
        }

        Intent settingsIntent = new Intent(Settings.ACTION_SETTINGS);

        for (final ResolveInfo resolveInfo : packageManager.queryIntentActivities(settingsIntent, PackageManager.MATCH_DEFAULT_ONLY)) {

            if (resolveInfo.activityInfo != null) {
                if (resolveInfo.activityInfo.taskAffinity != null)
                    packageNames.add(resolveInfo.activityInfo.taskAffinity);
                else
                    packageNames.add(resolveInfo.activityInfo.packageName);
            }
        }

        // Sorting is what lets populateDatabase search this list with binarySearch; duplicates are
        // kept.
        Collections.sort(packageNames);

        return packageNames;
    }

    /**
     * Average five-minute chunks per day for one package over the last 14 days, filtered and
     * merged as in collectLeakEntries.
     */
    public static double getLeakRate(final Context context, final String packageName) {

        final long now = System.currentTimeMillis();

        AtomicLong lastEventTime = new AtomicLong(0);

        final List<UsageSession> dailySessions = new ArrayList<UsageSession>();
        loadSessions(context, now - 14 * 24 * 3600 * 1000, now, lastEventTime, dailySessions);

        final String homePackageName = SystemUtils.getHomePackage(context);
        final String myPackageName = context.getPackageName();

        int i;
        int j;

        for (i = 0; i < dailySessions.size(); i++) {
            final UsageSession session = dailySessions.get(i);

            if (session.packageName.equals(homePackageName) || session.packageName.equals(myPackageName) || session.endTime == -1 || !session.packageName.equals(packageName)) {
                dailySessions.remove(i);
                i--;

                continue;
            }

            for (j = i + 1; j < dailySessions.size(); j++) {
                final UsageSession next = dailySessions.get(j);

                if (session.hasSamePackage(next) && session.isContinuation(next)) {
                    session.merge(next);
                    dailySessions.remove(j);
                    j--;
                }
            }
        }

        final List<LeakAnalyzer.UsageSession> leakSessions = new ArrayList<UsageSession>();

        for (i = 0; i < dailySessions.size(); i++) {
            final LeakAnalyzer.UsageSession session = dailySessions.get(i);

            if (session.durationMillis >= 5 * 60 * 1000)
                leakSessions.add(session);
        }

        long min = -1;
        long count = 0;

        for (final LeakAnalyzer.UsageSession session : leakSessions) {
            long sessionStart = session.startTime;

            while (session.durationMillis > 5 * 60 * 1000) {
                // min becomes the start of the earliest session that yields a chunk, taken before
                // chunking moves startTime.
                if (min == -1 || sessionStart < min)
                    min = sessionStart;

                count++;

                session.durationMillis -= 5 * 60 * 1000;
                session.startTime += 5 * 60 * 1000;
                session.lastTime = session.startTime;
            }
        }

        // No chunks at all gives a rate of 0.
        if (min == -1)
            return 0;

        double diff = now - min;
        double factor = 1.0d;
        final long dayMillis = TimeUnit.DAYS.toMillis(1);

        // Spans under one day divide by 1, so the rate is just the count. Example: 6 chunks with
        // the earliest session 3 days ago give 6 / 3 = 2.0 per day.
        if (diff > dayMillis)
            factor = diff / dayMillis;

        return count / factor;
    }

    /**
     * Per-package form of getLeakRate computed from one event query. packageNames must be sorted
     * ascending, as Collections.binarySearch filters with it; packages without a session of at
     * least five minutes are absent from the result.
     */
    public static HashMap<String, Double> getLeakRates(final Context context, final List<String> packageNames) {

        final long now = System.currentTimeMillis();

        AtomicLong lastEventTime = new AtomicLong(0);

        final List<UsageSession> dailySessions = new ArrayList<UsageSession>();
        loadSessions(context, now - 14 * 24 * 3600 * 1000, now, lastEventTime, dailySessions);

        final String homePackageName = SystemUtils.getHomePackage(context);
        final String myPackageName = context.getPackageName();

        int i;
        int j;

        for (i = 0; i < dailySessions.size(); i++) {
            final UsageSession session = dailySessions.get(i);

            if (session.packageName.equals(homePackageName) || session.packageName.equals(myPackageName) || session.endTime == -1 || Collections.binarySearch(packageNames, session.packageName) < 0) {
                dailySessions.remove(i);
                i--;

                continue;
            }

            for (j = i + 1; j < dailySessions.size(); j++) {
                final UsageSession next = dailySessions.get(j);

                if (session.hasSamePackage(next) && session.isContinuation(next)) {
                    session.merge(next);
                    dailySessions.remove(j);
                    j--;
                }
            }
        }

        // Groups sessions of at least five minutes by package so the chunking below runs per
        // package.
        final HashMap<String, List<UsageSession>> sessionMap = new HashMap<>();

        for (i = 0; i < dailySessions.size(); i++) {
            final LeakAnalyzer.UsageSession session = dailySessions.get(i);

            if (session.durationMillis >= 5 * 60 * 1000) {

                List<UsageSession> list = sessionMap.get(session.packageName);

                if (list == null) {
                    list = new ArrayList<>();
                    sessionMap.put(session.packageName, list);
                }

                list.add(session);
            }
        }

        long min = -1;
        long count = 0;
        final HashMap<String, Double> result = new HashMap<>();

        final long dayMillis = TimeUnit.DAYS.toMillis(1);

        for (final Map.Entry<String, List<UsageSession>> entry : sessionMap.entrySet()) {

            final String packageName = entry.getKey();

            for (final LeakAnalyzer.UsageSession session : entry.getValue()) {
                long sessionStart = session.startTime;

                while (session.durationMillis > 5 * 60 * 1000) {
                    if (min == -1 || sessionStart < min)
                        min = sessionStart;

                    count++;

                    session.durationMillis -= 5 * 60 * 1000;
                    session.startTime += 5 * 60 * 1000;
                    session.lastTime = session.startTime;
                }
            }

            // A package whose sessions are all exactly five minutes yields no chunk and gets 0.0.
            if (min == -1)
                result.put(packageName, 0.0);
            else {
                double diff = now - min;
                double factor = 1.0d;

                if (diff > dayMillis)
                    factor = diff / dayMillis;

                result.put(packageName, count / factor);
            }

            // Reset so the next package's rate does not include this one's chunks.
            min = -1;
            count = 0;
        }

        return result;
    }

    /**
     * Turns usage events into sessions, changing activityRecords and sessions in place, and
     * returns the sessions still open. lastEventTime carries the newest event time already handled,
     * so repeated calls with the same records skip older events; 0 handles all of them.
     */
    public static List<UsageSession> collectSessions(long start, long now, AtomicLong lastEventTime, final List<ActivityRecord> activityRecords, final List<UsageSession> sessions, final UsageStatsManager usageStatsManager, final boolean simple, final String packageName, final long permissionBlock) {
        long since = lastEventTime.get();
        final List<UsageSession> current = new ArrayList<UsageSession>();

        for (int i = 0; i < activityRecords.size(); i++) {
            final ActivityRecord activityRecord = activityRecords.get(i);

            // A record's end is its pause time, or its stop time when no pause was seen.
            long endTime = activityRecord.pausedTime;

            if (endTime == -1)
                endTime = activityRecord.stoppedTime;

            long hour = 60 * 60 * 1000;

            if (endTime != -1) {
                // Records are pruned from the front while they ended more than an hour ago; the
                // first record that ended within the hour stops pruning, and records with no end
                // are stepped over.
                if (endTime < now - hour) {
                    activityRecords.remove(i);
                    i--;
                } else
                    break;
            }
        }

        // Sessions are kept newest first, so pruning runs from the back over the oldest; it stops
        // at the first session that ended within the hour and steps over open ones.
        for (int i = sessions.size() - 1; i >= 0 && sessions.size() > 0; i--) {

            long endTime = sessions.get(i).endTime;

            long hour = 60 * 60 * 1000;

            if (endTime != -1) {
                if (endTime < now - hour) {
                    sessions.remove(i);
                } else
                    break;
            }
        }

        // query window start: the last hour unless a start is given
        long from = now - 60 * 60 * 1000;

        // Given a start, the window reaches back at least 5 s in simple mode or 30 s otherwise.
        // Example: start = now - 10 s, not simple, gives from = now - 30 s.
        if (start != -1) {
            if (simple) {
                if (now - start < 5000)
                    from = now - 5000;
                else
                    from = start;
            } else if (now - start < 30000)
                from = now - 30000;
            else
                from = start;
        }

        // Queries a further 5 s or 30 s before from; events older than since are still skipped
        // below. With loadSessions' 14-day start this becomes start minus 30 s.
        long start2 = simple ? from - 5000 : from - 30000;

        for (final UsageSession session : sessions) {

            // Open sessions get their duration refreshed to now and are returned as current unless
            // the new events bring their end.
            if (session.endTime == -1) {
                session.durationMillis = now - session.startTime;
                current.add(session);
            }
        }

        // A null result skips all event handling and leaves since unchanged.
        final UsageEvents events = usageStatsManager.queryEvents(start2, now);

        long timeStamp;

        if (events != null) {

            final UsageEvents.Event event = new UsageEvents.Event();
            // latest tracks the newest handled event time and becomes the next since.
            long latest = since;
            long firstEvent = -1;

            while (events.getNextEvent(event)) {

                timeStamp = event.getTimeStamp();

                if (firstEvent == -1)
                    firstEvent = timeStamp;

                final int type = event.getEventType();

                // Only resume, pause and stop events that carry a class name and are not older
                // than since are used.
                if ((type == UsageEvents.Event.ACTIVITY_RESUMED || type == UsageEvents.Event.ACTIVITY_PAUSED || type == UsageEvents.Event.ACTIVITY_STOPPED) && event.getClassName() != null && timeStamp >= since) {

                    if (timeStamp > latest)
                        latest = timeStamp;

                    // Pair activity resumed with paused or stop
                    if (type == UsageEvents.Event.ACTIVITY_RESUMED) {
                        // But first, try to find an ongoing activity record
                        boolean found = false;

                        for (int i = activityRecords.size() - 1; i >= 0 && !found; i--) {
                            final ActivityRecord record = activityRecords.get(i);

                            if (!record.packageName.equals(event.getPackageName()) || record.className == null || !record.className.equals(event.getClassName()))
                                continue;

                            // The same class resumed at this exact time means the event was
                            // already handled, as when an event at since is seen again; the search
                            // ends at the newest record of this class that started earlier, since
                            // events arrive in time order.
                            if (record.startTime == timeStamp)
                                found = true;
                            else if (record.startTime != -1 && record.startTime < timeStamp)
                                break;
                        }

                        // Otherwise a new open record starts at this time.
                        if (!found)
                            activityRecords.add(new ActivityRecord(event.getPackageName(), event.getClassName(), timeStamp));

                    } else if (type == UsageEvents.Event.ACTIVITY_PAUSED) {

                        // But first, try to find an ongoing activity record
                        boolean found = false;

                        for (int i = activityRecords.size() - 1; i >= 0 && !found; i--) {
                            final ActivityRecord record = activityRecords.get(i);

                            if (!record.packageName.equals(event.getPackageName()) || record.className == null || !record.className.equals(event.getClassName()))
                                continue;

                            // Same duplicate test as for resumes, applied to pause times.
                            if (record.pausedTime == timeStamp)
                                found = true;
                            else if (record.pausedTime != -1 && record.pausedTime < timeStamp)
                                break;
                        }

                        if (!found) {
                            ActivityRecord record = null;

                            // Gives the pause to the newest record of this class that has no pause
                            // yet.
                            for (int i = activityRecords.size() - 1; i >= 0 && record == null; i--) {
                                final ActivityRecord candidate = activityRecords.get(i);

                                if (!candidate.packageName.equals(event.getPackageName()) || candidate.className == null || !candidate.className.equals(event.getClassName()))
                                    continue;

                                if (candidate.pausedTime == -1) {
                                    record = candidate;
                                }
                            }

                            if (record != null) {
                                if (record.pausedTime != -1) {
                                    Log.w("mindleak", event.getPackageName() + ":" + event.getClassName() + ": already paused " + record.pausedTime + " vs. now " + timeStamp);
                                }

                                record.pausedTime = timeStamp;
                            } else {
                                Log.w("mindleak", event.getPackageName() + ":" + event.getClassName() + ": paused but not existing " + timeStamp);

                                // A pause with no matching record becomes a record with startTime
                                // -1, which later can only close an open session.
                                record = new ActivityRecord(event.getPackageName(), event.getClassName(), -1);
                                record.pausedTime = timeStamp;
                                activityRecords.add(record);
                            }
                        }
                    } else if (type == UsageEvents.Event.ACTIVITY_STOPPED) {        // Stopped NOT paused !!
                        boolean found = false;

                        for (int i = activityRecords.size() - 1; !found && i >= 0; i--) {
                            final ActivityRecord record = activityRecords.get(i);

                            if (!record.packageName.equals(event.getPackageName()) || record.className == null || !record.className.equals(event.getClassName()))
                                continue;

                            if (record.stoppedTime == timeStamp) {
                                found = true;
                            } else if (record.stoppedTime != -1 && record.stoppedTime < timeStamp)
                                break;
                        }

                        if (!found) {
                            ActivityRecord record = null;

                            // Unlike pauses, a stop goes to the oldest record of this class that
                            // has no stop yet.
                            for (int i = 0; i < activityRecords.size() && record == null; i++) {
                                final ActivityRecord candidate = activityRecords.get(i);

                                if (!candidate.packageName.equals(event.getPackageName()) || candidate.className == null || !candidate.className.equals(event.getClassName()))
                                    continue;

                                if (candidate.stoppedTime == -1) {
                                    record = candidate;
                                }
                            }

                            if (record != null) {
                                if (record.stoppedTime != -1) {
                                    Log.w("mindleak", event.getPackageName() + ":" + event.getClassName() + ": already stopped " + record.stoppedTime + " vs. now " + timeStamp);
                                }

                                record.stoppedTime = timeStamp;
                            } else {
                                // As with pauses, an unmatched stop yields a record with startTime
                                // -1.
                                record = new ActivityRecord(event.getPackageName(), event.getClassName(), -1);
                                record.stoppedTime = timeStamp;
                                activityRecords.add(record);
                            }
                        }
                    }
                }
            }

            for (int i = 0; i < activityRecords.size(); i++) {
                ActivityRecord record = activityRecords.get(i);
                long endTime;

                // A record with no end is dropped when a later record of the same package exists,
                // since the app must have moved on to that activity.
                if (record.pausedTime == -1 && record.stoppedTime == -1) {
                    boolean found = false;

                    for (int j = i + 1; j < activityRecords.size() && !found; j++) {
                        ActivityRecord record2 = activityRecords.get(j);

                        if (record2.packageName.equals(record.packageName)) {
                            found = true;

                            Log.w("mindleak", record.packageName + ":" + record.className + ": " + record.startTime + " never ended, but must have " + record2.className + " " + record2.startTime);
                        }
                    }

                    if (found) {
                        activityRecords.remove(i);
                        i--;
                        continue;
                    }
                }

                endTime = record.pausedTime;

                if (endTime == -1)
                    endTime = record.stoppedTime;

                // An end without a known start closes the matching open session of the same
                // package and class among current and removes it from current.
                if (record.startTime == -1) {
                    boolean found = false;
                    UsageSession session = null;

                    for (int j = 0; j < current.size() && !found; j++) {
                        session = current.get(j);

                        if (session.packageName.equals(record.packageName) && session.className != null && session.className.equals(record.className) && session.endTime == -1)
                            found = true;
                    }

                    if (found) {
                        session.finish(endTime);
                        current.remove(session);
                    }
                } else {
                    // Built with now as end, so an open session's duration runs up to now; finish
                    // then sets the real end when one is known.
                    UsageSession session = new UsageSession(record.packageName, record.className, record.startTime, now);

                    if (endTime != -1)
                        session.finish(endTime);

                    // Inserting at index 0 keeps sessions newest first, as records are handled in
                    // time order.
                    sessions.add(0, session);

                    if (endTime == -1)
                        current.add(session);
                }
            }

            // since advances only when events were returned; lastEventTime then carries it to the
            // next call.
            since = latest;
        }

        lastEventTime.set(since);

        return current;
    }

    /**
     * Starts from no activity records and uses the non-simple window. Closed and open sessions are
     * added to sessions newest first; the open ones are also returned.
     */
    public static List<UsageSession> loadSessions(final Context context, long start, long now, AtomicLong lastEventTime, final List<UsageSession> sessions) {

        List<ActivityRecord> activityRecords = new ArrayList<>();
        UsageStatsManager usageStatsManager = (UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE);

        return collectSessions(start, now, lastEventTime, activityRecords, sessions, usageStatsManager, false, null, -1);
    }

    /**
     * Builds one text line per session of the last 24 hours, this app excluded, after merging
     * continuations; unlike the leak methods, open sessions and short sessions are kept.
     */
    public static StringBuilder buildReport(final Context context) {
        final SharedPreferences pre = SystemUtils.getPreferences(context);

        final StringBuilder sb = new StringBuilder();
        final long now = System.currentTimeMillis();

        AtomicLong lastEventTime = new AtomicLong(0);

        final List<UsageSession> dailySessions = new ArrayList<UsageSession>();
        loadSessions(context, now - 24 * 3600 * 1000, now, lastEventTime, dailySessions);

        final String myPackageName = context.getPackageName();

        int i;
        int j;

        for (i = 0; i < dailySessions.size(); i++) {
            final UsageSession session = dailySessions.get(i);

            if (session.packageName.equals(myPackageName)) {
                dailySessions.remove(i);
                i--;

                continue;
            }

            for (j = i + 1; j < dailySessions.size(); j++) {
                final UsageSession next = dailySessions.get(j);

                if (session.hasSamePackage(next) && session.isContinuation(next)) {
                    session.merge(next);
                    dailySessions.remove(j);
                    j--;
                }
            }
        }

        final DateFormat format = new SimpleDateFormat("dd_HH:mm:ss");

        // Prints at most the 26 newest sessions, indices 25 down to 0, so lines run from oldest to
        // newest; an empty list skips the loop because i starts at -1.
        for (i = (25 > dailySessions.size() - 1 ? dailySessions.size() - 1 : 25); i >= 0; i--) {
            final UsageSession session = dailySessions.get(i);
            sb.append(session.packageName);
            sb.append('_');
            sb.append(session.className);
            sb.append('=');
            sb.append(format.format(new Date(session.startTime)));
            sb.append(',');
            sb.append(format.format(new Date(session.endTime)));
            sb.append(',');
            sb.append(session.durationMillis / 1000);
            sb.append(",");
            sb.append(session.flagged);

            double minutes;

            // The limit comes from the package's _minutesF preference, default 5, when main_switch
            // is on and the package has that key or an app label; otherwise -2 is shown.
            if (pre.getBoolean("main_switch", true) && (pre.contains(session.packageName + "_minutesF") || SystemUtils.getAppLabel(context, session.packageName) != null))
                minutes = pre.getFloat(session.packageName + "_minutesF", 5.0f);
            else
                minutes = -2;

            // -1 when no snooze is stored.
            long deadline = pre.getLong(session.packageName + "_snoozedUntil", -1);

            sb.append(",min ");
            sb.append(minutes);
            sb.append(",snooze ");
            sb.append(deadline);

            // Each merged part follows on the same line after a semicolon.
            if (session.merged != null) {
                for (final UsageSession other : session.merged) {
                    sb.append("; ");
                    sb.append(format.format(new Date(other.startTime)));
                    sb.append(',');
                    sb.append(format.format(new Date(other.endTime)));
                    sb.append(',');
                    sb.append(other.durationMillis / 1000);
                    sb.append(",");
                    sb.append(other.flagged);
                }
            }

            sb.append("\n");
        }

        return sb;
    }

    /**
     * Fills an empty LogStore with leak entries from the last 14 days across all packages and
     * marks others as ignored in preferences. A package's entries are stored only if it already
     * has a _minutesF preference or leaks at least 0.25 times per day and is not in
     * getExcludedPackages; otherwise its _minutesF is set to -2.
     */
    public static void populateDatabase(final Context context) {
        final Set<String> interestingPackages = new HashSet<>();

        LogStore logStore = new LogStore(context);

        try {
            logStore.open();

            // Runs only once: a store with any entry is left as it is.
            if (!logStore.isEmpty()) {
                return;
            }

            Log.w("mindleak", "populating DB with old leaks");

            final long now = System.currentTimeMillis();

            AtomicLong lastEventTime = new AtomicLong(0);

            final List<UsageSession> dailySessions = new ArrayList<UsageSession>();
            loadSessions(context, now - 14 * 24 * 3600 * 1000, now, lastEventTime, dailySessions);

            final String homePackageName = SystemUtils.getHomePackage(context);
            final String myPackageName = context.getPackageName();

            int i;
            int j;

            for (i = 0; i < dailySessions.size(); i++) {
                final UsageSession session = dailySessions.get(i);

                // Unlike the single-package methods, every package stays here apart from the home
                // package, this app and open sessions.
                if (session.packageName.equals(homePackageName) || session.packageName.equals(myPackageName) || session.endTime == -1) {
                    dailySessions.remove(i);
                    i--;

                    continue;
                }

                for (j = i + 1; j < dailySessions.size(); j++) {
                    final UsageSession next = dailySessions.get(j);

                    if (session.hasSamePackage(next) && session.isContinuation(next)) {
                        session.merge(next);
                        dailySessions.remove(j);
                        j--;
                    }
                }
            }

            final HashMap<String, List<UsageSession>> sessionMap = new HashMap<>();

            for (i = 0; i < dailySessions.size(); i++) {
                final UsageSession session = dailySessions.get(i);

                if (session.durationMillis >= 5 * 60 * 1000) {

                    List<UsageSession> list = sessionMap.get(session.packageName);

                    if (list == null) {
                        list = new ArrayList<>();
                        sessionMap.put(session.packageName, list);
                    }

                    list.add(session);
                }
            }

            final List<LogStore.LogEntry> leakEntries = new ArrayList<LogStore.LogEntry>();

            final SharedPreferences pre = SystemUtils.getPreferences(context);
            final SharedPreferences.Editor edi = pre.edit();
            final List<String> excludedPackages = getExcludedPackages(context);

            long min = -1;
            long count = 0;
            double leakRate;
            double diff;
            double factor;

            final long dayMillis = TimeUnit.DAYS.toMillis(1);

            for (final Map.Entry<String, List<UsageSession>> entry : sessionMap.entrySet()) {

                final String packageName = entry.getKey();

                final List<LogStore.LogEntry> packageEntries = new ArrayList<LogStore.LogEntry>();

                for (final UsageSession session : entry.getValue()) {
                    long sessionStart = session.startTime;

                    while (session.durationMillis > 5 * 60 * 1000) {
                        packageEntries.add(new LogStore.LogEntry(session.startTime + 5 * 60 * 1000, packageName, sessionStart));

                        // Any package with a chunk counts as interesting, even if its entries are
                        // rejected below.
                        interestingPackages.add(packageName);

                        session.durationMillis -= 5 * 60 * 1000;
                        session.startTime += 5 * 60 * 1000;
                        session.lastTime = session.startTime;

                        if (min == -1 || sessionStart < min)
                            min = sessionStart;

                        count++;
                    }
                }

                // min stays -1 when all of the package's sessions are exactly five minutes; then
                // neither entries nor a preference are written for it.
                if (min >= 0) {

                    diff = now - min;

                    factor = 1.0d;

                    if (diff > dayMillis)
                        factor = diff / dayMillis;

                    leakRate = count / factor;

                    // Example: 4 chunks with the earliest session 14 days ago give about 0.29 per
                    // day and pass; 3 give about 0.21 and the package gets -2.
                    if (pre.contains(packageName + "_minutesF") || (leakRate >= 0.25 && Collections.binarySearch(excludedPackages, packageName) < 0)) {
                        leakEntries.addAll(packageEntries);
                    } else {
                        edi.putFloat(packageName + "_minutesF", -2);
                    }
                }

                min = -1;
                count = 0;
            }

            logStore.insertAll(leakEntries);
            logStore.close();
            // Nulling the reference keeps the finally block from closing the store a second time.
            logStore = null;

            final List<String> launchers = SystemUtils.getLauncherPackages(context);

            // Launchers without leak chunks, plus the excluded packages, get -2 unless they
            // already have a limit.
            launchers.removeAll(interestingPackages);
            launchers.addAll(excludedPackages);

            for (final String launcher : launchers) {
                if (!pre.contains(launcher + "_minutesF"))
                    edi.putFloat(launcher + "_minutesF", -2);
            }

            // Preference changes are applied only after the inserts succeed; an exception before
            // this line discards them.
            edi.apply();

        } catch (Exception e) {
            // Failures are logged and swallowed; the finally block still closes the store.
            Log.w("mindleak", "db issue", e);
        } finally {
            if (logStore != null)
                logStore.close();
        }
    }

    /**
     * Writes one package's leak entries from the last 14 days into the LogStore, but only when the
     * store holds none for it. Entries come from the same pipeline as collectLeakEntries, with no
     * rate or preference checks, and are appended newest session first rather than placed oldest
     * first.
     */
    public static void populateDatabaseForPackage(final Context context, final String packageName) {
        final Set<String> interestingPackages = new HashSet<>();

        LogStore logStore = new LogStore(context);

        try {
            logStore.open();

            if (!logStore.isPackageEmpty(packageName)) {
                return;
            }

            final long now = System.currentTimeMillis();

            AtomicLong lastEventTime = new AtomicLong(0);

            final List<UsageSession> dailySessions = new ArrayList<UsageSession>();
            loadSessions(context, now - 14 * 24 * 3600 * 1000, now, lastEventTime, dailySessions);

            final String homePackageName = SystemUtils.getHomePackage(context);
            final String myPackageName = context.getPackageName();

            int i;
            int j;

            for (i = 0; i < dailySessions.size(); i++) {
                final UsageSession session = dailySessions.get(i);

                if (session.packageName.equals(homePackageName) || session.packageName.equals(myPackageName) || session.endTime == -1 || !session.packageName.equals(packageName)) {
                    dailySessions.remove(i);
                    i--;

                    continue;
                }

                for (j = i + 1; j < dailySessions.size(); j++) {
                    final UsageSession next = dailySessions.get(j);

                    if (session.hasSamePackage(next) && session.isContinuation(next)) {
                        session.merge(next);
                        dailySessions.remove(j);
                        j--;
                    }
                }
            }

            final List<LeakAnalyzer.UsageSession> leakSessions = new ArrayList<UsageSession>();

            for (i = 0; i < dailySessions.size(); i++) {
                final LeakAnalyzer.UsageSession session = dailySessions.get(i);

                if (session.durationMillis >= 5 * 60 * 1000)
                    leakSessions.add(session);
            }

            final List<LogStore.LogEntry> leakEntries = new ArrayList<LogStore.LogEntry>();

            long min = -1;

            for (final LeakAnalyzer.UsageSession session : leakSessions) {
                long sessionStart = session.startTime;

                while (session.durationMillis > 5 * 60 * 1000) {
                    // Within one session chunks stay in time order; each entry keeps the session's
                    // original start as its third argument.
                    leakEntries.add(new LogStore.LogEntry(session.startTime + 5 * 60 * 1000, packageName, sessionStart));

                    interestingPackages.add(packageName);

                    session.durationMillis -= 5 * 60 * 1000;
                    session.startTime += 5 * 60 * 1000;
                    session.lastTime = session.startTime;

                    if (min == -1 || sessionStart < min)
                        min = sessionStart;
                }
            }

            logStore.insertAll(leakEntries);
            logStore.close();
            logStore = null;

        } catch (Exception e) {
            Log.w("mindleak", "db issue", e);
        } finally {
            if (logStore != null)
                logStore.close();
        }
    }
}
