/*
 * Reminds the user about unfinished setup. scheduleReminder replaces any queued reminder work with
 * a single run one minute later. doWork then checks stored flags and granted permissions and, when
 * a requirement is missing, posts a notification that opens MindLeak. No notification is posted
 * while PremiseFragment.resumed is true, on API 33 and up, or when notifications are disabled for
 * the app. Every reminder work carries the "reminder" tag, which cancelReminder uses to remove it.
 */
package de.syrero.android.mindleak;

import android.app.Notification;
import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Build;
import android.provider.Settings;
import android.util.Log;

import androidx.annotation.NonNull;
import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;
import androidx.work.Data;
import androidx.work.OneTimeWorkRequest;
import androidx.work.WorkManager;
import androidx.work.Worker;
import androidx.work.WorkerParameters;

import app.premise.PremiseFragment;
import de.syrero.android.mindleak.util.SystemUtils;

import java.util.concurrent.TimeUnit;

public class SetupReminderJob extends Worker implements ExcludedApps {

	/**
	 * Any Throwable from WorkManager is caught and only logged, so callers never see it.
	 */
	public static void cancelReminder(Context context) {
		WorkManager workManager = WorkManager.getInstance(context);

		try {
			workManager.cancelAllWorkByTag("reminder");
		} catch (Throwable e) {
			Log.w("mindleak", "FirebaseJobDispatcher.cancel", e);
		}
	}

	public static void showReminderNotification(Context context) {
		// Returns before any channel or notification is created.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.TIRAMISU) {
			return;
		}

		SystemUtils.createReminderChannel(context);

		// launch application
		Intent notificationIntent = new Intent("", null, context, MindLeak.class);
		// The explicit component selects MindLeak. FLAG_ACTIVITY_NEW_TASK lets the activity start
		// from a context that is not an activity.
		notificationIntent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		// Request code 0 with FLAG_UPDATE_CURRENT reuses a matching PendingIntent and updates its
		// extras. The remaining flags come from SystemUtils.getPendingIntentFlags(false).
		PendingIntent launchIntent = PendingIntent.getActivity(context, 0, notificationIntent,
				PendingIntent.FLAG_UPDATE_CURRENT | SystemUtils.getPendingIntentFlags(false));

		Bitmap icon = BitmapFactory.decodeResource(context.getResources(), R.drawable.launcher_splash);

		Notification notification = new NotificationCompat.Builder(context, "reminder").setPriority(NotificationCompat.PRIORITY_HIGH)
				.setCategory(NotificationCompat.CATEGORY_ERROR)
				.setSmallIcon(R.drawable.ic_notification).setContentTitle(context.getString(R.string.notification_reminder))
				.setAutoCancel(true).setColor(context.getResources().getColor(R.color.accent)).setLargeIcon(icon)
				.setContentIntent(launchIntent).build();
		NotificationManagerCompat notificationManager = NotificationManagerCompat.from(context);

		// The fixed id 1341 makes a new reminder replace one that is still showing, and
		// setAutoCancel clears it when tapped. Nothing is posted when notifications are disabled.
		if (notificationManager.areNotificationsEnabled()) {
			notificationManager.notify(1341, notification);
		}
	}

	public static void scheduleReminder(Context context) {
		WorkManager workManager = WorkManager.getInstance(context);

		try {
			// Cancelling first means repeated calls restart the one-minute delay instead of
			// stacking reminders.
			workManager.cancelAllWorkByTag("reminder");
		} catch (Throwable e) {
			Log.w("mindleak", "FirebaseJobDispatcher.cancel", e);
		}

		{
			Data.Builder builder = new Data.Builder();
			builder.putString("tag", "reminder");
			workManager.enqueue(new OneTimeWorkRequest.Builder(
					SetupReminderJob.class).setInitialDelay(1, TimeUnit.MINUTES).setInputData(builder.build()).addTag("reminder").build());
		}
	}

	public SetupReminderJob(@NonNull Context context, @NonNull WorkerParameters workerParams) {
		super(context, workerParams);
	}

	@Override
	@NonNull
	public Worker.Result doWork() {
		Context context = getApplicationContext();

		SharedPreferences prefs = SystemUtils.getPreferences(context);

		// A reminder is due only when PremiseFragment.resumed is false and at least one
		// requirement is missing. The requirements are: privacyPolicy accepted,
		// privacyPolicyCamera accepted, usage access, overlay permission, and camera permission
		// when the mode is 0. For example, with everything granted except the camera, mode 0
		// triggers the reminder but any other mode does not.
		boolean showReminderNotification = !PremiseFragment.resumed.get()
				&& (!prefs.getBoolean("privacyPolicy", false) || !SystemUtils.hasUsageAccess(context)
						|| !Settings.canDrawOverlays(context) || !prefs.getBoolean("privacyPolicyCamera", false)
						|| (prefs.getInt("mode", OverlayWindow.defaultMode()) == 0 && !SystemUtils.hasCameraPermission(context)));

		if (showReminderNotification) {
			showReminderNotification(context);
		}

		// Always returns success, so each scheduleReminder call leads to at most one check and
		// never to a retry.
		return Result.success();
	}
}
