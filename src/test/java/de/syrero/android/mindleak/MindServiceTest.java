/*
 * Robolectric tests of MindService, which reads usage events and shows an overlay over an app used
 * past its per-app limit. One end-to-end test starts the service and waits for the overlay window
 * to come and go. Most of the others call the static evaluate on a fake event stream and check the
 * resulting sessions, snoozes, the prepare and show thresholds and the time to the next trigger.
 * The pass helper keeps the records, the sessions, the pause counter and the last pass time in
 * fields, so that successive calls behave like the watcher's loop. tearDown destroys any built
 * service and joins the CheckThread so that no watcher outlives its test.
 */
package de.syrero.android.mindleak;

import android.app.AppOpsManager;
import android.app.Application;
import android.app.usage.UsageEvents;
import android.app.usage.UsageStatsManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Looper;
import android.os.Process;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;

import de.syrero.android.mindleak.util.LeakAnalyzer;
import de.syrero.android.mindleak.util.LeakAnalyzer.UsageSession;
import de.syrero.android.mindleak.util.SystemUtils;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDisplay;
import org.robolectric.shadows.ShadowService;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.ShadowUsageStatsManager;
import org.robolectric.shadows.ShadowWindowManagerImpl;
import org.robolectric.shadow.api.Shadow;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;
import java.util.concurrent.Callable;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicLong;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MindServiceTest {

    /**
     * APP is the package given a limit by allowMonitoring; MIN is one minute in milliseconds.
     */
    static final String APP = "com.example.leaky";
    static final long MIN = 60000;

    private Context ctx;
    private SharedPreferences prefs;
    private UsageStatsManager usm;
    /**
     * Set only by tests that build the service; it stays null otherwise, which tearDown checks.
     */
    private ServiceController<MindService> service;

    @Before
    public void setUp() {
        ctx = AppHost.start();
        prefs = SystemUtils.getPreferences(ctx);
        usm = (UsageStatsManager) ctx.getSystemService(Context.USAGE_STATS_SERVICE);
    }

    @After
    public void tearDown() throws InterruptedException {
        if (service != null) {
            service.destroy();
        }
        // the watcher thread is kept in a static field: let it end before the next test
        for (Thread t : Thread.getAllStackTraces().keySet()) {
            // Waits up to 15 s per thread; a thread still running after that is left behind.
            if ("CheckThread".equals(t.getName())) {
                t.join(15000);
            }
        }
    }

    /** Everything setup asks for is in place; mode 3 (bundled GIF); APP has a 5 minute limit. */
    static void allowMonitoring(Context ctx, SharedPreferences prefs) {
        // commit writes before returning, so the values are in place before any service thread
        // reads them; the key APP + "_minutesF" holds APP's limit in minutes.
        prefs.edit().putBoolean("privacyPolicy", true).putBoolean("privacyPolicyCamera", true).putInt("mode", 3)
                .putFloat(APP + "_minutesF", 5f).commit();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf((AppOpsManager) ctx.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    static void addEvent(UsageStatsManager usm, String pkg, int type, long time) {
        // Each event gets the class pkg + ".Main" and the given type and timestamp.
        shadowOf(usm).addEvent(ShadowUsageStatsManager.EventBuilder.buildEvent().setPackage(pkg)
                .setClass(pkg + ".Main").setTimeStamp(time).setEventType(type).build());
    }

    private static List<View> views(WindowManager wm) {
        // The shadow window manager lists the views currently added, that is, the overlay windows.
        return ((ShadowWindowManagerImpl) Shadow.extract(wm)).getViews();
    }

    private static void await(Callable<Boolean> condition) throws Exception {
        // Up to 500 rounds of 100 ms simulated time plus 20 ms real sleep; the final assert makes
        // a timeout fail.
        for (int i = 0; i < 500 && !condition.call(); i++) {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            Thread.sleep(20);
        }
        assertTrue(condition.call());
    }

    /** Job 18: an app used past its limit gets the overlay; the leak is stored; leaving fades it. */
    @Test
    public void overLimitShowsOverlayStoresLeakAndFadesOnLeave() throws Exception {
        allowMonitoring(ctx, prefs);
        // Resumed 6 minutes ago against a 5-minute limit, so APP is already over it.
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_RESUMED, System.currentTimeMillis() - 6 * MIN);

        // checkService posts the service start; idling delivers it, and the service is then built
        // from that exact intent.
        assertTrue(MindService.checkService(ctx, "test", false));
        shadowOf(Looper.getMainLooper()).idle();
        Intent started = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(MindService.class.getName(), started.getComponent().getClassName());
        // Flags 0 and start id 1.
        service = Robolectric.buildService(MindService.class, started).create().startCommand(0, 1);

        WindowManager wm = (WindowManager) ctx.getSystemService(Context.WINDOW_SERVICE);
        await(() -> views(wm).size() == 1);
        View overlay = views(wm).get(0);
        assertEquals(View.VISIBLE, overlay.findViewById(R.id.gif).getVisibility());
        // lastShow must begin with the package followed by a space.
        assertTrue(prefs.getString("lastShow", ""), prefs.getString("lastShow", "").startsWith(APP + " "));
        LogStore store = new LogStore(ctx).open();
        assertNotNull(store.getLatest(APP));
        store.close();

        // The pause event ends the session, so the watcher fades the overlay and records lastHide
        // beginning with "APP 1 ".
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_PAUSED, System.currentTimeMillis());
        await(() -> views(wm).isEmpty());
        assertTrue(prefs.getString("lastHide", ""), prefs.getString("lastHide", "").startsWith(APP + " 1 "));
        Thread.sleep(300); // the watcher sleeps out the 250 ms fade before it waits again (and can be stopped)
    }

    private List<UsageSession> evaluate(long now, AtomicBoolean none, AtomicBoolean rem) {
        // Every call starts from fresh lists with a last pass of -1, so nothing carries over
        // between calls.
        return MindService.evaluate(ctx, -1, now, new AtomicLong(0), new ArrayList<LeakAnalyzer.ActivityRecord>(),
                new ArrayList<UsageSession>(), prefs, null, ctx.getPackageName(), none, rem, usm, false, null, -1);
    }

    @Test
    public void evaluateAppliesLimitsAndSnooze() {
        allowMonitoring(ctx, prefs);
        long now = System.currentTimeMillis();
        // A limit of -2 marks com.example.off as disabled; APP is snoozed until 2 minutes from
        // now.
        prefs.edit().putFloat("com.example.off_minutesF", -2f).putLong(APP + "_snoozedUntil", now + 2 * MIN).commit();
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_RESUMED, now - 6 * MIN);
        addEvent(usm, "com.example.off", UsageEvents.Event.ACTIVITY_RESUMED, now - 9 * MIN);
        // This app's own package is excluded from watching, even with recent use.
        addEvent(usm, ctx.getPackageName(), UsageEvents.Event.ACTIVITY_RESUMED, now - 8 * MIN);
        AtomicBoolean none = new AtomicBoolean();
        AtomicBoolean rem = new AtomicBoolean();

        // only the timed app is watched (disabled app and this app are not); its snooze holds it back
        List<UsageSession> result = evaluate(now, none, rem);
        assertEquals(1, result.size());
        UsageSession s = result.get(0);
        assertEquals(APP, s.packageName);
        assertEquals(5.0, s.minutes, 0);
        assertEquals(now + 2 * MIN, s.deadline);
        assertFalse(none.get());
        MindService.ShowState ss = new MindService.ShowState();
        assertFalse(MindService.isPrepareShow(now, result, ss));
        assertFalse(MindService.isShow(now, result, ss));
        // The trigger falls due at the snooze end: (now + 2 min) - now = 2 min.
        assertEquals(2 * MIN, MindService.getTriggerInMs(now, result));

        // a snooze that ran out is removed and the limit applies again
        prefs.edit().putLong(APP + "_snoozedUntil", now - 1).commit();
        result = evaluate(now, none, rem);
        // An expired snooze gives a deadline of -1, and its preference is deleted during evaluate.
        assertEquals(-1, result.get(0).deadline);
        assertFalse(prefs.contains(APP + "_snoozedUntil"));
        assertTrue(MindService.isShow(now, result, ss));
        assertEquals(APP, ss.getKey());

        // main switch off: no limit applies
        prefs.edit().putBoolean("main_switch", false).commit();
        assertTrue(evaluate(now, none, rem).isEmpty());
        assertTrue(none.get());
    }

    @Test
    public void evaluateMergesUseWithShortBreaksOnly() {
        allowMonitoring(ctx, prefs);
        long now = System.currentTimeMillis();
        // 3 min, 30 s break, 3.5 min open: one session of 6.5 min, over the limit
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_RESUMED, now - 7 * MIN);
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_PAUSED, now - 4 * MIN);
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_RESUMED, now - 7 * MIN / 2);
        List<UsageSession> result = evaluate(now, new AtomicBoolean(), new AtomicBoolean());
        assertEquals(13 * MIN / 2, result.get(0).durationMillis);
        assertEquals(now - 7 * MIN, result.get(0).startTime);
        assertTrue(MindService.isShow(now, result, new MindService.ShowState()));

        // a break over one minute starts a new session: 3 min, one minute before the limit (prepare) not reached
        shadowOf(usm).reset();
        // Use from -8 to -5 min, then a 2-minute break, so only the open part from -3 min counts:
        // 3 min, under the 4 min at which prepare starts, and 5 - 3 = 2 min to the trigger.
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_RESUMED, now - 8 * MIN);
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_PAUSED, now - 5 * MIN);
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_RESUMED, now - 3 * MIN);
        result = evaluate(now, new AtomicBoolean(), new AtomicBoolean());
        assertEquals(3 * MIN, result.get(0).durationMillis);
        assertFalse(MindService.isPrepareShow(now, result, new MindService.ShowState()));
        assertEquals(2 * MIN, MindService.getTriggerInMs(now, result));
    }

    /** The watcher's lists, kept from pass to pass, and its clock. */
    private final AtomicLong pause = new AtomicLong(0);
    private final List<LeakAnalyzer.ActivityRecord> records = new ArrayList<>();
    private final List<UsageSession> sessions = new ArrayList<>();
    /**
     * -1 means no pass yet.
     */
    private long last = -1;

    private List<UsageSession> pass(long now) {
        List<UsageSession> result = MindService.evaluate(ctx, last, now, pause, records, sessions, prefs, null,
                ctx.getPackageName(), new AtomicBoolean(), new AtomicBoolean(), usm, now - last < 5000, null, -1);
        last = now;
        return result;
    }

    @Test
    public void eachPassCountsOpenUseOnce() {
        allowMonitoring(ctx, prefs);
        long now = System.currentTimeMillis();
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_RESUMED, now - 3 * MIN);
        // Three passes 1 ms apart; the trigger shrinks by exactly the elapsed milliseconds, so
        // open use is not added again on each pass.
        for (long t = now; t < now + 3; t++) {
            List<UsageSession> result = pass(t);
            assertFalse(MindService.isPrepareShow(t, result, new MindService.ShowState()));
            assertEquals(2 * MIN - (t - now), MindService.getTriggerInMs(t, result));
        }
    }

    @Test
    public void aClosedSessionIsCountedOnceOverManyPasses() {
        allowMonitoring(ctx, prefs);
        long t0 = System.currentTimeMillis() - 10 * MIN;
        // 2 minutes, closed; back 55 s later
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_RESUMED, t0);
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_PAUSED, t0 + 2 * MIN);
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_RESUMED, t0 + 175000);
        // Passes every 10 s up to 170 s, then one at 176 s: 120 s + 1 s open = 121000 ms, under
        // the 5-minute limit.
        for (long t = t0 + 10000; t < t0 + 176000; t += 10000) {
            pass(t);
        }
        List<UsageSession> result = pass(t0 + 176000);
        assertEquals(1, result.size());
        assertEquals(121000, result.get(0).durationMillis);
        assertFalse(MindService.isShow(t0 + 176000, result, new MindService.ShowState()));
    }

    @Test
    public void anAppLeftIsNoLongerWatched() {
        allowMonitoring(ctx, prefs);
        String reader = "com.example.reader";
        prefs.edit().putFloat(reader + "_minutesF", 10f).commit();
        long t0 = System.currentTimeMillis() - 10 * MIN;
        // left at 4:40 of 5 minutes for the reader; the next pass comes at 5:01
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_RESUMED, t0);
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_PAUSED, t0 + 280000);
        addEvent(usm, reader, UsageEvents.Event.ACTIVITY_RESUMED, t0 + 280000);
        for (long t = t0 + 10000; t <= t0 + 270000; t += 10000) {
            pass(t);
        }
        List<UsageSession> result = pass(t0 + 301000);
        assertFalse(MindService.isShow(t0 + 301000, result, new MindService.ShowState()));
        // One pass later only the reader is listed, with its 10-minute limit.
        result = pass(t0 + 311000);
        assertEquals(1, result.size());
        assertEquals(reader, result.get(0).packageName);
    }

    @Test
    public void stateStepsPrepareOneMinuteBeforeShow() {
        long now = System.currentTimeMillis();
        // A session from 4.5 minutes ago to now against a 5-minute limit falls inside the last
        // minute, so prepare is true and show is false.
        UsageSession s = new UsageSession(APP, APP + ".Main", now - 9 * MIN / 2, now);
        s.minutes = 5;
        List<UsageSession> list = Arrays.asList(s);
        MindService.ShowState ss = new MindService.ShowState();
        assertTrue(MindService.isPrepareShow(now, list, ss));
        assertEquals(APP, ss.getKey());
        assertFalse(MindService.isShow(now, list, new MindService.ShowState()));
        // Exactly 5 minutes does not show; only 5 min + 1 ms does, so the comparison is strictly
        // greater.
        s.durationMillis = 5 * MIN;
        assertFalse(MindService.isShow(now, list, new MindService.ShowState()));
        s.durationMillis = 5 * MIN + 1;
        assertTrue(MindService.isShow(now, list, new MindService.ShowState()));
    }

    @Test
    public void missingPermissionStopsWatchingAndResetsConsent() {
        allowMonitoring(ctx, prefs);
        // The overlay permission is revoked while the other prerequisites stay in place.
        ShadowSettings.setCanDrawOverlays(false);
        long now = System.currentTimeMillis();
        addEvent(usm, APP, UsageEvents.Event.ACTIVITY_RESUMED, now - 6 * MIN);
        AtomicBoolean none = new AtomicBoolean();
        AtomicBoolean rem = new AtomicBoolean(true);
        assertTrue(evaluate(now, none, rem).isEmpty());
        assertTrue(none.get());
        // rem is cleared from true, the policy consent is reset, and noServiceNecessary then
        // reports true.
        assertFalse(rem.get());
        assertFalse(prefs.getBoolean("privacyPolicy", true));
        assertTrue(MindService.noServiceNecessary(ctx));
    }

    @Test
    public void startIdsAreReleasedInArrivalOrderWhenTheScreenComesOn() {
        ShadowDisplay display = shadowOf(ShadowDisplay.getDefaultDisplay());
        // The screen is turned off before create, so no watcher is started.
        display.setState(Display.STATE_OFF);
        Intent intent = new Intent(ctx, MindService.class).setAction("test");
        service = Robolectric.buildService(MindService.class, intent).create();
        ShadowService shadow = shadowOf(service.get());
        // screen off: no watcher; later starts are marked done but wait for the first
        service.startCommand(0, 1).startCommand(0, 2).startCommand(0, 3);
        assertFalse(shadow.isStoppedBySelf());

        display.setState(Display.STATE_ON);
        // The screen-on broadcast releases the waiting ids, and the last stopSelfResult id is 3,
        // the newest.
        ctx.sendBroadcast(new Intent(Intent.ACTION_SCREEN_ON));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(3, shadow.getStopSelfResultId());
        // with the screen on the service is started again
        Intent started = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(MindService.class.getName(), started.getComponent().getClassName());
    }
}
