/*
 * Keeps usage events as rows of (timestamp, package name, start) in an SQLite table named "log"
 * and answers statistics over them. open() must run first because it sets the db field that every
 * query uses, and every database access is synchronized on LogStore.class. getBuckets groups
 * timestamps into consecutive calendar slots running from three months ago to now, and the rate
 * methods divide row counts by days elapsed. deleteOld prunes rows that have fallen outside that
 * same three-month window.
 */
package de.syrero.android.mindleak;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.DatabaseUtils;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteException;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import de.syrero.android.mindleak.util.SystemUtils;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * Store and get log entries in the database.
 */
public class LogStore implements ExcludedApps {

	public static final String[] timestampColumns = {"_timestamp"};
	public static final String[] startColumns = {"start"};
	/**
	 * Returns local midnight three months back; for example, 14:30 on the 15th gives 00:00 on the
	 * 15th three months earlier, and Calendar clamps the day when that month is shorter.
	 */
	public static Calendar threeMonthsAgo() {

		// go back three months
		final Calendar from = Calendar.getInstance();
		from.add(Calendar.MONTH, -3);

		// set to start of day
		from.set(Calendar.HOUR_OF_DAY, 0);
		from.set(Calendar.MINUTE, 0);
		from.set(Calendar.SECOND, 0);
		from.set(Calendar.MILLISECOND, 0);

		return from;
	}

	/**
	 * Counts the log entries that fall into one slot beginning at start (epoch ms).
	 */
	public static class Bucket {

		public long start, count;

		public Bucket(long start) {
			this.start = start;
			count = 0;
		}

		/**
		 * Copies the count onto a new bucket with a different start, leaving this one unchanged.
		 */
		public Bucket withStart(long start) {
			final Bucket bucket = new Bucket(start);
			bucket.count = count;

			return bucket;
		}

		public void increment() {
			count++;
		}
	}

	/**
	 * A database entry.
	 */
	public static class LogEntry {

		public long timestamp, start;
		public String packageName;

		public LogEntry(long timestamp, String packageName, long start) {
			this.timestamp = timestamp;
			this.packageName = packageName;
			this.start = start;
		}

		public long getTimestamp() {
			return timestamp;
		}
	}

	public final Context context;

	public SQLiteDatabase db;

	public DatabaseHelper helper;

	public static class DatabaseHelper extends SQLiteOpenHelper {

		public Context context;

		public DatabaseHelper(Context context) {
			// Database file "ml" at schema version 2; onCreate builds the log table on first
			// creation.
			super(context, "ml", null, 2);
			this.context = context;
		}

		@Override
		public void onCreate(SQLiteDatabase db) {
			db.execSQL("create table log (_timestamp REAL primary key, packageName TEXT, start REAL )");
		}

		@Override
		public void onUpgrade(SQLiteDatabase db, int oldVersion,
				int newVersion) {
			// Leaves the schema untouched on upgrade; open() recreates the log table if it is
			// missing.
			SystemUtils.getPreferences(context);
		}
	}

	public LogStore(Context context) {
		this.context = context;
	}

	public void close() {
		synchronized (LogStore.class) {
			if (helper != null) {
				try {
					helper.close();
				} catch (final SQLiteException ex) {
					Log.w("mindleak", "ignoring", ex);
				}
			}
		}
	}

	public LogEntry insert(long timestamp, String packageName, long start) {

		final ContentValues values = new ContentValues();

		values.put("_timestamp", timestamp);
		values.put("packageName", packageName);
		values.put("start", start);

		synchronized (LogStore.class) {
			// _timestamp is the primary key, so a second entry with the same timestamp throws here
			// instead of being stored.
			db.insertOrThrow("log", null, values);
		}

		return new LogEntry(timestamp, packageName, start);
	}

	public void insertAll(Collection<LogEntry> entries) {

		synchronized (LogStore.class) {
			// All rows go in one transaction, duplicate timestamps are skipped, and endTransaction
			// in the finally block rolls everything back if an exception escapes before
			// setTransactionSuccessful.
			db.beginTransaction();

			try {
				for (final LogEntry entry : entries) {
					final ContentValues values = new ContentValues();

					values.put("_timestamp", entry.timestamp);
					values.put("packageName", entry.packageName);
					values.put("start", entry.start);

					db.insertWithOnConflict("log", null, values, SQLiteDatabase.CONFLICT_IGNORE);
				}

				db.setTransactionSuccessful();
			} finally {
				db.endTransaction();
			}
		}
	}

