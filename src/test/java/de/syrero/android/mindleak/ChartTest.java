/*
 * Tests the per-app chart and the leak counting behind it. Fixtures write leak rows to LogStore
 * and usage sessions to the shadow usage stats service. The chart screen is then opened and its
 * line data read, or LogStore and LeakAnalyzer buckets are counted directly. setUp holds
 * AsyncTasks so openChart can drain them. It also fixes midnight today and midnight three days
 * back, from which every test time is built.
 */
package de.syrero.android.mindleak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;

import com.github.mikephil.charting.data.LineData;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import java.text.DateFormat;
import java.util.Arrays;
import java.util.Calendar;
import java.util.List;

import app.applist.SettingsFragment;
import de.syrero.android.mindleak.util.LeakAnalyzer;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.DoubleFragmentActivity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class ChartTest {

    private static final String PKG = "com.example.video";
    /**
     * HOUR is a long, so products such as 100 * 24 * HOUR (8.64e9) are computed as long and do not
     * overflow int.
     */
    private static final long HOUR = 3600 * 1000L;

    private Context context;
    private SharedPreferences prefs;
    /** Midnight today and three days ago. */
    private long today;
    private long day;

    @Before
    public void setUp() {
        context = AppHost.start();
        prefs = SystemUtils.getPreferences(context);
        // Tasks must be held before any activity is built, so the chart load waits for
        // Fixtures.drain in openChart.
        Fixtures.holdTasks();
        Fixtures.addApp(context, PKG, "Video");
        Calendar cal = Calendar.getInstance();
        cal.set(Calendar.HOUR_OF_DAY, 0);
        cal.set(Calendar.MINUTE, 0);
        cal.set(Calendar.SECOND, 0);
        cal.set(Calendar.MILLISECOND, 0);
        today = cal.getTimeInMillis();
        // Subtracting calendar days keeps the result at midnight even across a daylight-saving
        // change, which subtracting 72 hours would not.
        cal.add(Calendar.DAY_OF_MONTH, -3);
        day = cal.getTimeInMillis();
    }

    /** The per-app screen as the app list's settings button opens it. */
    private ChartFragment openChart() {
        Intent intent = new Intent(context, DoubleFragmentActivity.class);
        // ChartFragment goes in the second pane, found below under tag Main2, and SettingsFragment
        // in the first; the app extra selects the package.
        intent.putExtra("class2", ChartFragment.class);
        intent.putExtra("className2", ChartFragment.class.getName());
        intent.putExtra("showIcon", false);
        intent.putExtra("class1", SettingsFragment.class);
        intent.putExtra("className1", SettingsFragment.class.getName());
        intent.putExtra("app", PKG);
        DoubleFragmentActivity activity = Robolectric.buildActivity(DoubleFragmentActivity.class, intent).setup().get();
        // Draining runs the held chart load, so the data is ready when the fragment is returned.
        Fixtures.drain();
        return (ChartFragment) activity.getSupportFragmentManager().findFragmentByTag("Main2");
    }

    @Test
    public void chartShowsStoredLeaksDailyAndHourly() {
        Fixtures.leaks(context, PKG, day + 10 * HOUR, day + 14 * HOUR);
        // Rows of another package at almost the same moment must not reach this chart.
        Fixtures.leaks(context, "com.example.other", day + 10 * HOUR + 1, day + 10 * HOUR + 2);
        ChartFragment chart = openChart();
        LineData data = chart.chart.getData();
        // The default unit is daily. Both rows fall on the same day, giving a peak of 2, and about
        // three months of days stays under 100 entries.
        assertEquals(2f, data.getYMax(), 0);
        assertTrue(data.getEntryCount() < 100);
        // x labels come from the fragment's formatter: day 0 is the start date
        assertEquals(" " + DateFormat.getDateInstance(DateFormat.SHORT).format(chart.startDate.getTime()) + " ",
                chart.chart.getXAxis().getValueFormatter().getFormattedValue(0));

        // Switching to hourly stores leakUnit 0 and reloads. The 10:00 and 14:00 rows land in
        // different hours, so the peak drops to 1, and there are more than 24 entries a day for
        // over 80 days.
        chart.rootView.findViewById(R.id.leakUnit_hourly).performClick();
        Fixtures.drain();
        assertEquals(0, prefs.getInt("leakUnit", 1));
        assertEquals(1f, data.getYMax(), 0);
        assertTrue(data.getEntryCount() > 24 * 80);
    }

    @Test
    public void disabledAppChartComesFromUsageHistory() {
        // With the -2 value the day's peak is 3, which the single stored row could not give alone,
        // so the count comes from the 16-minute session.
        prefs.edit().putFloat(PKG + "_minutesF", -2).apply();
        Fixtures.leaks(context, PKG, day + 10 * HOUR);
        Fixtures.use(context, PKG, day + 12 * HOUR, 16);
        assertEquals(3f, openChart().chart.getData().getYMax(), 0);
    }

    @Test
    public void usageHistoryLeaksOfOneSessionCountInEachHourAndDay() {
        // 16 minutes from 13:50: leaks at 13:55, 14:00, 14:05; from 23:52 the next day: 23:57, 0:02, 0:07
        Fixtures.use(context, PKG, day + 13 * HOUR + 50 * 60000, 16);
        Fixtures.use(context, PKG, day + 47 * HOUR + 52 * 60000, 16);
        List<LogStore.Bucket> hourly = LeakAnalyzer.getLeakBuckets(context, PKG, Calendar.HOUR_OF_DAY);
        List<LogStore.Bucket> daily = LeakAnalyzer.getLeakBuckets(context, PKG, Calendar.DAY_OF_MONTH);
        // The second session crosses midnight. Its 23:57 leak counts in hour 47 and day one, and
        // its 0:02 and 0:07 leaks count in hour 48 and day two. Day zero's three leaks split as 1
        // in hour 13 and 2 in hour 14.
        assertEquals(Arrays.asList(1L, 2L, 1L, 2L), Arrays.asList(count(hourly, day + 13 * HOUR), count(hourly, day + 14 * HOUR),
                count(hourly, day + 47 * HOUR), count(hourly, day + 48 * HOUR)));
        assertEquals(Arrays.asList(3L, 1L, 2L), Arrays.asList(count(daily, day), count(daily, day + 24 * HOUR),
                count(daily, day + 48 * HOUR)));
    }

    @Test
    public void bucketsCountRowsPerSlotFromThreeMonthsAgoUpToNow() {

        // Rows fall at 10:00 and 11:00 on day and at 1:00 two days later (49 hours). The row 100
        // days earlier lies before the three-month start.
        Fixtures.leaks(context, PKG, day - 100 * 24 * HOUR, day + 10 * HOUR, day + 11 * HOUR, day + 49 * HOUR);
        Fixtures.leaks(context, "com.example.other", day + 10 * HOUR + 1);
        LogStore store = new LogStore(context).open();
        List<LogStore.Bucket> daily = store.getBuckets(PKG, Calendar.DAY_OF_MONTH);
        List<LogStore.Bucket> all = store.getBuckets(null, Calendar.DAY_OF_MONTH);
        List<LogStore.Bucket> hourly = store.getBuckets(PKG, Calendar.HOUR_OF_DAY);
        store.close();

        // daily slots from three months back (the older row left out) to today: ..., 2, 0, 1, 0
        assertEquals(LogStore.threeMonthsAgo().getTimeInMillis(), daily.get(0).start);
        // Buckets run oldest first, so the last bucket is today and last - 3 is day.
        int last = daily.size() - 1;
        assertEquals(today, daily.get(last).start);
        assertEquals(day, daily.get(last - 3).start);
        assertEquals(Arrays.asList(2L, 0L, 1L, 0L), Arrays.asList(daily.get(last - 3).count,
                daily.get(last - 2).count, daily.get(last - 1).count, daily.get(last).count));
        // 2 + 1 counted rows; the 100-day-old row is outside the range.
        assertEquals(3, total(daily));
        // no package: every package's rows
        assertEquals(3, all.get(last - 3).count);
        // hourly: one row in each of its hours
        assertEquals(3, total(hourly));
        // The 10:00 and 11:00 rows share a day but not an hour, so no hourly bucket exceeds 1.
        for (LogStore.Bucket bucket : hourly) {
            assertTrue(bucket.count <= 1);
        }
    }

    /**
     * Returns -1 when no bucket starts at that time, so a missing slot fails the list comparison
     * instead of passing as zero.
     */
    private static long count(List<LogStore.Bucket> buckets, long start) {
        for (LogStore.Bucket bucket : buckets) {
            if (bucket.start == start) {
                return bucket.count;
            }
        }
        return -1;
    }

    private static long total(List<LogStore.Bucket> buckets) {
        long sum = 0;
        for (LogStore.Bucket bucket : buckets) {
            sum += bucket.count;
        }
        return sum;
    }
}
