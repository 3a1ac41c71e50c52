/*
 * Runs background upkeep through WorkManager. schedule enqueues three uniquely named works for
 * this worker, each tagged and given its tag as input data: two one-time works with linear and
 * exponential backoff, and one periodic work. doWork reads that tag and, on API 26 to 30, also
 * requests foreground mode with a notification. It asks MindService to check the service while the
 * screen is on, and otherwise runs a database cleanup at most once per day, keyed on a stored date
 * string. The two one-time tags return retry when the screen is off, which makes WorkManager run
 * them again.
 */
package de.syrero.android.mindleak;

import android.app.Notification;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Build;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.concurrent.futures.CallbackToFutureAdapter;
import androidx.work.BackoffPolicy;
import androidx.work.Data;
import androidx.work.ExistingPeriodicWorkPolicy;
import androidx.work.ExistingWorkPolicy;
import androidx.work.ForegroundInfo;
import androidx.work.OneTimeWorkRequest;
import androidx.work.PeriodicWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import com.google.common.util.concurrent.ListenableFuture;

import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.util.Tracker;
import de.syrero.android.mindleak.util.VersionMigrator;

import java.text.DateFormat;
import java.text.Format;
import java.util.Date;
import java.util.Locale;
import java.util.Random;
import java.util.concurrent.Future;
import java.util.concurrent.TimeUnit;

public class MindJob extends Worker implements ExcludedApps {

	/**
	 * Each work gets a random initial delay: under 100000 ms for the one-time works and under
	 * 300000 ms for the periodic one.
	 */
	public static void schedule(Context context) {

		Random ran = new Random();
		WorkManager workManager = WorkManager.getInstance(context);

		{
			Data.Builder builder = new Data.Builder();
			builder.putString("tag", "retry_linear");

			// With KEEP, a request is dropped while a work with the same unique name is still
			// pending or running. Linear backoff from 300000 ms waits 5, 10, then 15 minutes
			// across successive retries.
			workManager.enqueueUniqueWork("retry_linear", ExistingWorkPolicy.KEEP,
					new OneTimeWorkRequest.Builder(MindJob.class).setBackoffCriteria(BackoffPolicy.LINEAR,
							300000L, TimeUnit.MILLISECONDS).setInitialDelay(
							ran.nextInt(100000), TimeUnit.MILLISECONDS).setInputData(builder.build()).addTag("retry_linear").build());
		}

		{
			Data.Builder builder = new Data.Builder();
			builder.putString("tag", "retry_exponential");

			// Exponential backoff from 5 minutes doubles on each retry: 5, 10, 20, 40 minutes, up
			// to WorkManager's upper limit.
			workManager.enqueueUniqueWork("retry_exponential", ExistingWorkPolicy.KEEP,
					new OneTimeWorkRequest.Builder(MindJob.class).setBackoffCriteria(BackoffPolicy.EXPONENTIAL,
							300000L, TimeUnit.MILLISECONDS).setInitialDelay(
							ran.nextInt(100000), TimeUnit.MILLISECONDS).setInputData(builder.build()).addTag("retry_exponential").build());
		}

		{ // every 15 min.
			Data.Builder builder = new Data.Builder();
			builder.putString("tag", "periodic_15");

			// The period and the flex are both 15 minutes, so a run may fall anywhere within each
			// period. doWork never returns retry for this tag, so the 900000 ms backoff is never
			// used.
			workManager.enqueueUniquePeriodicWork("periodic_15", ExistingPeriodicWorkPolicy.KEEP,
					new PeriodicWorkRequest.Builder(MindJob.class, 15, TimeUnit.MINUTES,
					15, TimeUnit.MINUTES).setInitialDelay(ran.nextInt(300000), TimeUnit.MILLISECONDS).setBackoffCriteria(BackoffPolicy.LINEAR,
							900000L, TimeUnit.MILLISECONDS).setInputData(builder.build()).addTag("periodic_15").build());
		}
	}

	public MindJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@NonNull
	@Override
	public ListenableFuture<ForegroundInfo> getForegroundInfoAsync() {
		Data data = getInputData();
		Context context = getApplicationContext();
		String tag = data.getString("tag");

		SystemUtils.createBackgroundChannel(context);
		return CallbackToFutureAdapter.getFuture(completer -> {
			Notification notification = MindService.createForegroundNotification(context, "job " + tag);
			completer.set(new ForegroundInfo(1340, notification));
			return "getForegroundInfoAsync";
		});
	}

	/**
	 * Does the same as the lambda in getForegroundInfoAsync, as a static helper that receives the
	 * completer.
	 */
	public static Object createForegroundInfo(Context context, String tag, CallbackToFutureAdapter.Completer completer) {
		Notification notification = MindService.createForegroundNotification(context, "job " + tag);
		completer.set(new ForegroundInfo(1340, notification));
		return "getForegroundInfoAsync";
	}

	@Override
	public Result doWork() {
		Data data = getInputData();
		Context context = getApplicationContext();
		String tag = data.getString("tag");

		Future<?> future = null;
		// Foreground mode is only requested on API 26 through 30. Its future is kept so that the
		// finally block can wait for it.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O && Build.VERSION.SDK_INT < Build.VERSION_CODES.S) {
			SystemUtils.createBackgroundChannel(context);
			Notification notification = MindService.createForegroundNotification(context, "job " + tag);
			future = setForegroundAsync(new ForegroundInfo(1340, notification));
		}

		boolean success = true;
		try {
			Tracker.getInstance(context).track("MindJob", "start " + tag);

			// With the screen on, a true result from checkService ends the job with success and
			// skips the daily cleanup. With the screen off, the two retry jobs report failure, so
			// they are rescheduled through their backoff. The periodic job is not.
			if (SystemUtils.isScreenOn(context)) {
				if (MindService.checkService(context, tag, true)) {
					return Result.success();
				}
			} else if (tag.equals("retry_linear")) {
				success = false;
			} else if (tag.equals("retry_exponential")) {
				success = false;
			}

			SharedPreferences prefs = SystemUtils.getPreferences(context);

			{
				// Cleanup runs at most once per calendar day. Today's date in the US SHORT format
				// is compared with the stored dbLastClean string, and a missing or different value
				// starts the cleanup.
				Format format = DateFormat.getDateInstance(DateFormat.SHORT, Locale.US);
				String now = format.format(new Date());
				String last = prefs.getString("dbLastClean", null);
				if (last == null || !last.equals(now)) {
					// Migration runs before the database is opened, and only on days when the
					// cleanup runs.
					VersionMigrator.migrate(context);
					LogStore db = new LogStore(context);

					// Database errors are only logged, and the store is closed in every case.
					// dbLastClean is written afterwards even when the cleanup failed, so it is not
					// tried again the same day.
					try {
						db.open();
						db.deleteOld();
					} catch (Exception e) {
						Log.w("mindleak", "db issue", e);
					} finally {
						db.close();
					}

					SharedPreferences.Editor editor = prefs.edit();
					editor.putString("dbLastClean", now);
					editor.apply();
				}
			}

		} catch (Exception e) {
			Log.w("mindleak", "MindJob " + tag, e);
		} finally {
			Tracker.getInstance(context).track("MindJob", "end0 " + tag);
			// Blocks until the foreground request completes before the work returns. Any failure
			// while waiting is ignored.
			if (future != null) {
				try {
					future.get();
				} catch (Exception ignored) {

				}
			}
			Tracker.getInstance(context).track("MindJob", "end1 " + tag);
		}

		return success ? Result.success() : Result.retry();
	}
}