	public void deleteOld() {
		final Calendar from = threeMonthsAgo();

		synchronized (LogStore.class) {
			// Uses the same cutoff as getBuckets, so pruned rows are ones the buckets would skip
			// anyway.
			db.delete("log", "_timestamp< ?", new String[]{Long.toString(from.getTimeInMillis())});
		}
	}

	/**
	 * unit is a Calendar field such as Calendar.DAY_OF_MONTH; with null packageName all packages
	 * are counted. Rows arrive in ascending order, and each slot from three months ago through the
	 * one containing now gets exactly one bucket, including empty ones.
	 */
	public List<Bucket> getBuckets(String packageName, int unit) {

		final long to = System.currentTimeMillis();

		Cursor cursor = null;

		synchronized (LogStore.class) {
			try {
				if (packageName == null) {
					cursor = db.query("log", timestampColumns, null, null, null, null, "_timestamp ASC");
				} else {
					cursor = db.query("log", timestampColumns, "packageName=?", new String[]{packageName}, null, null, "_timestamp ASC");
				}

				final List<Bucket> buckets = new ArrayList<Bucket>();

				// go back three months
				final Calendar from = threeMonthsAgo();
				final Calendar slotEnd = (Calendar) from.clone();
				slotEnd.add(unit, 1);
				Bucket last = null;

				long timestamp;

				while (cursor.moveToNext()) {
					timestamp = cursor.getLong(0);

					// Rows older than the window may remain if deleteOld has not run yet.
					if (timestamp < from.getTimeInMillis()) {
						// skip
					} else {
						// Advances the window over slots with no entries. With daily units from
						// Jan 1, entries at Jan 1 10:00 and Jan 3 09:00 give Jan 1 count 1, then
						// an empty Jan 2 bucket, then Jan 3 count 1. The start check stops the
						// already-filled Jan 1 slot from being added twice.
						while (timestamp >= slotEnd.getTimeInMillis()) {
							if (last == null || last.start != from.getTimeInMillis()) {
								buckets.add(new Bucket(from.getTimeInMillis()));
							}

							from.add(unit, 1);
							slotEnd.add(unit, 1);
							last = null;
						}

						if (timestamp >= from.getTimeInMillis() && timestamp < slotEnd.getTimeInMillis()) {
							if (last == null) {
								last = new Bucket(from.getTimeInMillis());
								buckets.add(last);
							}

							last.increment();
						} else {
							// Unreachable while rows are sorted ascending, because the loop above
							// always leaves the timestamp inside [from, slotEnd).
							throw new IllegalStateException("!(timestamp >= from.getTimeInMillis() && timestamp < slotEnd.getTimeInMillis())");
						}
					}
				}

				long offset = 0;

				for (int i = 0; i < buckets.size(); i++) {
					final Bucket bucket = buckets.get(i);

					if (i < buckets.size() - 1 || bucket.start + offset < to) {

						if (i >= buckets.size() - 1) {
							offset += 0;
						}

						bucket.start += offset;
					}
				}

				// fill up last entries

				if (last != null) {
					// The slot holding the last entry already has its bucket, so step past it
					// before padding.
					from.add(unit, 1);
					slotEnd.add(unit, 1);
					last = null;
				}

				// Pads with empty buckets for every slot after the last entry until the one that
				// contains now.
				while (to >= slotEnd.getTimeInMillis()) {
					buckets.add(new Bucket(from.getTimeInMillis()));

					from.add(unit, 1);
					slotEnd.add(unit, 1);
					last = null;
				}

				// Adds the bucket for the slot containing now, so the list ends at the present.
				if (to >= from.getTimeInMillis() && to < slotEnd.getTimeInMillis()) {
					if (last == null) {
						buckets.add(new Bucket(from.getTimeInMillis()));
					} else {
						buckets.add(last.withStart(to));
					}
				}

				return buckets;
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}
		}
	}

