/*
 * Robolectric tests of the setup pages of SetupFragment, hosted in SimpleFragmentActivity, and of
 * LeakAnalyzer.populateDatabase, which fills the usage rows. The tests open setup through
 * openSetup and press yesButton page by page. They simulate the user granting usage access and
 * overlay drawing by changing the shadowed AppOps and Settings state, then cycle pause and resume
 * so the page checks again. From setUp on, Fixtures holds background tasks, so a test decides
 * through Fixtures.drain when the database fill completes. Other cases cover the reminder work
 * scheduled while a permission page is left, the square preview transform, and which apps
 * populateDatabase keeps.
 */
package de.syrero.android.mindleak;

import android.app.Activity;
import android.app.AppOpsManager;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Matrix;
import android.os.Looper;
import android.os.Process;
import android.provider.Settings;
import android.view.TextureView;
import android.view.View;

import androidx.work.WorkInfo;
import androidx.work.WorkManager;
import androidx.work.impl.StartStopToken;
import androidx.work.impl.WorkManagerImpl;
import androidx.work.impl.model.WorkGenerationalId;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowSettings;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

import app.applist.AppListFragment;
import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.android.mindleak.util.LeakAnalyzer;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.LoadingFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class SetupTest {

    /**
     * One day in milliseconds; the long literal keeps the product from overflowing int.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Context context;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        context = AppHost.start();
        prefs = SystemUtils.getPreferences(context);
        // Held tasks wait for Fixtures.drain, which lets a test see setup while the database is
        // still being filled.
        Fixtures.holdTasks();
        // as on a device, usage access starts at the default mode (Robolectric's is "allowed")
        setUsageAccess(AppOpsManager.MODE_DEFAULT);
    }

    /** Setup as MindLeak.guard opens it. */
    private ActivityController<SimpleFragmentActivity> openSetup(boolean clean) {
        Intent intent = new Intent(context, SimpleFragmentActivity.class);
        // The fragment class is passed both as a Class and by name; the tests pass both.
        intent.putExtra("class", SetupFragment.class);
        intent.putExtra("className", SetupFragment.class.getName());
        intent.putExtra("clean", clean);
        // setup() drives the activity through create, start and resume, so the first page is live
        // when the controller returns.
        return Robolectric.buildActivity(SimpleFragmentActivity.class, intent).setup();
    }

    private static SetupFragment page(Activity activity) {
        // The cast holds only while the setup fragment is the one added under the tag "Main".
        return (SetupFragment) ((SimpleFragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("Main");
    }

    private void setUsageAccess(int mode) {
        // Sets the usage-stats app op for this uid and package, which is what the usage access
        // page waits on.
        shadowOf((AppOpsManager) context.getSystemService(Context.APP_OPS_SERVICE)).setMode(
                AppOpsManager.OPSTR_GET_USAGE_STATS, Process.myUid(), context.getPackageName(), mode);
    }

    private List<WorkInfo.State> reminders() throws Exception {
        List<WorkInfo.State> states = new ArrayList<>();
        // get() blocks until WorkManager answers, so the list reflects every reminder enqueued so
        // far.
        for (WorkInfo info : WorkManager.getInstance(context).getWorkInfosByTag("reminder").get()) {
            states.add(info.getState());
        }
        return states;
    }

    @Test
    public void firstSetupAcceptsFourPagesFillsDatabaseAndOpensInitialAppList() {
        Fixtures.addApp(context, "com.example.video", "Video");
        // Sixteen uses two days ago; after the fill this app must have exactly 3 rows.
        Fixtures.use(context, "com.example.video", System.currentTimeMillis() - 2 * DAY, 16);
        ActivityController<SimpleFragmentActivity> controller = openSetup(true);
        SimpleFragmentActivity activity = controller.get();
        SetupFragment setup = page(activity);

        setup.yesButton.performClick();
        assertTrue(prefs.getBoolean("privacyPolicy", false));
        // The first yes stores the privacy consent and moves on to page 1.
        assertEquals(1, setup.currentIndex);

        setup.yesButton.performClick();
        assertEquals(Settings.ACTION_USAGE_ACCESS_SETTINGS, shadowOf(activity).getNextStartedActivity().getAction());
        // Granting while the settings screen is open and then resuming is what makes the page
        // check again and advance.
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        controller.pause().resume();
        assertEquals(2, setup.currentIndex);

        setup.yesButton.performClick();
        assertEquals(Settings.ACTION_MANAGE_OVERLAY_PERMISSION, shadowOf(activity).getNextStartedActivity().getAction());
        ShadowSettings.setCanDrawOverlays(true);
        controller.pause().resume();
        assertEquals(3, setup.currentIndex);

        // Card 2 is the choice that ends up stored as mode 2 when setup finishes.
        setup.cards[2].performClick();
        // the database is still being filled: the tap is ignored
        setup.yesButton.performClick();
        assertFalse(activity.isFinishing());
        // Running the held fill completes the database; only after that does yes finish setup.
        Fixtures.drain();
        assertEquals(3, Fixtures.rows(context, "com.example.video"));

        // With clean set, finishing returns RESULT_OK and also opens the app list marked initial;
        // with clean false, as in laterSetupKeepsStoredMode, no list is started.
        setup.yesButton.performClick();
        assertTrue(prefs.getBoolean("privacyPolicyCamera", false));
        assertEquals(2, prefs.getInt("mode", -1));
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        assertTrue(activity.isFinishing());
        Intent list = shadowOf(activity).getNextStartedActivity();
        assertEquals(LoadingFragmentActivity.class.getName(), list.getComponent().getClassName());
        assertEquals(AppListFragment.class.getName(), list.getStringExtra("className"));
        assertTrue(list.getBooleanExtra("initial", false));
    }

    @Test
    public void setupReminderIsScheduledFromAPermissionPageAndCancelledOnReturn() throws Exception {
        // Only API 35 is available offline here: the worker runs but, from API 33 on, posts nothing.
        ActivityController<SimpleFragmentActivity> controller = openSetup(true);
        SetupFragment setup = page(controller.get());
        setup.yesButton.performClick();
        setup.yesButton.performClick();
        // Two yes presses reach the usage access page and send the user to its settings; pausing
        // while that page waits enqueues a single reminder.
        controller.pause();
        assertEquals(Collections.singletonList(WorkInfo.State.ENQUEUED), reminders());

        // A minute later WorkManager's greedy scheduler starts it; it reads the wall clock, which a
        // test cannot move, so the test starts the enqueued work as that scheduler does.
        WorkInfo reminder = WorkManager.getInstance(context).getWorkInfosByTag("reminder").get().get(0);
        // Generation 0 is the first generation of the enqueued work id, the one the scheduler
        // would start.
        WorkManagerImpl.getInstance(context).startWork(new StartStopToken(new WorkGenerationalId(reminder.getId().toString(), 0)));
        // Polls at most 200 times at 20 ms, about 4 seconds, for the worker to end.
        for (int i = 0; i < 200 && !reminders().contains(WorkInfo.State.SUCCEEDED); i++) {
            Thread.sleep(20);
            shadowOf(Looper.getMainLooper()).idle();
        }
        assertEquals(Collections.singletonList(WorkInfo.State.SUCCEEDED), reminders());
        assertEquals(0, shadowOf((NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE)).size());

        controller.resume();
        // Usage access is still not granted, so the same page asks again and a new reminder is
        // enqueued next to the succeeded one.
        setup.yesButton.performClick();
        assertTrue(reminders().contains(WorkInfo.State.ENQUEUED));
        // Coming back with the page still open cancels the pending reminder, leaving SUCCEEDED and
        // CANCELLED entries.
        controller.pause().resume();
        assertFalse(reminders().contains(WorkInfo.State.ENQUEUED));
        assertTrue(reminders().contains(WorkInfo.State.CANCELLED));
    }

    @Test
    public void laterSetupKeepsStoredModeAndFinishesWithoutAppList() {
        // apply updates the in-memory preferences at once, so the setup opened below already sees
        // them.
        prefs.edit().putBoolean("privacyPolicy", true).putBoolean("privacyPolicyCamera", true).putInt("mode", 2).apply();
        setUsageAccess(AppOpsManager.MODE_ALLOWED);
        ShadowSettings.setCanDrawOverlays(true);
        ActivityController<SimpleFragmentActivity> controller = openSetup(false);
        SimpleFragmentActivity activity = controller.get();
        SetupFragment setup = page(activity);
        // all in place when it opens: the result is already OK
        assertEquals(Activity.RESULT_OK, shadowOf(activity).getResultCode());
        // The stored mode 2 preselects card 2.
        assertEquals(2, setup.selectedCard);
        // no camera mode from API 30 on: its card is hidden and a tap on "own video" shows its buttons
        assertEquals(View.GONE, setup.cards[0].getVisibility());
        setup.cards[1].performClick();
        assertEquals(View.VISIBLE, setup.selectButton.getVisibility());

        // Three presses move past the pages whose consent or permission is already in place to the
        // last page.
        for (int i = 0; i < 3; i++) {
            setup.yesButton.performClick();
        }
        // Without draining, the last yes would be ignored while the fill runs, as in the first
        // test.
        Fixtures.drain();
        setup.yesButton.performClick();
        // Card 1 stores mode 1; since clean is false, setup finishes without starting the app
        // list.
        assertEquals(1, prefs.getInt("mode", -1));
        assertTrue(activity.isFinishing());
        assertEquals(null, shadowOf(activity).getNextStartedActivity());
    }

    @Test
    public void squarePreviewsCropALandscapeVideo() {
        SetupFragment setup = page(openSetup(true).get());
        TextureView view = new TextureView(context);
        // A 100 by 100 square view against a 160 by 90 landscape video.
        view.layout(0, 0, 100, 100);
        float[] values = new float[9];

        setup.adjustTextureAspect(view, 160, 90);
        view.getTransform(null).getValues(values);
        // Height fills the square with scale 1, and width is stretched by 160/90, about 1.778, so
        // the sides overflow the view and are cropped.
        assertEquals(160 / 90f, values[Matrix.MSCALE_X], 0.001);
        assertEquals(1f, values[Matrix.MSCALE_Y], 0);
        // the main screen's and the overlay's previews
        SystemUtils.scaleTextureView(view, 160, 90);
        // getTransform(null) returns a new matrix each time, so the values read here come only
        // from scaleTextureView.
        view.getTransform(null).getValues(values);
        assertEquals(160 / 90f, values[Matrix.MSCALE_X], 0.001);
        assertEquals(1f, values[Matrix.MSCALE_Y], 0);
    }

    @Test
    public void populateDatabaseKeepsFrequentAppsOnceAndDisablesTheRest() {
        long now = System.currentTimeMillis();
        Fixtures.addApp(context, "com.example.often", "Often");
        Fixtures.addApp(context, "com.example.rare", "Rare");
        Fixtures.addApp(context, "com.example.unused", "Unused");
        Fixtures.addApp(context, "com.example.chosen", "Chosen");
        Fixtures.use(context, "com.example.often", now - 2 * DAY, 16);
        Fixtures.use(context, "com.example.rare", now - 13 * DAY, 6);
        // Same count as the rare app, starting one hour later within the same 13 days, but with a
        // limit of 10 chosen beforehand.
        Fixtures.use(context, "com.example.chosen", now - 13 * DAY + 3600000, 6);
        prefs.edit().putFloat("com.example.chosen_minutesF", 10).apply();

        LeakAnalyzer.populateDatabase(context);
        assertEquals(3, Fixtures.rows(context, "com.example.often"));
        // under 0.25 leaks a day: no rows and no limit, unless a limit was chosen
        assertEquals(0, Fixtures.rows(context, "com.example.rare"));
        // The rare app gets -2, the same value as the unused app that has no usage at all.
        assertEquals(-2f, prefs.getFloat("com.example.rare_minutesF", 0), 0);
        // A chosen limit keeps one row for the app and leaves its value of 10 untouched.
        assertEquals(1, Fixtures.rows(context, "com.example.chosen"));
        assertEquals(10f, prefs.getFloat("com.example.chosen_minutesF", 0), 0);
        assertEquals(-2f, prefs.getFloat("com.example.unused_minutesF", 0), 0);
        // A frequent app gets rows but no limit entry at all.
        assertFalse(prefs.contains("com.example.often_minutesF"));

        // filled once: later usage is not added by a second run
        Fixtures.use(context, "com.example.often", now - DAY, 16);
        LeakAnalyzer.populateDatabase(context);
        // The row count stays at 3 even with one more day of usage.
        assertEquals(3, Fixtures.rows(context, "com.example.often"));
    }
}
