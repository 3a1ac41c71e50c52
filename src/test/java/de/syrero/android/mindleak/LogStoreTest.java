/*
 * Robolectric tests of LogStore, each against a store opened in setUp and closed in tearDown. They
 * cover the per-day rates, the rejection of a repeated timestamp on single inserts, the skipping
 * of duplicates in bulk inserts, and the removal of rows older than three months.
 */
package de.syrero.android.mindleak;

import android.database.sqlite.SQLiteConstraintException;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.util.Arrays;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertThrows;
import static org.junit.Assert.assertTrue;

@RunWith(RobolectricTestRunner.class)
public class LogStoreTest {

    /**
     * One day in milliseconds (86,400,000), used to place row starts whole days back.
     */
    private static final long DAY = TimeUnit.DAYS.toMillis(1);

    private LogStore store;

    @Before
    public void setUp() {
        // open() returns the store itself, so it can be chained here; every test then works on
        // this instance until tearDown closes it.
        store = new LogStore(AppHost.start()).open();
    }

    @After
    public void tearDown() {
        store.close();
    }

    @Test
    public void ratesCountRowsPerDaySinceTheFirstStart() {
        long now = System.currentTimeMillis();
        // An unknown package on an empty store yields a rate of 0 rather than a division by zero.
        assertEquals(0, store.getDailyRate("a"), 0);
        for (int i = 0; i < 30; i++) {
            // Timestamps step by 1 s so the 30 rows never collide; every row shares a start 10
            // days back, so 30 rows over 10 days gives 3.0.
            store.insert(now - 10 * DAY + i * 1000, "a", now - 10 * DAY);
        }
        store.insert(now - 1000, "b", now - 3600 * 1000);
        store.insert(now - 500, "b", now - 2 * DAY);

        assertEquals(3.0, store.getDailyRate("a"), 0.01);
        // b's oldest row started an hour ago: anything under a day counts as one day
        assertEquals(2.0, store.getDailyRate("b"), 0.01);
        // getDailyRates takes the smallest start of each package instead
        Map<String, Double> rates = store.getDailyRates();
        assertEquals(3.0, rates.get("a"), 0.01);
        // b has 2 rows and its smallest start is 2 days back, so 2 / 2 = 1.0.
        assertEquals(1.0, rates.get("b"), 0.01);
    }

    @Test
    public void insertRejectsDuplicatesInsertAllSkipsThemAndDeleteOldDropsRowsPastThreeMonths() {
        long now = System.currentTimeMillis();
        // One millisecond before the three-month cutoff, so deleteOld must drop it.
        long old = LogStore.threeMonthsAgo().getTimeInMillis() - 1;
        store.insert(now, "a", now);
        // The row differs from the first only in package, so the uniqueness rule rests on the
        // timestamp alone.
        assertThrows(SQLiteConstraintException.class, () -> store.insert(now, "b", now));

        // The b entry repeats the stored timestamp and is silently skipped, while the c entry in
        // the same batch is still stored.
        store.insertAll(Arrays.asList(new LogStore.LogEntry(now, "b", now), new LogStore.LogEntry(old, "c", old)));
        assertEquals("a", store.getLatest("a").packageName);
        assertNull(store.getLatest("b"));
        assertFalse(store.isPackageEmpty("c"));

        store.deleteOld();
        assertTrue(store.isPackageEmpty("c"));
        assertFalse(store.isEmpty());
    }
}