	/**
	 * Returns this package's row count divided by the days since the start value of its
	 * earliest-timestamp row, using at least 1 day. For example, 30 rows with a start 10 days ago
	 * give 3.0, and no rows give 0.
	 */
	public double getDailyRate(String packageName) {
		final long now = System.currentTimeMillis();

		double factor;

		synchronized (LogStore.class) {
			final Cursor cursor = db.query("log", startColumns, "packageName=?", new String[]{packageName}, null, null, "_timestamp ASC", "1");

			try {
				cursor.moveToFirst();

				if (cursor.isAfterLast()) {
					return 0;
				}

				final long diff = now - cursor.getLong(0);
				final long dayInMillis = TimeUnit.DAYS.toMillis(1);

				if (diff > dayInMillis) {
					factor = (double) diff / dayInMillis;
				} else {
					// to top it off
					factor = 1;
				}

				return DatabaseUtils.queryNumEntries(db, "log", "packageName=?", new String[]{packageName}) / factor;
			} finally {
				cursor.close();
			}
		}
	}

	public HashMap<String, Double> getDailyRates() {
		final long now = System.currentTimeMillis();
		long diff;
		final long dayInMillis = TimeUnit.DAYS.toMillis(1);
		final HashMap<String, Double> rates = new HashMap<String, Double>();

		synchronized (LogStore.class) {
			// One grouped query computes the same rate for every package, but it uses the smallest
			// start of each group rather than the start of the earliest row.
			final Cursor cursor = db.rawQuery("SELECT packageName, MIN(start) , COUNT(_timestamp) FROM log GROUP BY packageName", null);

			try {
				String packageName;
				double factor;

				while (cursor.moveToNext()) {
					packageName = cursor.getString(0);

					diff = now - cursor.getLong(1);

					if (diff > dayInMillis) {
						factor = (double) diff / dayInMillis;
					} else {
						// to top it off
						factor = 1;
					}

					rates.put(packageName, cursor.getLong(2) / factor);
				}
			} finally {
				cursor.close();
			}
		}

		return rates;
	}

	/**
	 * Returns the newest entry for the package, or null if there is none; the column indexes
	 * follow the table's creation order of _timestamp, packageName and start.
	 */
	public LogEntry getLatest(String packageName) {
		synchronized (LogStore.class) {

			final Cursor cursor = db.query("log", null, "packageName=?", new String[]{packageName}, null, null, "_timestamp DESC", "1");

			cursor.moveToFirst();

			LogEntry entry = null;

			if (!cursor.isAfterLast()) {
				entry = new LogEntry(cursor.getLong(0), cursor.getString(1), cursor.getLong(2));
			}

			cursor.close();

			return entry;
		}
	}

	public boolean isEmpty() {
		synchronized (LogStore.class) {
			final Cursor cursor = db.query("log", timestampColumns, null, null, null, null, null, "1");

			// True when the table holds no row at all.
			final boolean result = cursor == null || !cursor.moveToNext();

			if (cursor != null) {
				cursor.close();
			}

			return result;
		}
	}

	/**
	 * Same check as isEmpty, restricted to one package name.
	 */
	public boolean isPackageEmpty(String packageName) {
		synchronized (LogStore.class) {
			final Cursor cursor = db.query("log", timestampColumns, "packageName=?", new String[]{packageName}, null, null, null, "1");

			final boolean result = cursor == null || !cursor.moveToNext();

			if (cursor != null) {
				cursor.close();
			}

			return result;
		}
	}

	/**
	 * Returns this so the result can be chained.
	 */
	public LogStore open() {
		synchronized (LogStore.class) {

			helper = new DatabaseHelper(context);

			try {
				db = helper.getWritableDatabase();
			} catch (final SQLiteException ex) {

				try {
					// A first failure to open is retried once after 500 ms; a second
					// SQLiteException propagates to the caller.
					Thread.sleep(500);
				} catch (final InterruptedException e) {
				}

				db = helper.getWritableDatabase();
			}

			boolean haveTable = false;

			Cursor cursor = null;

			try {
				// The table is looked up explicitly because onUpgrade never creates it, so an
				// upgraded database could lack it.
				cursor = db.rawQuery("SELECT name FROM sqlite_master WHERE type='table' AND name='log'", null);
				haveTable = cursor.moveToFirst();
			} finally {
				if (cursor != null) {
					cursor.close();
				}
			}

			if (!haveTable) {
				db.execSQL("create table log (_timestamp REAL primary key, packageName TEXT, start REAL )");
			}

			return this;
		}
	}
}
