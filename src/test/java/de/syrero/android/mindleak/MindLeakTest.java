/*
 * Robolectric tests of the MindLeak main screen. Each test starts the app host; most then satisfy
 * the setup prerequisites with allowAll and build the activity through start. They click views,
 * pick menu items or feed activity results, then check the preferences, the views and the intents
 * that were started. The preferences the activity writes (mode, overlayColor, main_switch,
 * recordedVideo) are the state the tests read back. The resolves helper makes an outside screen
 * look installed, so the activity's availability checks take the path that starts an activity.
 */
package de.syrero.android.mindleak;

import android.Manifest;
import android.app.Activity;
import android.app.AppOpsManager;
import android.app.Application;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageManager;
import android.content.pm.ResolveInfo;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.Process;
import android.provider.MediaStore;
import android.view.Display;
import android.view.View;
import android.view.WindowManager;
import android.widget.TextView;

import androidx.appcompat.widget.SwitchCompat;
import androidx.work.WorkManager;

import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.android.mindleak.util.SystemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSettings;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;
import java.util.concurrent.TimeUnit;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class MindLeakTest {
    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        ctx = AppHost.start();
        prefs = SystemUtils.getPreferences(ctx);
    }

    /** Puts every setup prerequisite in place (the main screen then opens no setup). */
    private void allowAll() {
        // Three prerequisites are satisfied: both policy flags in preferences, the overlay
        // permission, and the usage-stats app op for this uid and package.
        prefs.edit().putBoolean("privacyPolicy", true).putBoolean("privacyPolicyCamera", true).apply();
        ShadowSettings.setCanDrawOverlays(true);
        shadowOf(ctx.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_ALLOWED);
    }

    private MindLeak start() {
        // setup() drives the activity through create, start and resume; idling afterwards runs the
        // work those steps post to the main looper.
        MindLeak a = Robolectric.buildActivity(MindLeak.class).setup().get();
        shadowOf(Looper.getMainLooper()).idle();
        return a;
    }

    /** Lets intent (action, categories, type as MindLeak builds it) resolve to an outside activity. */
    private void resolves(Intent intent) {
        // A ResolveInfo pointing into another package; addResolveInfoForIntent only matches an
        // intent equal in action, categories and type.
        ResolveInfo info = new ResolveInfo();
        info.activityInfo = new ActivityInfo();
        info.activityInfo.packageName = "other.app";
        info.activityInfo.name = "other.app.Screen";
        shadowOf(ctx.getPackageManager()).addResolveInfoForIntent(intent, info);
    }

    // Job 1: without the prerequisites setup opens (request 99); a cancelled setup closes MindLeak.
    @Test
    public void startOpensSetupAndCancelClosesMainScreen() {
        // No allowAll here, so every prerequisite is missing and the guard opens setup at once.
        MindLeak a = start();
        assertNotNull(a.findViewById(R.id.cardView));
        // its theme's attributes resolve to the resources they name
        assertEquals(R.color.primary, SystemUtils.resolveThemeAttr(a, R.attr.colorPrimary, 0));
        ShadowActivity.IntentForResult setup = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(99, setup.requestCode);
        assertEquals(SimpleFragmentActivity.class.getName(), setup.intent.getComponent().getClassName());
        assertEquals(SetupFragment.class.getName(), setup.intent.getStringExtra("className"));
        assertTrue(setup.intent.getBooleanExtra("clean", false));
        assertFalse(a.isFinishing());
        // Cancelling the request-99 result is what finishes the activity; before it, the activity
        // was still running.
        shadowOf(a).receiveResult(setup.intent, Activity.RESULT_CANCELED, null);
        assertTrue(a.isFinishing());
    }

    // Guard rules: each prerequisite alone reopens setup; mode 0 also needs the camera permission
    // ("clean" false when only the camera part is missing); all in place opens none.
    @Test
    public void guardChecksEachPrerequisite() {
        allowAll();
        MindLeak a = start();
        // With everything allowed the guard starts nothing but still marks itself as done.
        assertNull(shadowOf(a).getNextStartedActivity());
        assertTrue(a.guarded);

        // Mode 0 without the camera permission reopens setup, and clean false shows only the
        // camera part is missing.
        prefs.edit().putInt("mode", 0).apply();
        a.guard(true);
        Intent setup = shadowOf(a).getNextStartedActivity();
        assertNotNull(setup);
        assertFalse(setup.getBooleanExtra("clean", true));
        // Once the permission is granted, the same guard call starts nothing.
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        a.guard(true);
        assertNull(shadowOf(a).getNextStartedActivity());

        // A missing camera policy flag also counts as the camera part only.
        prefs.edit().putBoolean("privacyPolicyCamera", false).apply();
        a.guard(true);
        assertFalse(shadowOf(a).getNextStartedActivity().getBooleanExtra("clean", true));
        prefs.edit().putBoolean("privacyPolicyCamera", true).apply();

        // A missing overlay permission is a general prerequisite, so setup opens with clean true;
        // the permission is restored before the next check.
        ShadowSettings.setCanDrawOverlays(false);
        a.guard(true);
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("clean", false));
        ShadowSettings.setCanDrawOverlays(true);

        // MODE_DEFAULT is not MODE_ALLOWED, so usage access counts as missing and setup again
        // opens with clean true.
        shadowOf(ctx.getSystemService(AppOpsManager.class)).setMode(AppOpsManager.OPSTR_GET_USAGE_STATS,
                Process.myUid(), ctx.getPackageName(), AppOpsManager.MODE_DEFAULT);
        a.guard(true);
        assertTrue(shadowOf(a).getNextStartedActivity().getBooleanExtra("clean", false));
    }

    // Job 2: a card tap stores "mode" and shows that card's controls; the camera card is hidden (API 35).
    @Test
    public void modeCardsStoreModeAndShowControls() {
        allowAll();
        MindLeak a = start();
        assertEquals(View.GONE, a.findViewById(R.id.card1).getVisibility());
        // The card ids map to modes one below their number: card3 stores 2 and card2 stores 1.
        a.findViewById(R.id.card3).performClick();
        assertEquals(2, prefs.getInt("mode", -1));
        assertEquals(View.GONE, a.findViewById(R.id.belowCard2).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.select).getVisibility());
        a.findViewById(R.id.card2).performClick();
        assertEquals(1, prefs.getInt("mode", -1));
        assertEquals(View.VISIBLE, a.findViewById(R.id.belowCard2).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.select).getVisibility());
    }

    // Camera mode is unavailable from API 30: a stored mode 0 (or a tap on the camera card) becomes 1;
    // the record button shows only with a camera.
    @Test
    public void cameraModeFallsBackToOwnVideo() {
        allowAll();
        prefs.edit().putInt("mode", 0).apply();
        MindLeak a = start();
        // The stored 0 was rewritten to 1 during start.
        assertEquals(1, prefs.getInt("mode", -1));
        // Without a camera feature the record button stays hidden.
        assertEquals(View.GONE, a.findViewById(R.id.record).getVisibility());
        // card3 is tapped first so the card1 tap is a real change of card; the mode still ends at
        // 1, not 0.
        a.findViewById(R.id.card3).performClick();
        a.findViewById(R.id.card1).performClick();
        assertEquals(1, prefs.getInt("mode", -1));

        // With a camera feature, switching away and back to card2 refreshes its controls, so
        // record now shows.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        a.findViewById(R.id.card3).performClick();
        a.findViewById(R.id.card2).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.record).getVisibility());
    }

    // Job 3: a selected clip is copied into app storage, stored as "recordedVideo", mode 1.
    @Test
    public void selectedVideoIsCopiedIntoAppStorage() throws Exception {
        allowAll();
        MindLeak a = start();
        // Tapping card3 first makes the later card2 tap switch modes and show the select button.
        a.findViewById(R.id.card3).performClick();
        // Built the same way MindLeak builds its picker intent, since only an equal intent
        // resolves.
        Intent open = new Intent(Intent.ACTION_OPEN_DOCUMENT).addCategory(Intent.CATEGORY_OPENABLE).setType("*/*");
        resolves(open);
        a.findViewById(R.id.card2).performClick();
        a.findViewById(R.id.select).performClick();
        ShadowActivity.IntentForResult pick = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_OPEN_DOCUMENT, pick.intent.getAction());

        // A 4-byte file stands as the picked document; its length proves the whole content was
        // copied.
        File picked = new File(ctx.getCacheDir(), "picked.bin");
        try (FileOutputStream out = new FileOutputStream(picked)) {
            out.write(new byte[]{1, 2, 3, 4});
        }
        shadowOf(a).receiveResult(pick.intent, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picked)));

        String stored = prefs.getString("recordedVideo", null);
        assertNotNull(stored);
        File copy = new File(Uri.parse(stored).getPath());
        // The copy is named mindleak_*.mp4 and lies in external or internal app files, whichever
        // the activity used.
        assertTrue(copy.getName().startsWith("mindleak_") && copy.getName().endsWith(".mp4"));
        assertEquals(4, copy.length());
        assertTrue(copy.getPath().startsWith(ctx.getExternalFilesDir(null).getPath())
                || copy.getPath().startsWith(ctx.getFilesDir().getPath()));
        assertEquals(1, prefs.getInt("mode", -1));
    }

    // Record (with camera permission) and cancel falls back to the GIF card; no picker falls back too;
    // a stored clip keeps the mode.
    @Test
    public void recordCancelOrNoPickerFallsBackToGif() throws Exception {
        allowAll();
        // A camera feature, the permission and a resolvable capture intent together make the
        // record button start a recording.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_ANY, true);
        shadowOf((Application) ctx).grantPermissions(Manifest.permission.CAMERA);
        resolves(new Intent(MediaStore.ACTION_VIDEO_CAPTURE));
        MindLeak a = start();
        a.findViewById(R.id.record).performClick();
        ShadowActivity.IntentForResult rec = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MediaStore.ACTION_VIDEO_CAPTURE, rec.intent.getAction());
        assertEquals(MindLeak.REQUEST_CODE_RECORD, rec.requestCode);
        // Cancelling the recording moves the mode to 2 and hides the own-video controls.
        shadowOf(a).receiveResult(rec.intent, Activity.RESULT_CANCELED, null);
        assertEquals(2, prefs.getInt("mode", -1));
        assertEquals(View.GONE, a.findViewById(R.id.belowCard2).getVisibility());

        a.findViewById(R.id.card2).performClick();
        // No picker resolves here, so select starts nothing and the mode stays on 2.
        a.findViewById(R.id.select).performClick();
        assertNull(shadowOf(a).getNextStartedActivityForResult());
        assertEquals(2, prefs.getInt("mode", -1));

        File clip = new File(ctx.getFilesDir(), "clip.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(1);
        }
        // With a stored clip, card2 followed by a cancelled pick keeps mode 1, because a clip is
        // already there.
        prefs.edit().putString("recordedVideo", Uri.fromFile(clip).toString()).apply();
        a.findViewById(R.id.card2).performClick();
        a.onActivityResult(MindLeak.REQUEST_CODE_OPEN_DOCUMENT, Activity.RESULT_CANCELED, null);
        assertEquals(1, prefs.getInt("mode", -1));
    }

    // The own-video card plays the stored clip once its surface arrives and still lays out.
    @Test
    public void ownVideoCardPlaysTheStoredClip() throws Exception {
        allowAll();
        File clip = new File(ctx.getFilesDir(), "mindleak_1.mp4");
        try (FileOutputStream out = new FileOutputStream(clip)) {
            out.write(new byte[]{0, 0, 0, 24});
        }
        Uri uri = Uri.fromFile(clip);
        // ShadowMediaPlayer only plays sources registered with media info, here a duration of 1000
        // ms and no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        prefs.edit().putInt("mode", 1).putString("recordedVideo", uri.toString()).apply();
        MindLeak a = start();
        // Robolectric draws nothing, so the test hands the texture view a surface by calling its
        // listener itself.
        a.mTextureView2.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1, 1);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(a.mMediaPlayer2.isPlaying());
        View root = a.getWindow().getDecorView();
        // An exact 1080 by 1920 layout is needed before the texture view can report a width above
        // 0.
        root.measure(View.MeasureSpec.makeMeasureSpec(1080, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(1920, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, 1080, 1920);
        assertTrue(a.mTextureView2.isShown() && a.mTextureView2.getWidth() > 0);
    }

    // Job 4: a colour button stores "overlayColor" and paints the example with shape_overlayN / textcolorN.
    @Test
    public void overlayColorPaintsExample() {
        allowAll();
        MindLeak a = start();
        // Colour button n stores n - 1 and paints with the resources numbered n: button 3 stores 2
        // and uses shape_overlay3 and textcolor3.
        a.findViewById(R.id.overlayColor3).performClick();
        assertEquals(2, prefs.getInt("overlayColor", -1));
        View holder = a.findViewById(R.id.example_holder);
        assertEquals(R.drawable.shape_overlay3, shadowOf(holder.getBackground()).getCreatedFromResId());
        assertEquals(ctx.getColor(R.color.textcolor3),
                ((TextView) a.findViewById(R.id.example_text)).getCurrentTextColor());
    }

    // Job 5: the main switch stores "main_switch" and dims the leak and apps sections.
    @Test
    public void mainSwitchDimsSections() {
        allowAll();
        MindLeak a = start();
        ((SwitchCompat) a.findViewById(R.id.backgroundSwitch)).performClick();
        assertFalse(prefs.getBoolean("main_switch", true));
        // Turning the switch off dims the leaks section to alpha 0.3, disables apps and test, and
        // replaces the section title.
        assertEquals(0.3f, a.findViewById(R.id.leaks).getAlpha(), 0.001f);
        assertFalse(a.findViewById(R.id.apps).isEnabled());
        assertFalse(a.findViewById(R.id.test).isEnabled());
        assertEquals(ctx.getString(R.string.config_all_disabled),
                ((TextView) a.findViewById(R.id.background_title)).getText().toString());
    }

    // A stored "off" dims the sections again when the screen opens.
    @Test
    public void storedSwitchOffDimsOnStart() {
        allowAll();
        // Written before start, so the dimming has to come from the stored value on opening.
        prefs.edit().putBoolean("main_switch", false).apply();
        MindLeak a = start();
        assertFalse(((SwitchCompat) a.findViewById(R.id.backgroundSwitch)).isChecked());
        assertEquals(0.3f, a.findViewById(R.id.apps).getAlpha(), 0.001f);
    }

    // Job 6: the test button loads and shows the overlay window; a second tap hides it.
    @Test
    public void testButtonShowsThenHidesOverlay() throws Exception {
        allowAll();
        MindLeak a = start();
        // The first tap creates leakTester and sets the showOverlay future that the test waits on
        // below.
        a.findViewById(R.id.test).performClick();
        OverlayWindow w = a.leakTester;
        assertNotNull(w);
        // The future completes off the main thread; idling then runs the window add posted to the
        // main looper.
        a.showOverlay.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(w.overlayAdded);
        assertNotNull(w.overlayView.getParent());
        assertEquals(View.GONE, a.progressTest.getVisibility());

        // The second tap hides the overlay; one simulated second lets the delayed removal run,
        // after which the window, its view and leakTester are all cleared.
        a.findViewById(R.id.test).performClick();
        a.hideOverlay.get(20, TimeUnit.SECONDS);
        shadowOf(Looper.getMainLooper()).idleFor(1, TimeUnit.SECONDS);
        assertFalse(w.overlayAdded);
        assertNull(w.overlayView);
        assertNull(a.leakTester);
    }

    // Job 7: Share opens a chooser with the share text and store link; Help opens Help.
    @Test
    public void menuSharesAndOpensHelp() {
        allowAll();
        MindLeak a = start();
        // clickMenuItem returns true only if the menu item exists and was handled.
        assertTrue(shadowOf(a).clickMenuItem(MindLeak.MENU_ID_SHARE));
        Intent chooser = shadowOf(a).getNextStartedActivity();
        assertEquals(Intent.ACTION_CHOOSER, chooser.getAction());
        Intent send = chooser.getParcelableExtra(Intent.EXTRA_INTENT);
        assertEquals(Intent.ACTION_SEND, send.getAction());
        String text = send.getStringExtra(Intent.EXTRA_TEXT);
        assertTrue(text.startsWith(ctx.getString(R.string.store_short)));
        // The share text starts with the store_short string and ends with the Play Store link
        // built from the package name.
        assertTrue(text.endsWith("https://play.google.com/store/apps/details?id=" + ctx.getPackageName()));

        assertTrue(shadowOf(a).clickMenuItem(android.view.Menu.FIRST + 12)); // MENU_ID_PRIVACY
        ShadowActivity.IntentForResult help = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(Help.class.getName(), help.intent.getComponent().getClassName());
        assertEquals(MindLeak.REQUEST_CODE_HELP, help.requestCode);
    }

    // Coming back from Help without an accepted privacy policy closes the main screen.
    @Test
    public void helpWithoutPolicyClosesMainScreen() {
        allowAll();
        MindLeak a = start();
        // With the policy still accepted, returning from Help leaves the screen open.
        a.onActivityResult(MindLeak.REQUEST_CODE_HELP, Activity.RESULT_OK, null);
        assertFalse(a.isFinishing());
        prefs.edit().putBoolean("privacyPolicy", false).apply();
        a.onActivityResult(MindLeak.REQUEST_CODE_HELP, Activity.RESULT_OK, null);
        assertTrue(a.isFinishing());
    }

    // Job 8: the notification card opens the background channel's settings when that screen resolves.
    @Test
    public void notificationCardOpensChannelSettings() {
        allowAll();
        // Only when the channel settings screen resolves does the notification card show.
        resolves(new Intent("android.settings.CHANNEL_NOTIFICATION_SETTINGS"));
        MindLeak a = start();
        View card = a.findViewById(R.id.notification);
        assertEquals(View.VISIBLE, card.getVisibility());
        card.performClick();
        ShadowActivity.IntentForResult settings = shadowOf(a).getNextStartedActivityForResult();
        assertEquals(MindLeak.REQUEST_NOTIFICATIONS, settings.requestCode);
        // Both extras use the string values of the Settings channel and package keys; the channel
        // is "background".
        assertEquals("background", settings.intent.getStringExtra("android.provider.extra.CHANNEL_ID"));
        assertEquals(ctx.getPackageName(), settings.intent.getStringExtra("android.provider.extra.APP_PACKAGE"));
    }

    // Without a settings screen the tap starts nothing; returning with the channel off hides the card.
    @Test
    public void notificationCardWithoutSettingsAndChannelOff() {
        allowAll();
        MindLeak a = start();
        View card = a.findViewById(R.id.notification);
        // No resolver was registered, so the tap starts nothing.
        card.performClick();
        assertNull(shadowOf(a).getNextStartedActivity());
        // Deleting the channel and then returning from notification settings makes the card check
        // again and hide itself.
        ctx.getSystemService(NotificationManager.class).deleteNotificationChannel("background");
        a.onActivityResult(MindLeak.REQUEST_NOTIFICATIONS, Activity.RESULT_OK, null);
        assertEquals(View.GONE, card.getVisibility());
    }

    // Job 9: on resume the inventory check records "iap_error_inventory" (no store) and the
    // service check starts MindService.
    @Test
    public void resumeChecksInventoryAndService() {
        allowAll();
        MindLeak a = start();
        // With no store available the inventory check fails; it records an error starting with
        // "init fail" and leaves iapHelper null.
        assertTrue(prefs.getString("iap_error_inventory", "").startsWith("init fail"));
        assertNull(a.iapHelper);
        Intent service = shadowOf((Application) ctx).getNextStartedService();
        assertEquals(MindService.class.getName(), service.getComponent().getClassName());
        // The start action names its caller.
        assertEquals("MindLeak.onResume", service.getAction());
    }

    // With the screen off the service check starts no service but schedules MindJob.
    @Test
    public void resumeWithScreenOffSchedulesJob() throws Exception {
        allowAll();
        // The display is turned off before start, so the resume check takes the screen-off path.
        shadowOf(ctx.getSystemService(WindowManager.class).getDefaultDisplay()).setState(Display.STATE_OFF);
        start();
        assertNull(shadowOf((Application) ctx).getNextStartedService());
        // Exactly one retry_linear work is enqueued in place of a service start.
        assertEquals(1, WorkManager.getInstance(ctx).getWorkInfosForUniqueWork("retry_linear")
                .get(20, TimeUnit.SECONDS).size());
    }
}
