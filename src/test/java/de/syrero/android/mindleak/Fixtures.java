package de.syrero.android.mindleak;

import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.ResolveInfo;
import android.database.DatabaseUtils;
import android.os.Looper;

import org.robolectric.shadows.ShadowPausedAsyncTask;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowUsageStatsManager.EventBuilder;

import java.util.Queue;
import java.util.concurrent.ConcurrentLinkedQueue;

import static org.robolectric.Shadows.shadowOf;

/**
 * Test helper: holds the app's AsyncTasks until drain() runs them on the main thread (so a load
 * cannot finish between an activity's create and resume, as on a device), registers launcher
 * apps, adds usage sessions and leak rows.
 */
public final class Fixtures {

    private static final Queue<Runnable> TASKS = new ConcurrentLinkedQueue<>();

    private Fixtures() {
    }

    public static void holdTasks() {
        TASKS.clear();
        ShadowPausedAsyncTask.overrideExecutor(TASKS::add);
    }

    /** Runs held tasks and the main looper until neither has work left. */
    public static void drain() {
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            Runnable task = TASKS.poll();
            if (task == null) {
                return;
            }
            task.run();
        }
    }

    /** Runs the held tasks one after another without the main thread, as the serial executor does. */
    public static void runTasks() {
        for (Runnable task = TASKS.poll(); task != null; task = TASKS.poll()) {
            task.run();
        }
    }

    /** An installed app with one launcher activity. */
    public static void addApp(Context context, String pkg, String label) {
        ApplicationInfo app = new ApplicationInfo();
        app.packageName = pkg;
        app.nonLocalizedLabel = label;
        PackageInfo info = new PackageInfo();
        info.packageName = pkg;
        info.applicationInfo = app;
        shadowOf(context.getPackageManager()).installPackage(info);
        ResolveInfo resolve = new ResolveInfo();
        resolve.activityInfo = new ActivityInfo();
        resolve.activityInfo.packageName = pkg;
        resolve.activityInfo.name = pkg + ".Main";
        resolve.activityInfo.nonLocalizedLabel = label;
        resolve.activityInfo.applicationInfo = app;
        shadowOf(context.getPackageManager()).addResolveInfoForIntent(
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER), resolve);
    }

    /** One foreground session of pkg's activity. */
    public static void use(Context context, String pkg, long start, int minutes) {
        ShadowUsageStatsManager usage = shadowOf((UsageStatsManager) context.getSystemService(Context.USAGE_STATS_SERVICE));
        usage.addEvent(EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main").setTimeStamp(start)
                .setEventType(UsageEvents.Event.ACTIVITY_RESUMED).build());
        usage.addEvent(EventBuilder.buildEvent().setPackage(pkg).setClass(pkg + ".Main").setTimeStamp(start + minutes * 60000L)
                .setEventType(UsageEvents.Event.ACTIVITY_PAUSED).build());
    }

    /** Leak rows of pkg at the given times, each its own start. */
    public static void leaks(Context context, String pkg, long... times) {
        LogStore store = new LogStore(context).open();
        for (long time : times) {
            store.insert(time, pkg, time);
        }
        store.close();
    }

    public static long rows(Context context, String pkg) {
        LogStore store = new LogStore(context).open();
        try {
            return DatabaseUtils.queryNumEntries(store.db, "log", "packageName=?", new String[]{pkg});
        } finally {
            store.close();
        }
    }
}
