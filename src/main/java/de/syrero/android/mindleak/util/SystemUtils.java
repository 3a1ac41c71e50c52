/*
 * Static helpers used across the app: notification permission and channel checks and creation,
 * starting services on every API level, raw resource loading, drawable tinting, video texture
 * scaling, app and launcher lookups with a label cache, theme mode mapping, permission requests
 * and network checks. Many methods branch on Build.VERSION.SDK_INT so that API-specific calls run
 * only on levels that have them. Channel creation runs from createBackgroundChannel and
 * createReminderChannel through createNotificationChannel into buildNotificationChannel.
 * getPreferences names the single preferences file that UpgradeTasks and VersionMigrator also use.
 * labelCache is shared mutable state, guarded by synchronizing on the map itself.
 */
package de.syrero.android.mindleak.util;

import android.Manifest;
import android.annotation.TargetApi;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.app.PendingIntent;
import android.content.ActivityNotFoundException;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ApplicationInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.pm.PackageManager.NameNotFoundException;
import android.content.pm.ResolveInfo;
import android.content.res.ColorStateList;
import android.graphics.Matrix;
import android.graphics.PorterDuff;
import android.graphics.drawable.Drawable;
import android.media.AudioAttributes;
import android.media.AudioManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.provider.Settings;
import android.util.Log;
import android.util.TypedValue;
import android.view.Display;
import android.view.TextureView;
import android.view.WindowManager;
import android.widget.LinearLayout;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatDelegate;
import androidx.core.app.NotificationManagerCompat;
import androidx.core.graphics.drawable.DrawableCompat;

import app.premise.WidgetUtils;
import de.syrero.android.mindleak.DrawableIds;
import de.syrero.android.mindleak.ExcludedApps;
import de.syrero.android.mindleak.MindLeak;
import de.syrero.android.mindleak.R;
import de.syrero.android.mindleak.TextColorRes;

import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Field;
import java.lang.reflect.Method;
import java.text.Collator;
import java.util.ArrayList;
import java.util.Collections;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;

public class SystemUtils extends WidgetUtils implements ExcludedApps
{
    /**
     * Locale-sensitive comparer for the default locale. AppInfo.compareTo uses it, so app lists
     * sort by label in natural order rather than by raw char codes.
     */
    public static final Collator collator = Collator.getInstance();

    /**
     * Checks three gates in API order and stops at the first that fails: app notifications on N
     * and later, the channel on O and later, and the channel's group on P and later. Below N it
     * always returns true. Example: on API 28, with notifications on but the channel set to
     * importance NONE, isChannelEnabled returns false and the group check is skipped.
     */
    public static boolean canShowNotifications (Context context, final String channelId)
    {
        int sdk = Build.VERSION.SDK_INT;

        boolean can = true;

        if (sdk >= Build.VERSION_CODES.N)
        {
            can = areNotificationsEnabled(context);
        }
        if (can && sdk >= Build.VERSION_CODES.O)
        {
            can = isChannelEnabled(context, channelId);
        }
        if (can && sdk >= Build.VERSION_CODES.P)
        {
            can = isChannelGroupEnabled(context, channelId);
        }

        return can;
    }

    @TargetApi(Build.VERSION_CODES.N)
    public static boolean areNotificationsEnabled (Context context)
    {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        return notificationManager.areNotificationsEnabled ();
    }

    @TargetApi(Build.VERSION_CODES.O)
    public static boolean isChannelEnabled (Context context, final String channelId)
    {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);
        NotificationChannel channel  = notificationManager.getNotificationChannel(channelId);

