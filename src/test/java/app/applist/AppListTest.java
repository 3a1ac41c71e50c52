/*
 * Robolectric tests of the app list as LoadingFragmentActivity hosts it: a loading fragment under
 * the tag "Main" gives way to AppListFragment, whose rows show each launcher app's leak rate and
 * whose menu sorts, reverses and filters them. Each test adds apps and leak or usage rows through
 * Fixtures, opens the list, calls Fixtures.drain after each step, and then reads the adapter's
 * visible apps, the row views and the stored preferences. openList, list and row are static, so
 * AppSettingsTest reaches the list the same way.
 */
package app.applist;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.view.View;

import androidx.appcompat.app.AlertDialog;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import de.syrero.android.mindleak.AppHost;
import de.syrero.android.mindleak.Fixtures;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.LoadingFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class AppListTest {

    /**
     * One day in milliseconds, 86,400,000. leaks and the use fixtures offset their timestamps by
     * this unit.
     */
    private static final long DAY = 24 * 3600 * 1000L;

    private Context context;
    private SharedPreferences prefs;
    private long now;
    /**
     * Counts every timestamp leaks has made in this test, across all packages, so no two rows
     * share a second.
     */
    private long tick;

    @Before
    public void setUp() {
        context = AppHost.start();
        prefs = SystemUtils.getPreferences(context);
        // Read once per test, so all timestamps and the expected rates share one reference time.
        now = System.currentTimeMillis();
        Fixtures.holdTasks();
    }

    /** The app list as the main screen and the first setup open it. */
    static LoadingFragmentActivity openList(Context context, boolean initial) {
        Intent intent = new Intent(context, LoadingFragmentActivity.class);
        // Both the Class and its name are set; listLoadedWhilePausedShowsOnResume opens the list
        // with the name alone.
        intent.putExtra("class", AppListFragment.class);
        intent.putExtra("className", AppListFragment.class.getName());
        if (initial) {
            // Only the first-setup run carries this extra; without it the list opens in its normal
            // mode.
            intent.putExtra("initial", true);
        }
        return Robolectric.buildActivity(LoadingFragmentActivity.class, intent).setup().get();
    }

    static AppListFragment list(Activity activity) {
        // Valid only once loading is done. Before that the "Main" fragment is a LoadingFragment,
        // and this cast throws ClassCastException.
        return (AppListFragment) ((LoadingFragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("Main");
    }

    static AppsAdapter.AppViewHolder row(AppListFragment list, int position) {
        // Null when no view holder is bound at that position, for example when the row is not laid
        // out.
        return (AppsAdapter.AppViewHolder) list.recyclerView.findViewHolderForAdapterPosition(position);
    }

    private static List<String> shown(AppListFragment list) {
        List<String> labels = new ArrayList<>();
        // Reads the adapter's visible apps, so the labels follow the current sort, direction and
        // filter.
        for (AppsAdapter.AppItem item : list.adapter.getVisibleApps()) {
            labels.add(item.label);
        }
        return labels;
    }

    /** count rows of pkg, the first days ago. */
    private void leaks(String pkg, int count, double days) {
        long[] times = new long[count];
        for (int i = 0; i < count; i++) {
            // Example: leaks(pkg, 6, 2) with tick at 0 stores now − 2 days, then 1 s, 2 s … 5 s
            // after that. Six rows spread over two days show as "3 leaks per day".
            times[i] = now - Math.round(days * DAY) + (tick++) * 1000L;
        }
        Fixtures.leaks(context, pkg, times);
    }

    private void chooseInDialog(AppListFragment list, int menuItem, int option) {
        shadowOf(list.getActivity()).clickMenuItem(menuItem);
        Fixtures.drain();
        ((AlertDialog) list.dialog.getDialog()).getListView().performItemClick(null, option, option);
        Fixtures.drain();
    }

    @Test
    public void listShowsLauncherAppsWithLeaksPerDayOnceLoaded() {
        Fixtures.addApp(context, "com.example.beta", "Beta");
        Fixtures.addApp(context, "com.example.alpha", "Alpha");
        leaks("com.example.beta", 6, 2);
        Activity activity = openList(context, false);
        // Before the first drain, the "Main" tag still holds the loading fragment, not the list.
        assertTrue(((LoadingFragmentActivity) activity).getSupportFragmentManager().findFragmentByTag("Main") instanceof LoadingFragment);

        Fixtures.drain();
        AppListFragment list = list(activity);
        // With no sort stored, rows follow label order, even though Beta has leaks and Alpha none.
        assertEquals(Arrays.asList("Alpha", "Beta"), shown(list));
        assertEquals("No leaks", row(list, 0).info.getText().toString());
        assertEquals("3 leaks per day", row(list, 1).info.getText().toString());
        assertEquals(View.VISIBLE, row(list, 1).settings.getVisibility());
    }

    @Test
    public void listLoadedWhilePausedShowsOnResume() {
        Fixtures.addApp(context, "com.example.alpha", "Alpha");
        Intent intent = new Intent(context, LoadingFragmentActivity.class);
        intent.putExtra("className", AppListFragment.class.getName());
        ActivityController<LoadingFragmentActivity> controller = Robolectric.buildActivity(LoadingFragmentActivity.class, intent).setup().pause();
        Fixtures.drain();
        assertTrue(controller.get().getSupportFragmentManager().findFragmentByTag("Main") instanceof LoadingFragment);

        controller.resume();
        Fixtures.drain();
        assertEquals(Collections.singletonList("Alpha"), shown(list(controller.get())));
    }

    @Test
    public void sortReverseAndFilterReorderTheList() {
        Fixtures.addApp(context, "com.example.alpha", "Alpha");
        Fixtures.addApp(context, "com.example.beta", "Beta");
        Fixtures.addApp(context, "com.example.cobra", "Cobra");
        // Minutes of -2 mark Alpha as disabled, the value the list's switch stores when turned
        // off.
        prefs.edit().putFloat("com.example.alpha_minutesF", -2).apply();
        leaks("com.example.beta", 6, 2);
        leaks("com.example.cobra", 2, 2);
        Activity activity = openList(context, false);
        Fixtures.drain();
        AppListFragment list = list(activity);
        assertEquals(Arrays.asList("Alpha", "Beta", "Cobra"), shown(list));

        // This menu item flips the direction, so the label order comes out reversed.
        shadowOf(activity).clickMenuItem(17);
        Fixtures.drain();
        assertEquals(Arrays.asList("Cobra", "Beta", "Alpha"), shown(list));

        // Picking sort option 1 stores sortBy 1 and resets sortReverse to false. By rate, Beta (3
        // a day) comes before Cobra (1 a day), and disabled Alpha with no leaks comes last.
        chooseInDialog(list, 16, 1);
        assertEquals(1, prefs.getInt("sortBy", 0));
        assertFalse(prefs.getBoolean("sortReverse", true));
        assertEquals(Arrays.asList("Beta", "Cobra", "Alpha"), shown(list));

        // Reversing again is stored and turns the rate order round.
        shadowOf(activity).clickMenuItem(17);
        Fixtures.drain();
        assertTrue(prefs.getBoolean("sortReverse", false));
        assertEquals(Arrays.asList("Alpha", "Cobra", "Beta"), shown(list));

        // Filter option 2 leaves only the disabled Alpha. Option 1 leaves the other two, still in
        // reversed order.
        chooseInDialog(list, 18, 2);
        assertEquals(Collections.singletonList("Alpha"), shown(list));
        chooseInDialog(list, 18, 1);
        assertEquals(Arrays.asList("Cobra", "Beta"), shown(list));
    }

    @Test
    public void reverseWhileASortLoadIsPendingShowsTheNewDirection() {
        Fixtures.addApp(context, "com.example.alpha", "Alpha");
        Fixtures.addApp(context, "com.example.beta", "Beta");
        leaks("com.example.beta", 6, 2);
        Activity activity = openList(context, false);
        Fixtures.drain();
        AppListFragment list = list(activity);

        // sort by leaks, and reverse before that load is done; the worker runs on ahead of the main thread
        shadowOf(activity).clickMenuItem(16);
        Fixtures.drain();
        ((AlertDialog) list.dialog.getDialog()).getListView().performItemClick(null, 1, 1);
        // Reverse is clicked before the pending sort load has run or the main thread has drained,
        // so the finished load must apply it. By rate the order is Beta, Alpha; reversed, it is
        // Alpha, Beta.
        shadowOf(activity).clickMenuItem(17);
        Fixtures.runTasks();
        Fixtures.drain();
        assertTrue(prefs.getBoolean("sortReverse", false));
        assertEquals(Arrays.asList("Alpha", "Beta"), shown(list));
    }

    @Test
    public void switchInTheListStoresMinutesAndEnablingRefillsThatApp() throws Exception {
        Fixtures.addApp(context, "com.example.video", "Video");
        Fixtures.use(context, "com.example.video", now - 2 * DAY, 16);
        Activity activity = openList(context, false);
        Fixtures.drain();
        AppsAdapter.AppViewHolder row = row(list(activity), 0);
        assertTrue(row.enable.isChecked());

        // Switching off stores -2 and removes the app's rows at once, with no drain in between.
        row.enable.performClick();
        assertEquals(-2f, prefs.getFloat("com.example.video_minutesF", 0), 0);
        assertEquals(0, Fixtures.rows(context, "com.example.video"));

        // Switching on stores the 5-minute default.
        row.enable.performClick();
        assertEquals(5f, prefs.getFloat("com.example.video_minutesF", 0), 0);
        // Rows are refilled off the main thread, so the loop polls for up to 250 × 20 ms = 5 s
        // until any appear.
        for (int i = 0; i < 250 && Fixtures.rows(context, "com.example.video") == 0; i++) {
            Thread.sleep(20);
        }
        assertEquals(3, Fixtures.rows(context, "com.example.video"));
    }

    @Test
    public void firstRunListIsSortedByLeaksWithoutSettingsAndYesClosesIt() {
        Fixtures.addApp(context, "com.example.alpha", "Alpha");
        Fixtures.addApp(context, "com.example.beta", "Beta");
        leaks("com.example.beta", 6, 2);
        Activity activity = openList(context, true);
        Fixtures.drain();
        AppListFragment list = list(activity);

        // With the initial extra, the list sorts by rate (Beta first), hides each row's settings
        // button and marks setup as done.
        assertEquals(Arrays.asList("Beta", "Alpha"), shown(list));
        assertEquals(View.GONE, row(list, 0).settings.getVisibility());
        assertTrue(prefs.getBoolean("setupDone", false));
        // the stored sort is left as it was
        assertFalse(prefs.contains("sortBy"));

        // The yes button ends the first setup by finishing the activity.
        activity.findViewById(de.syrero.android.mindleak.R.id.yes).performClick();
        assertTrue(activity.isFinishing());
    }

    @Test
    public void leakTextRoundsRatesAndPicksSingular() {
        Fixtures.addApp(context, "com.example.a", "A");
        Fixtures.addApp(context, "com.example.b", "B");
        Fixtures.addApp(context, "com.example.c", "C");
        // Rates of about 1/25 = 0.04, 7/5 = 1.4 and 13/5 = 2.6 a day; labels A, B and C keep the
        // rows in that order.
        leaks("com.example.a", 1, 25);
        leaks("com.example.b", 7, 5);
        leaks("com.example.c", 13, 5);
        Activity activity = openList(context, false);
        Fixtures.drain();
        AppListFragment list = list(activity);

        // 0.04 still shows as 0.1 rather than 0, 1.4 rounds to 1 and takes the singular, and 2.6
        // rounds to 3.
        assertEquals("0.1 leaks per day", row(list, 0).info.getText().toString());
        assertEquals("1 leak per day", row(list, 1).info.getText().toString());
        assertEquals("3 leaks per day", row(list, 2).info.getText().toString());
    }

    @Test
    public void leaksSortTakesDisabledAppsRatesFromUsage() {
        // package order differs from label order
        Fixtures.addApp(context, "com.z.alpha", "Alpha");
        Fixtures.addApp(context, "com.a.beta", "Beta");
        // Both apps are disabled and the sort is by rate, so their rates have to come from usage
        // rows, since there are no leaks.
        prefs.edit().putFloat("com.z.alpha_minutesF", -2).putFloat("com.a.beta_minutesF", -2).putInt("sortBy", 1).apply();
        Fixtures.use(context, "com.a.beta", now - 3 * DAY / 2, 16);
        Activity activity = openList(context, false);
        Fixtures.drain();
        AppListFragment list = list(activity);

        assertEquals(Arrays.asList("Beta", "Alpha"), shown(list));
        // Beta's rate comes from usage one and a half days ago. Alpha has no usage and sorts after
        // it.
        assertEquals("2 leaks per day", row(list, 0).info.getText().toString());
    }

    @Test
    public void leakComparatorsPutUnloadedRatesAtTheEndsAndBreakTiesByLabel() {
        AppsAdapter.AppItem none = item("Zed", null);
        AppsAdapter.AppItem bob = item("Bob", 2.0);
        AppsAdapter.AppItem cat = item("Cat", 5.0);
        AppsAdapter.AppItem ann = item("Ann", 2.0);
        List<AppsAdapter.AppItem> items = new ArrayList<>(Arrays.asList(none, bob, cat, ann));

        // Descending: Cat at 5 first, then the 2.0 tie ordered by label (Ann before Bob), and the
        // null rate last.
        Collections.sort(items, new AppsAdapter.LeaksDescendingComparator());
        assertEquals(Arrays.asList(cat, ann, bob, none), items);
        // Ascending puts the null rate first and still orders the tie Ann before Bob.
        Collections.sort(items, new AppsAdapter.LeaksAscendingComparator());
        assertEquals(Arrays.asList(none, ann, bob, cat), items);
    }

    private static AppsAdapter.AppItem item(String label, Double countPerDay) {
        AppsAdapter.AppItem item = new AppsAdapter.AppItem("com.example." + label, label, 5);
        item.countPerDay = countPerDay;
        return item;
    }
}
