/*
 * Robolectric tests of MindJob running under WorkManager. MindJob.schedule enqueues three unique
 * works. awaitRun advances the main looper's clock until retry_linear has finished one attempt.
 * The tests then check what that run left behind: old log rows deleted and the stored version
 * bumped, a MindService restart when an app is watched, and a retry with the screen off. The job
 * and the tests share state only through the preferences and the LogStore database.
 */
package de.syrero.android.mindleak;

import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.view.Display;

import androidx.test.core.app.ApplicationProvider;
import androidx.work.WorkInfo;
import androidx.work.WorkManager;

import de.syrero.android.mindleak.util.SystemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDisplay;

import java.time.Duration;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

// WorkManager's own clock reads follow Robolectric's clock, so its scheduler sees the initial delays pass
@Config(instrumentedPackages = "androidx.work")
@RunWith(RobolectricTestRunner.class)
public class MindJobTest {

    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Android runs the app in a process named as its package; WorkManager schedules only there
        ApplicationProvider.getApplicationContext().getApplicationInfo().processName = "de.syrero.android.mindleak";
        ctx = AppHost.start();
        prefs = SystemUtils.getPreferences(ctx);
        // installed over version 39 (a first start, counted from 19, cancels all work once)
        prefs.edit().putInt("lastVersion", 39).commit();
    }

    /** Job 19: the three unique jobs are enqueued; run by WorkManager they clean old rows and migrate. */
    @Test
    public void scheduledJobsCleanOldRowsAndMigrate() throws Exception {
        // One second past the three-month cutoff, so the cleanup must remove this row and keep the
        // recent one.
        long old = LogStore.threeMonthsAgo().getTimeInMillis() - 1000;
        long recent = System.currentTimeMillis() - 1000;
        LogStore store = new LogStore(ctx).open();
        store.insert(old, "com.example.old", old);
        store.insert(recent, "com.example.recent", recent);
        // Closed before scheduling, so the job opens the database on its own.
        store.close();

        MindJob.schedule(ctx);
        WorkManager wm = WorkManager.getInstance(ctx);
        // Each unique name must hold exactly one work, still waiting for its initial delay.
        for (String name : new String[]{"retry_linear", "retry_exponential", "periodic_15"}) {
            List<WorkInfo> infos = wm.getWorkInfosForUniqueWork(name).get(5, TimeUnit.SECONDS);
            assertEquals(name, 1, infos.size());
            assertEquals(WorkInfo.State.ENQUEUED, infos.get(0).getState());
        }

        // Only retry_linear is driven to completion; the checks below rely on that single run.
        assertEquals(WorkInfo.State.SUCCEEDED, awaitRun(wm, "retry_linear").getState());

        store = new LogStore(ctx).open();
        assertNull(store.getLatest("com.example.old"));
        assertNotNull(store.getLatest("com.example.recent"));
        store.close();
        assertNotNull(prefs.getString("dbLastClean", null));
        // The run migrated the stored version from 39 to 40.
        assertEquals(40, prefs.getInt("lastVersion", 0));
    }

    @Test
    public void jobRestartsTheServiceWhileSomethingIsWatched() throws Exception {
        // An APP session started one minute ago with a five-minute limit gives the job something
        // that is being watched.
        MindServiceTest.allowMonitoring(ctx, prefs);
        MindServiceTest.addEvent((UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE),
                MindServiceTest.APP, UsageEvents.Event.ACTIVITY_RESUMED, System.currentTimeMillis() - 60000);
        MindJob.schedule(ctx);
        assertEquals(WorkInfo.State.SUCCEEDED, awaitRun(WorkManager.getInstance(ctx), "retry_linear").getState());
        // The service start is delivered through the main looper, so it must be idled before the
        // start can be read.
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(MindService.class.getName(), started.getComponent().getClassName());
        // Any of the three work names is accepted as the start action, because the test does not
        // pin which work restarted the service.
        assertTrue(started.getAction(), Arrays.asList("retry_linear", "retry_exponential", "periodic_15").contains(started.getAction()));
        // the restart ends the run: no cleanup
        assertNull(prefs.getString("dbLastClean", null));
    }

    @Test
    public void retryJobsRetryWhileTheScreenIsOff() throws Exception {
        shadowOf(ShadowDisplay.getDefaultDisplay()).setState(Display.STATE_OFF);
        MindJob.schedule(ctx);
        WorkInfo info = awaitRun(WorkManager.getInstance(ctx), "retry_linear");
        // A retry puts the work back to ENQUEUED after exactly one attempt instead of SUCCEEDED.
        assertEquals(WorkInfo.State.ENQUEUED, info.getState());
        assertEquals(1, info.getRunAttemptCount());
        // the cleanup still ran
        assertNotNull(prefs.getString("dbLastClean", null));
    }

    /** Lets Robolectric's clock pass the initial delays (at most 100 s) until WorkManager has run the work. */
    private static WorkInfo awaitRun(WorkManager wm, String name) throws Exception {
        // Up to 1000 polls; the first 400 each advance the simulated clock by 1 s (400 s in all,
        // enough for delays of at most 100 s).
        for (int i = 0; i < 1000; i++) {
            WorkInfo info = wm.getWorkInfosForUniqueWork(name).get().get(0);
            // The work counts as run once an attempt was made and it is no longer RUNNING, so both
            // success and a retry return here.
            if (info.getRunAttemptCount() > 0 && info.getState() != WorkInfo.State.RUNNING) {
                return info;
            }
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(i < 400 ? 1 : 0));
            // Real sleep lets WorkManager's background threads finish, since they do not follow
            // the looper clock.
            Thread.sleep(10);
        }
        throw new AssertionError(name + " did not run");
    }
}