        // A channel that was never created counts as disabled, the same as one set to importance
        // NONE.
        return !(channel == null || channel.getImportance () == NotificationManager.IMPORTANCE_NONE);
    }

    @TargetApi(Build.VERSION_CODES.P)
    public static boolean isChannelGroupEnabled (Context context, final String channelId)
    {
        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        boolean allowed = false; // return false if channel was not registered before

        NotificationChannel channel = notificationManager.getNotificationChannel (channelId);

        if (channel != null)
        {
            if (channel.getGroup () == null) allowed = true; // has group ID null so allowed, only channel matters...
            else
            {
                // The group is found by ID in the full group list. If the channel names a group ID
                // that is not in the list, allowed stays false.
                List <NotificationChannelGroup> groups = notificationManager.getNotificationChannelGroups ();

                for (NotificationChannelGroup group : groups)
                {
                    if (group.getId ().equals (channel.getGroup ()))
                    {
                        allowed = !group.isBlocked (); // group found, so allowed unless the group is blocked

                        break;
                    }
                }
            }
        }

        return allowed;
    }

    public static boolean isOnExternalStorage (Context context)
    {
        PackageManager packageManager = context.getPackageManager ();
        boolean on = false;

        try
        {
            PackageInfo packageInfo = packageManager.getPackageInfo(context.getPackageName(), 0);
            // Tests only the FLAG_EXTERNAL_STORAGE bit of this app's own flags. Both caught
            // exceptions leave the result false.
            on = ((packageInfo.applicationInfo.flags & ApplicationInfo.FLAG_EXTERNAL_STORAGE) == ApplicationInfo.FLAG_EXTERNAL_STORAGE);
        }
        catch (NameNotFoundException | RuntimeException ignored)
        {
        }

        return on;
    }

    public static boolean isScreenOn (Context context)
    {
        WindowManager windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        Display display = windowManager.getDefaultDisplay();

        // Only STATE_ON counts. STATE_OFF, STATE_DOZE and every other display state give false.
        return display.getState () == Display.STATE_ON;
    }

    /**
     * Reads the whole raw resource into memory by appending each chunk of up to 16 KB to a new
     * array, so every read copies all the bytes read so far. On IOException it logs and returns
     * whatever was read before the failure. An empty resource gives a zero-length array.
     */
    public static byte[] loadRawFile (Context context, int id)
    {
        byte[] bytes = new byte[0];

        InputStream is = context.getResources().openRawResource (id);
        try
        {
            byte [] buf = new byte[16 * 1024];

            while (true)
            {
                int read = is.read(buf);

                if (read < 0) break;

                byte [] array = new byte[bytes.length + read];
                System.arraycopy (bytes, 0, array, 0, bytes.length);
                System.arraycopy (buf, 0, array, bytes.length, read);

                bytes = array;
            }
        }
        catch (IOException e)
        {
            Log.w ("mindleak", "loadRawFile " + id, e);
        }
        finally
        {
            // Closing here releases the stream on both the normal path and the error path. Errors
            // from close are ignored.
            if (is != null) try { is.close (); } catch (IOException ignored) {}
        }

        return bytes;
    }

    /**
     * Uses the same chunked read as loadRawFile and decodes the result as UTF-8. When reading
     * fails it returns null instead of partial text.
     */
    public static String loadRawTextFile (Context context, int id)
    {
        InputStream is = context.getResources().openRawResource (id);
        try
        {
            byte [] bytes = new byte[0];
            byte [] buf = new byte[16 * 1024];

            while (true)
            {
                int read = is.read(buf);

                if (read < 0) break;

                byte [] array = new byte[bytes.length + read];
                System.arraycopy (bytes, 0, array, 0, bytes.length);
                System.arraycopy (buf, 0, array, bytes.length, read);

                bytes = array;
            }

            return new String (bytes, "UTF-8");
        }
        catch (IOException e)
        {
            Log.w ("mindleak", "loadRawTextFile " + id, e);
        }
        finally
        {
            if (is != null) try { is.close (); } catch (IOException ignored) {}
        }

        return null;
    }

    /**
     * Reports whether the URI saved under the recordedVideo preference can still be opened. Each
     * of these gives false: a missing preference, a value equal to the fixed android.resource URI
     * built from this package's name, an unopenable URI, or any exception.
     */
    public static boolean localVideoExists (Context context, SharedPreferences pref)
    {
        String videoUri = pref.getString ("recordedVideo", null);

        if (videoUri != null && !videoUri.equals (Uri.parse("android.resource://" + context.getPackageName () + "/2131689475").toString ()))
        {
            ContentResolver resolver = context.getContentResolver ();
            try
            {
                // Opening the stream and closing it at once is the existence check. A null stream
                // also counts as missing.
                InputStream is = resolver.openInputStream(Uri.parse(videoUri));

                if (is != null)
                {
                    is.close ();

                    return true;
                }
            }
            catch (Exception e)
            {
                Log.w ("mindleak", "localVideoExists", e);
            }
        }

        return false;
    }

    /**
     * Builds a channel but does not register it. Lockscreen visibility is always secret. A null
     * soundUri makes the channel silent, and a null vibrate array turns vibration off. The badge
     * ends up as showBadge, because the later setShowBadge call overrides the earlier false.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static NotificationChannel buildNotificationChannel (String channelId, String channelName, String description, int importance,
                                                                boolean blink, int color, String soundUri, int audioStream, long[] vibrate, boolean showBadge)
    {
        NotificationChannel channel = new NotificationChannel (channelId, channelName, importance);

        channel.setDescription (description);
        channel.enableLights (blink);
        channel.setLightColor (color);
        channel.setLockscreenVisibility (Notification.VISIBILITY_SECRET);
        channel.setShowBadge (false);

        if (soundUri != null)
        {
            // The legacy stream type carries audioStream, for example
            // AudioManager.STREAM_NOTIFICATION, into the channel's audio attributes.
            AudioAttributes attr = new AudioAttributes.Builder().setLegacyStreamType (audioStream).build ();
            channel.setSound (Uri.parse (soundUri), attr);
        }
        else
        {
            // Passing null for both clears the default notification sound instead of leaving it
            // enabled.
            channel.setSound (null, null);
        }

        channel.enableVibration (vibrate != null);

        if (vibrate != null)
        {
            channel.setVibrationPattern (vibrate);
        }

        channel.setShowBadge (showBadge);

        return channel;
    }

    /**
     * Below O it calls plain startService. From O on, the start is posted to the main looper, so
     * it runs on the UI thread after this method returns. If posting throws, the start runs
     * directly on the calling thread instead.
     */
    public static void startServiceSafely(final Context context, final Intent intent)
    {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O)
        {
            context.startService (intent);
        }
        else
        {
            try
            {
                Handler handler = new Handler (Looper.getMainLooper ());
                handler.post (new Runnable ()
                {
                    @Override
                    public void run()
                    {
                        startForegroundServiceCompat (context, intent);
                    }
                });
            }
            catch (Throwable e)
            {
                startForegroundServiceCompat (context, intent);//try it anyway...
            }
        }
    }

    /**
     * Calls Context.startForegroundService by reflection and falls back to startService when the
     * lookup or the call throws. If the fallback also fails, the error is dropped, so callers get
     * no sign that the service did not start.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void startForegroundServiceCompat(Context context, Intent intent)
    {
        try
        {
            Method m = Context.class.getMethod ("startForegroundService", Intent.class);
            m.invoke (context, intent);
        }
        catch (Throwable e1)
        {
            try
            {
                context.startService (intent);
            }
            catch (Exception ignored)
            {
            }
        }
    }

    /**
     * Loads the drawable through Resources.getDrawable without a theme, then applies the
     * disabled-state tint from tintDrawable.
     */
    public static Drawable getTintedDrawable (Context context, int id)
    {
        Drawable d = context.getResources().getDrawable (id);

        return tintDrawable (d);
    }

    /**
     * Tints by state. Disabled gets 0x7F000000, black at about half opacity, laid over the
     * drawable's own pixels by SRC_ATOP. Every other state gets fully transparent 0, which
     * SRC_ATOP leaves unchanged. Null input returns null. The result is the wrapped drawable, so
     * callers must use the returned object and not the argument.
     */
    public static Drawable tintDrawable (Drawable d)
    {
        if (d == null) return null;

        // ColorStateList uses the first state set that matches. The empty set matches any state,
        // so it must stay last or it would hide the disabled entry.
        int states[][] =
        {
            { -android.R.attr.state_enabled },
                {}
        };

        int colors[] = { 0x7F000000, 0 };

        ColorStateList colorList = new ColorStateList(states, colors);

        d = DrawableCompat.wrap (d);
        DrawableCompat.setTintList (d, colorList);
        DrawableCompat.setTintMode(d, PorterDuff.Mode.SRC_ATOP);

        return d;
    }

    public static Drawable getBackgroundTintedDrawable (Context context, int id)
    {
        Drawable d = context.getDrawable (id);
        // Makes a copy from the constant state and mutates it, so the tint does not change other
        // drawables loaded from the same resource, which would otherwise share that state.
        d = d.getConstantState ().newDrawable ().mutate ();
        d = tint (d, context.getResources ().getColor(R.color.onBackground));
        return d;
    }

    /**
     * Fits video into the view by setting a scale matrix about the view's centre. First the video
     * is sized to the view's width: for landscape the height equals the view width and the width
     * grows by the aspect ratio. The branches then choose the x and y scales. Example: a 1000x1000
     * view and 2000x1000 video give ratio 0.5 and a calculated size of 2000x1000. Only the last
     * width test matches, so xScale is 2 and yScale is 1, around x 500. A zero size makes the
     * float divisions yield infinity or NaN.
     */
    public static void scaleTextureView (TextureView view, int videoWidth, int videoHeight)
    {
        int viewWidth = view.getWidth();
        int viewHeight = view.getHeight();

        // For positive sizes this is always the short side over the long side, so it lies in (0,
        // 1], and square video gives 1.
        float actualRatio = (videoWidth < videoHeight) ? videoWidth / (float) videoHeight : (videoWidth > videoHeight) ? videoHeight / (float) videoWidth : 1;
        float calculatedWidth = (videoWidth < videoHeight) ? viewWidth : (videoWidth > videoHeight) ? viewWidth / actualRatio : viewWidth;
        float calculatedHeight = (videoWidth < videoHeight) ? viewWidth / actualRatio : (videoWidth > videoHeight) ? viewWidth : viewWidth;

        float xScale;
        float yScale;

        if ((calculatedWidth > viewWidth && calculatedHeight > viewHeight))
        {
            xScale = calculatedWidth / viewWidth;
            yScale = calculatedHeight / viewHeight;
        }
        else if (calculatedWidth < viewWidth && calculatedHeight < viewHeight)
        {
            xScale = viewHeight / calculatedHeight;
            yScale = viewWidth / calculatedWidth;
        }
        else if (viewWidth > calculatedWidth)
        {
            xScale = 1;
            yScale = (viewWidth / calculatedWidth) / (viewHeight / calculatedHeight);
        }
        else if (viewHeight > calculatedHeight)
        {
            xScale = (viewHeight / calculatedHeight) / (viewWidth / calculatedWidth);
            yScale = 1;
        }
        else if (viewHeight < calculatedHeight)
        {
            xScale = 1;
            yScale = calculatedHeight / viewHeight;
        }
        else if (viewWidth < calculatedWidth)
        {
            xScale = calculatedWidth / viewWidth;
            yScale = 1;
        }
        else
        {
            xScale = 1;
            yScale = 1;
        }

        int x = viewWidth / 2;
        int y = viewHeight / 2;

        Matrix matrix = new Matrix();
        matrix.setScale (xScale, yScale, x, y);
        view.setTransform (matrix);
        // Sets the layout size to the view's current size, so the view must already be laid out.
        // Before layout, getWidth and getHeight return 0.
        view.setLayoutParams (new LinearLayout.LayoutParams (viewWidth, viewHeight));
    }

    /**
     * On O and later, registers the low-importance background channel with no lights, no sound and
     * no vibration. If the channel already exists it is left unchanged; see
     * createNotificationChannel.
     */
    public static void createBackgroundChannel (Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create android channel for Android 8 and above
            String channelId = "background";
            String channelName = context.getString (R.string.notification_background);
            String description = context.getString (R.string.notification_background_description);
            createNotificationChannel(context, channelId, channelName, description, NotificationManagerCompat.IMPORTANCE_LOW, false, 0, null, AudioManager.STREAM_NOTIFICATION, null);
        }
    }

    /**
     * Runs once, on the app's very first start: creates the background and reminder notification
     * channels, as setup does.
     */
    public static void initFirstStart (Context context)
    {
        createBackgroundChannel (context);
        createReminderChannel (context);
    }

    /**
     * Reads the theme preference, whose default "0" means automatic, and applies it app-wide
     * through AppCompat's default night mode.
     */
    public static void applyThemeMode (Context context)
    {
        SharedPreferences pref = getPreferences (context);

        AppCompatDelegate.setDefaultNightMode(themeModeToNightMode(pref.getString ("theme", "0")));
    }

    /**
     * Same as createBackgroundChannel, but the reminder channel is registered with high
     * importance.
     */
    public static void createReminderChannel (Context context)
    {
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
        {
            // create android channel for Android 8 and above
            String channelId = "reminder";
            String channelName = context.getString (R.string.notification_reminder);
            String description = context.getString (R.string.notification_reminder_description);
            createNotificationChannel(context, channelId, channelName, description, NotificationManagerCompat.IMPORTANCE_HIGH, false, 0, null, AudioManager.STREAM_NOTIFICATION, null);
        }
    }

    /**
     * Maps the stored theme string. "0" follows the system on Q and later but follows battery
     * saver before Q. "1" forces light and "2" forces dark. Any other value gives unspecified. A
     * null argument throws NullPointerException from equals.
     */
    public static int themeModeToNightMode(String themeMode)
    {
        String VALUE_THEME_MODE_AUTO = "0";
        String VALUE_THEME_MODE_LIGHT = "1";
        final String VALUE_THEME_MODE_DARK = "2";

        if (themeMode.equals(VALUE_THEME_MODE_AUTO))
        {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.Q)
            {
                return AppCompatDelegate.MODE_NIGHT_FOLLOW_SYSTEM;
            }
            else
            {
                return AppCompatDelegate.MODE_NIGHT_AUTO_BATTERY;
            }
        }
        else if (themeMode.equals(VALUE_THEME_MODE_LIGHT))
        {
            return AppCompatDelegate.MODE_NIGHT_NO;
        }
        else if (themeMode.equals(VALUE_THEME_MODE_DARK))
        {
            return AppCompatDelegate.MODE_NIGHT_YES;
        }

        return AppCompatDelegate.MODE_NIGHT_UNSPECIFIED; // unknown theme value
    }

    /**
     * Registers a channel only if none with this ID exists yet, so later calls never change an
     * existing channel's settings. A null ID becomes "0", a null or empty name becomes "no name",
     * and names longer than 40 characters are cut to 40. The builder's badge flag is passed blink,
     * so badges show exactly when lights are on.
     */
    @TargetApi(Build.VERSION_CODES.O)
    public static void createNotificationChannel (Context context, String channelId, String channelName, String description, int importance,
                                                   boolean blink, int color, String soundUri, int audioStream, long[] vibrate)
    {
        if (channelId == null) channelId = "0";

        if (channelName == null || channelName.length () == 0) channelName = "no name";

        if (channelName.length () > 40) channelName = channelName.substring (0, 40);

        NotificationChannel channel = buildNotificationChannel (channelId, channelName, description, importance, blink,
                color, soundUri, audioStream, vibrate, blink);

        NotificationManager notificationManager = context.getSystemService(NotificationManager.class);

        if (notificationManager.getNotificationChannel (channelId) != null) return;

        try
        {
            notificationManager.createNotificationChannel (channel);
        }
        catch (IllegalArgumentException ignored)
        {
            // Retries once with the name "no name" when the system rejects the channel. A second
            // failure propagates to the caller.
            channel = buildNotificationChannel (channelId, "no name", description, importance, blink,
                    color, soundUri, audioStream, vibrate, blink);
            notificationManager.createNotificationChannel (channel); //try again...
        }
    }

    /**
     * One entry of an app list. label and icon stay null when they were not requested.
     * getLauncherApps sets multipleActivities for packages that have more than one launcher entry.
     */
    public static class AppInfo implements Comparable <AppInfo>
    {
        public String packageName;
        public String label;
        public Drawable icon;
        public boolean multipleActivities = false;

        /**
         * Orders entries by label through the shared collator, so labels must be set on both sides
         * before sorting.
         */
        @Override
        public int compareTo (AppInfo o)
        {
            return collator.compare (label, o.label);
        }
    }

    /**
     * Returns null for this app, for the current home app and for a package that is not installed.
     * When label is true, it also returns null for a package whose label is just its package name.
     * The icon flag only controls whether the icon is loaded.
     */
    public static AppInfo getAppInfo (Context context, String packageName, boolean label, boolean icon)
    {
        String homePackage = getHomePackage (context);

        if (packageName.equals (context.getPackageName ()) || packageName.equals (homePackage)) return null;

        PackageManager packageManager = context.getPackageManager ();

        try
        {
            ApplicationInfo info = packageManager.getApplicationInfo (packageName, 0);
            AppInfo app = new AppInfo ();
            if (label)
            {
                app.label = info.loadLabel (packageManager).toString();
                if (app.label.equals (packageName)) return null;
            }
            app.packageName = packageName;
            if (icon)
            {
                app.icon = info.loadIcon (packageManager);
            }
            return app;
        }
        catch (NameNotFoundException ignored)
        {
        }

        return null;
    }

    /**
     * Caches labels by package. A stored null marks a package whose label equals its name, and
     * containsKey tells that apart from a package not yet looked up. Packages that are not found
     * are not stored, so they are queried again on every call.
     */
    public static HashMap <String, String> labelCache = new HashMap <> ();

    public static String getAppLabel (Context context, String packageName)
    {
        // The lock also covers the package manager lookup, so concurrent callers wait for each
        // other's lookups.
        synchronized (labelCache)
        {
            String label = labelCache.get (packageName);

            if (label == null && !labelCache.containsKey (packageName))
            {
                PackageManager packageManager = context.getPackageManager();

                try
                {
                    ApplicationInfo info = packageManager.getApplicationInfo(packageName, 0);
                    label = info.loadLabel(packageManager).toString();
                    if (label.equals(packageName))
                    {
                        labelCache.put(packageName, null);

                        return null;
                    }
                    labelCache.put(packageName, label);
                }
                catch (NameNotFoundException ignored)
                {
                    return null;
                }
            }

            return label;
        }
    }

    /**
     * Returns the resource ID the attribute points to, not a resolved value. An attribute that is
     * unset, or that holds an inline value such as a literal color, has resourceId 0 and yields
     * the default.
     */
    public static int resolveThemeAttr(@NonNull Context context, int attrRes, int defaultIfUnresolved)
    {
        TypedValue typedValue = new TypedValue();

        context.getTheme ().resolveAttribute(attrRes, typedValue, true);

        if (typedValue.resourceId != 0)
        {
            return typedValue.resourceId;
        }

        return defaultIfUnresolved;
    }

    /**
     * Queries every launcher activity and merges them into one AppInfo per package, then sorts the
     * list by label. It skips this app, the home app and activities whose label equals their
     * package name. When a package appears again, its entry takes the application label and
     * multipleActivities is set. Icons are not loaded.
     */
    public static List <AppInfo> getLauncherApps (Context context)
    {
        PackageManager packageManager = context.getPackageManager ();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List <ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);

        ArrayList <AppInfo> list = new ArrayList <> (apps.size ());

        String homePackage = getHomePackage (context);
        String packageName = context.getPackageName ();

        HashMap <String, AppInfo> map = new HashMap <> ();

        for(ResolveInfo info : apps)
        {
            // The null check on activityInfo comes first, so its package name is read only when it
            // exists.
            if (info.activityInfo == null || info.activityInfo.packageName.equals (packageName) || info.activityInfo.packageName.equals (homePackage)) continue;

            AppInfo app = new AppInfo ();
            app.label = info.activityInfo.loadLabel (packageManager).toString();
            if (app.label.equals (info.activityInfo.packageName)) continue;
            app.packageName = info.activityInfo.packageName;

            AppInfo curr = map.get (app.packageName);

            // A repeat updates the first entry in place, so the list holds each package only once.
            if (curr != null)
            {
                curr.label = info.activityInfo.applicationInfo.loadLabel (packageManager).toString ();
                curr.multipleActivities = true;
                continue;
            }

            list.add (app);
            map.put (info.activityInfo.packageName, app);
        }

        Collections.sort (list);

        return list;
    }

    /**
     * Returns each launcher package once, in query order and unsorted. It excludes this app and
     * the home app, like getLauncherApps, but does not filter by label.
     */
    public static List <String> getLauncherPackages (Context context)
    {
        PackageManager packageManager = context.getPackageManager ();

        Intent mainIntent = new Intent(Intent.ACTION_MAIN, null);
        mainIntent.addCategory(Intent.CATEGORY_LAUNCHER);
        List <ResolveInfo> apps = packageManager.queryIntentActivities(mainIntent, 0);

        ArrayList <String> list = new ArrayList <> (apps.size ());

        String homePackage = getHomePackage (context);
        String packageName = context.getPackageName ();

        HashSet <String> map = new HashSet <> ();

        for(ResolveInfo info : apps)
        {
            if (info.activityInfo == null || info.activityInfo.packageName.equals (packageName) || info.activityInfo.packageName.equals (homePackage)) continue;

            String name = info.activityInfo.packageName;

            if (!map.contains (name))
            {
                list.add (name);
                map.add (info.activityInfo.packageName);
            }
        }

        return list;
    }

    /**
     * Resolves the default home activity. Returns its taskAffinity when that is set, otherwise its
     * packageName. Returns null when nothing resolves or a lookup throws.
     */
    public static String getHomePackage (Context context)
    {
        String packageName = null;

        try
        {
            PackageManager packageManager = context.getPackageManager();

            Intent intent = new Intent (Intent.ACTION_MAIN);
            intent.addCategory(Intent.CATEGORY_HOME);
            intent.addCategory(Intent.CATEGORY_DEFAULT);
            ResolveInfo info = packageManager.resolveActivity(intent, PackageManager.MATCH_DEFAULT_ONLY);

            if (info != null && info.activityInfo != null)
            {
                if (info.activityInfo.taskAffinity != null)
                {
                    packageName = info.activityInfo.taskAffinity;
                }
                else
                {
                    packageName = info.activityInfo.packageName;
                }
            }
        }
        catch (Exception e)
        {
            Log.w ("mindleak", "", e);
        }

        return packageName;
    }

    /**
     * Looks up two fields per index by reflection. For example, id 0 reads
     * DrawableIds.shape_overlay1 and TextColorRes.textcolor1, and id 2 reads the fields ending in
     * 3. The background int is returned as stored, while the text color is resolved through
     * Context.getColor. A missing field or failed lookup becomes an IllegalStateException. The
     * result is {background, color}.
     */
    public static int [] getOverlayColors (Context context, int id)
    {
        int background = 0;

        try
        {
            String fieldName = "shape_overlay" + (id + 1);
            Class<?> cls = DrawableIds.class;
            Field field = cls.getField(fieldName);
            background = field.getInt (null);
        }
        catch (Exception e)
        {
            throw new IllegalStateException ("didn't find R.color.color" + (id + 1), e);
        }

        int color = 0;

        try
        {
            String fieldName = "textcolor" + (id + 1);
            Class<?> cls = TextColorRes.class;
            Field field = cls.getField(fieldName);
            color = field.getInt (null);
            color = context.getColor (color);
        }
        catch (Exception e)
        {
            throw new IllegalStateException ("didn't find R.color.textcolor" + (id + 1), e);
        }

        return new int [] { background, color };
    }

    /**
     * Returns 0 below S. From S on, the flag comes from getPendingIntentMutability, so callers OR
     * this value into their PendingIntent flags.
     */
    public static int getPendingIntentFlags (boolean mutable)
    {
        int flags = 0;

        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.S)
        {
            flags = getPendingIntentMutability (mutable);
        }

        return flags;
    }

    @TargetApi(Build.VERSION_CODES.S)
    public static int getPendingIntentMutability (boolean mutable)
    {
        return (mutable ? PendingIntent.FLAG_MUTABLE : PendingIntent.FLAG_IMMUTABLE);
    }

    /**
     * All settings live in one private file named after the MindLeak class's simple name.
     */
    public static SharedPreferences getPreferences (Context context)
    {
        return context.getSharedPreferences (MindLeak.class.getSimpleName(), Context.MODE_PRIVATE);
    }

    /**
     * Returns true when the overlay permission is missing and the overlay settings screen for this
     * package was opened with request code 1222. Returns false when the permission is already
     * granted.
     */
    public static boolean requestOverlayPermission (Activity activity)
    {
        if (!Settings.canDrawOverlays(activity))
        {
            Intent i = new Intent (Settings.ACTION_MANAGE_OVERLAY_PERMISSION, Uri.parse("package:" + activity.getPackageName()));
            activity.startActivityForResult (i, 1222);

            return true;
        }

        return false;
    }

    public static boolean requestUsageAccess (Activity activity)
    {
        if (!hasUsageAccess (activity))
        {
            Intent i;
            // If no activity handles the package-specific form of this settings action, the
            // general usage-access screen opens instead, with the same request code 1223.
            try
            {
                i = new Intent (Settings.ACTION_USAGE_ACCESS_SETTINGS, Uri.parse("package:" + activity.getPackageName()));
                activity.startActivityForResult (i, 1223);
            }
            catch (ActivityNotFoundException e)
            {
                i = new Intent (Settings.ACTION_USAGE_ACCESS_SETTINGS);
                activity.startActivityForResult (i, 1223);
            }

            return true;
        }

        return false;
    }

    public static boolean hasCamera (Context context)
    {
        return context.getPackageManager().hasSystemFeature (PackageManager.FEATURE_CAMERA_ANY);
    }

    public static boolean hasCameraPermission (Context context)
    {
        if (androidx.core.content.ContextCompat.checkSelfPermission (context,
                Manifest.permission.CAMERA) == PackageManager.PERMISSION_GRANTED)
        {
            return true;
        }
        else
        {
            return false;
        }

    }
    public static boolean hasFrontCamera (Context context)
    {
        return context.getPackageManager ().hasSystemFeature (PackageManager.FEATURE_CAMERA_FRONT);
    }

    /**
     * Only MODE_ALLOWED counts. MODE_DEFAULT, MODE_IGNORED and MODE_ERRORED all read as no access.
     */
    public static boolean hasUsageAccess (Context context)
    {
        AppOpsManager appOps = (AppOpsManager) context.getSystemService (Context.APP_OPS_SERVICE);

        int mode = appOps.checkOpNoThrow(AppOpsManager.OPSTR_GET_USAGE_STATS, android.os.Process.myUid(), context.getPackageName ());
        return mode == AppOpsManager.MODE_ALLOWED;
    }

    /**
     * A missing ConnectivityManager is treated as connected. Otherwise an active network must
     * exist and be connected.
     */
    public static boolean isNetworkConnected (Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        return netInfo != null && netInfo.isConnected();
    }

    /**
     * Depends only on the device API level; the context is not used.
     */
    public static boolean isBeforeAndroidR (Context context)
    {
        return Build.VERSION.SDK_INT < Build.VERSION_CODES.R;
    }

    /**
     * Anything other than Wi-Fi, Ethernet or WiMAX counts as mobile, and so does having no
     * ConnectivityManager or no active network.
     */
    public static boolean isMobileConnection (Context context)
    {
        ConnectivityManager cm = (ConnectivityManager) context.getSystemService (Context.CONNECTIVITY_SERVICE);
        if (cm == null) return true;
        NetworkInfo netInfo = cm.getActiveNetworkInfo();
        if (netInfo == null) return true;
        return !(netInfo.getType() == ConnectivityManager.TYPE_WIFI || netInfo.getType() == ConnectivityManager.TYPE_ETHERNET ||
                netInfo.getType() == ConnectivityManager.TYPE_WIMAX);
    }
}
