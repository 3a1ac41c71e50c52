/*
 * Runs the app's main settings screen, where the user picks one of three modes, previews them and
 * toggles app-wide options. Two muted looping clips play on TextureViews: a bundled sample, and a
 * custom clip the user records or picks. A custom clip is copied into app storage, saved under the
 * "recordedVideo" preference and shown either through MediaPlayer or, for GIFs, through Glide. All
 * settings go through one shared SharedPreferences editor, and the "mode" key is kept equal to
 * cardActivated by setCardActivated. Each resume runs guard(), which reopens setup until the
 * policy flags and permissions are in place, and connects a license helper to consume flagged
 * purchases. The test button toggles a preview overlay with ShowOverlayTask and HideOverlayTask;
 * each tap cancels the task of the other kind, and both tasks share the overlay flag and
 * leakTester.
 */
package de.syrero.android.mindleak;

import android.Manifest;
import android.content.ContentResolver;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.provider.Settings;
import android.util.Log;
import android.view.Menu;
import android.view.MenuItem;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.SwitchCompat;
import androidx.appcompat.widget.Toolbar;
import androidx.constraintlayout.widget.ConstraintLayout;
import androidx.core.app.ActivityCompat;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import app.applist.AppListFragment;
import app.billing.BillingManager;
import app.premise.WidgetUtils;

import com.bumptech.glide.Glide;
import com.google.android.material.button.MaterialButton;
import com.google.android.material.button.MaterialButtonToggleGroup;

import de.syrero.android.core.widget.SimpleFragmentActivity;
import de.syrero.android.mindleak.util.BackgroundTask;
import de.syrero.android.mindleak.util.FileUtils;
import de.syrero.android.mindleak.util.LicenseManager;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.util.VersionMigrator;
import de.syrero.android.mindleak.widget.LoadingFragmentActivity;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

/**
 * Implements ExcludedApps so that onResume can walk excludedPackages when it consumes purchases.
 */
public class MindLeak extends AppCompatActivity implements ExcludedApps {
    /**
     * Boolean intent extra read in onCreate; when it is true and the notification card is visible,
     * the card's icon and title are tinted with accent2 and its details text with accent.
     */
    public static final String PARAM_ONGOING_NOTIFICATION = "fromOngoing";
    /**
     * Menu ids are offsets from Menu.FIRST so they stay distinct from one another and are matched
     * by value in onOptionsItemSelected.
     */
    public static final int MENU_ID_SUPPORT_US = Menu.FIRST + 13;
    public static final int MENU_ID_SHARE = Menu.FIRST + 14;
    private static final int MENU_ID_PRIVACY = Menu.FIRST + 12;
    /**
     * Request codes told apart in onActivityResult; the setup screen uses the literal 99 and the
     * camera permission request uses 1122, and both stay clear of these values.
     */
    static final int REQUEST_CODE_APPS = 22;
    static final int REQUEST_CODE_RECORD = 23;
    static final int REQUEST_CODE_OPEN_DOCUMENT = 24;
    static final int REQUEST_NOTIFICATIONS = 25;
    static final int REQUEST_CODE_HELP = 26;
    /**
     * Created on resume when absent or disconnected, set to null once purchases are consumed or an
     * error occurs, and disconnected again in onDestroy.
     */
    LicenseManager iapHelper;
    /**
     * Set only when the "first" preference is missing; guard writes "lastVersion" only while this
     * is true and then clears it.
     */
    boolean firstRun = false;
    /**
     * Package versionCode, or -1 when the lookup fails, in which case onCreate skips the version
     * migration.
     */
    int version = -1;
    SharedPreferences globalPreferences;
    /**
     * Single editor shared by every write in the activity; each group of puts is followed by apply
     * so the change persists asynchronously.
     */
    SharedPreferences.Editor globalEditor;
    /**
     * At most one task of each kind is started at a time: a new one is created only when the
     * previous one of the same kind is null or FINISHED.
     */
    HideOverlayTask hideOverlay;
    ShowOverlayTask showOverlay;
    /**
     * Obtained lazily on the first test tap; HideOverlayTask clears this field in onPreExecute, so
     * the next tap fetches it again via getInstance.
     */
    OverlayWindow leakTester;
    ConstraintLayout cardView;
    /**
     * Parallel arrays indexed by mode 0, 1 and 2: container, icon and label of each card.
     */
    LinearLayout[] cards = new LinearLayout[3];
    ImageView[] cards_iv = new ImageView[3];
    TextView[] cards_tv = new TextView[3];
    /**
     * Stays -1 until the first setCardActivated call, then holds the index of the highlighted
     * card, which is also the value stored under "mode".
     */
    int cardActivated = -1;
    View belowCard2;
    /**
     * Shows the bundled sample clip; mTextureView2 below shows the custom clip and is hidden when
     * that clip is a GIF.
     */
    TextureView mTextureView;
    TextureView mTextureView2;
    Surface surface;
    Surface surface2;
    MaterialButton record;
    MaterialButton select;
    MaterialButton permission;
    MaterialButton test;
    View progressTest;
    ImageView gif;
    ImageView gif2;
    MediaPlayer mMediaPlayer;
    MediaPlayer mMediaPlayer2;
    View notification;
    /**
     * True after a test tap asked for the overlay to be shown, false after a hide request, a pause
     * or a card change.
     */
    boolean overlay = false;
    /**
     * Becomes true once guard finds every setup condition met.
     */
    boolean guarded = false;
    Toolbar topBar;
    /**
     * Queue of dialog ids: the first entry is the one on screen, and the list itself is the lock
     * for every access.
     */
    private List<Integer> dialogs = new ArrayList<>(1);
    /**
     * Id of the dialog currently on screen, or -1 when none is showing.
     */
    private int currentDialog = -1;

    /**
     * Walks the hierarchy depth-first and sets the enabled state on every descendant, but not on
     * vg itself; setLayoutEnabled handles the root.
     */
    private static void disableEnableControls(ViewGroup vg, boolean enable) {
        for (int i = 0; i < vg.getChildCount(); i++) {
            View child = vg.getChildAt(i);
            child.setEnabled(enable);
            if (child instanceof ViewGroup) {
                disableEnableControls((ViewGroup) child, enable);
            }
        }
    }

    /**
     * Besides the children, disables the root and dims it to 30% alpha, so a disabled section is
     * visibly faded; enabling restores full opacity.
     */
    public static void setLayoutEnabled(ViewGroup layout, boolean enable) {
        disableEnableControls(layout, enable);
        layout.setEnabled(enable);
        layout.setAlpha(enable ? 1.0f : 0.3f);
    }

    /**
     * Uses check=true, so the next queued dialog is shown if the window has focus.
     */
    public void endDialog(final int dialogId) {
        endDialog(dialogId, true);
    }

    /**
     * Opens setup (request 99) when the privacy policy is not accepted, overlay drawing is not
     * allowed, usage access is missing, the camera policy flag is unset, or mode 0 is chosen
     * without camera permission. Otherwise it marks the activity as guarded. The mode default here
     * comes from OverlayWindow.defaultMode(), not 0 as elsewhere.
     */
    public void guard(boolean check) {
        boolean policy = globalPreferences.getBoolean("privacyPolicy", false);
        if (!policy || !Settings.canDrawOverlays(this) || !SystemUtils.hasUsageAccess(this)
                || !globalPreferences.getBoolean("privacyPolicyCamera", false)
                || (globalPreferences.getInt("mode", OverlayWindow.defaultMode()) == 0
                && !SystemUtils.hasCameraPermission(this))
        ) {
            final Intent intent = new Intent(this, SimpleFragmentActivity.class);
            intent.putExtra("class", SetupFragment.class);
            intent.putExtra("className", SetupFragment.class.getName());
            // "clean" is true only when one of the first three conditions fails. For example, with
            // the policy accepted, overlays allowed and usage access granted, but mode 0 lacking
            // camera permission, setup opens with clean=false.
            intent.putExtra("clean", (!policy || !Settings.canDrawOverlays(this) || !SystemUtils.hasUsageAccess(this)));
            startActivityForResult(intent, 99);
        } else {
            // lastVersion is stored only after a first run passes every check, so a first launch
            // that is still in setup leaves it unset.
            if (firstRun) {
                globalEditor.putInt("lastVersion", version);
                globalEditor.apply();
            }
            firstRun = false;
            guarded = true;
        }
    }

    /**
     * True while any dialog is queued or one is on screen.
     */
    public boolean hasDialog() {
        synchronized (dialogs) {
            return dialogs.size() > 0 || currentDialog != -1;
        }
    }

    /**
     * Rebuilds the custom-clip player: it releases any old player, loads the stored
     * "recordedVideo" uri or falls back to the bundled example_lola clip, then prepares
     * asynchronously. Once prepared, the player starts and mTextureView2 is scaled to the clip's
     * size. It needs surface2, so callers run it only after mTextureView2's texture is available.
     */
    public void initMediaPlayer2() {
        try {
            // The old player is stopped and released first, so only one player ever draws to
            // surface2.
            if (mMediaPlayer2 != null) {
                if (mMediaPlayer2.isPlaying()) {
                    mMediaPlayer2.stop();
                }
                mMediaPlayer2.reset();
                mMediaPlayer2.release();
                mMediaPlayer2 = null;
            }

            mMediaPlayer2 = new MediaPlayer();
            // Stays true unless the stored uri was accepted as a data source; a missing or
            // unreadable stored clip falls through to the bundled one.
            boolean error = true;

            if (SystemUtils.localVideoExists(this, globalPreferences)) {
                try {
                    mMediaPlayer2.setDataSource(this, Uri.parse(globalPreferences.getString("recordedVideo", null)));
                    error = false;
                } catch (IOException e) {
                }
            }

            if (error) {
                AssetFileDescriptor assetFileDescriptor = getResources().openRawResourceFd(R.raw.example_lola);
                if (assetFileDescriptor == null) {
                    // Thrown only to reach the outer catch, which logs it and leaves the new
                    // player without a data source.
                    throw new IOException();
                }
                mMediaPlayer2.setDataSource(assetFileDescriptor.getFileDescriptor(),
                        assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                assetFileDescriptor.close();
            }
            mMediaPlayer2.setSurface(surface2);
            mMediaPlayer2.setLooping(true);
            // Volume 0 on both channels keeps the looping preview silent.
            mMediaPlayer2.setVolume(0, 0);
            mMediaPlayer2.prepareAsync();
            mMediaPlayer2.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    SystemUtils.scaleTextureView(mTextureView2,
                            mp.getVideoWidth(),
                            mp.getVideoHeight());
                }
            });
            // On a playback error the stored uri is removed and the player is rebuilt, so the
            // retry skips the stored uri and goes to the bundled clip. Returning true marks the
            // error as handled, so MediaPlayer does not also call a completion listener.
            mMediaPlayer2.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mediaPlayer, int i, int i1) {
                    globalEditor.remove("recordedVideo");
                    globalEditor.apply();
                    initMediaPlayer2();
                    return true;
                }
            });
        } catch (Exception ex) {
            Log.d("mindleak", ex.getMessage(), ex);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent intent) {
        // Each request code refreshes only the parts of the screen its result can affect; unknown
        // codes, including REQUEST_CODE_APPS, go to super.
        switch (requestCode) {
            case REQUEST_CODE_HELP:
                // Leaving help without accepting the privacy policy closes the activity instead of
                // staying on a screen that needs it.
                if (!globalPreferences.getBoolean("privacyPolicy", false)) {
                    finish();
                }
                break;
            case REQUEST_NOTIFICATIONS:
                // After returning from the channel settings, the notification card is hidden with
                // a transition if the "background" channel is now disabled.
                if (!SystemUtils.isChannelEnabled(this, "background")) {
                    TransitionManager.beginDelayedTransition(cardView, new AutoTransition());
                    notification.setVisibility(View.GONE);
                }
                break;
            case 99:
                // Cancelling setup finishes the activity; otherwise guard would send the user
                // straight back to setup on the next resume.
                if (resultCode == RESULT_CANCELED) {
                    finish();
                } else {
                    // Setup may have changed "mode", so it is re-read. setCardActivated does
                    // nothing when the card is unchanged, which is why every mode-dependent
                    // visibility is applied again below.
                    setCardActivated(globalPreferences.getInt("mode", 0));

                    TransitionManager.beginDelayedTransition(cardView, new AutoTransition());
                    belowCard2.setVisibility(cardActivated == 1 ? View.VISIBLE : View.GONE);
                    record.setVisibility(cardActivated == 1
                            && SystemUtils.hasCamera(this) ? View.VISIBLE : View.GONE);
                    select.setVisibility(cardActivated == 1 ? View.VISIBLE : View.GONE);
                    permission.setVisibility(cardActivated == 0
                            && !SystemUtils.hasCameraPermission(this) ? View.VISIBLE : View.GONE);
                    notification.setVisibility(Build.VERSION.SDK_INT >= Build.VERSION_CODES.O
                            && SystemUtils.isChannelEnabled(this, "background") ?
                            View.VISIBLE : View.GONE);

                    if (cardActivated == 1) {
                        final String url = globalPreferences.getString("recordedVideo", null);

                        final ContentResolver cr = getContentResolver();
                        boolean isGif = false;
                        // A stored clip counts as a GIF when the resolver reports exactly one
                        // stream type, "image/gif", or else when the uri string ends in ".gif".
                        // For example, a file uri named "mindleak_X.gif" counts as a GIF even if
                        // the resolver reports no types.
                        if (SystemUtils.localVideoExists(this, globalPreferences)) {
                            String[] streamTypes = cr.getStreamTypes(Uri
                                    .parse(url), "image/gif");
                            isGif = streamTypes != null && streamTypes.length == 1
                                    && streamTypes[0].equals("image/gif");
                            if (!isGif) {
                                isGif = url.endsWith(".gif");
                            }
                        }

                        // wasInit tells whether mTextureView2's texture already exists; if it does
                        // not, onSurfaceTextureAvailable builds the player later. wasGif records
                        // which view was showing before this refresh.
                        boolean wasInit = surface2 != null;
                        boolean wasGif = gif2.getVisibility() == View.VISIBLE;

                        mTextureView2.setVisibility(isGif ? View.GONE : View.VISIBLE);
                        gif2.setVisibility(isGif ? View.VISIBLE : View.GONE);

                        if (isGif) {
                            Glide.with(this)
                                    .load(Uri.parse(url))
                                    .into(gif2);
                            // The player is released only when switching from video to GIF; a GIF
                            // replacing a GIF has no player to free.
                            if (!wasGif) {
                                if (mMediaPlayer2 != null) {
                                    if (mMediaPlayer2.isPlaying()) {
                                        mMediaPlayer2.stop();
                                    }
                                    mMediaPlayer2.reset();
                                    mMediaPlayer2.release();
                                    mMediaPlayer2 = null;
                                }
                            }
                        } else if (wasInit) {
                            initMediaPlayer2();
                        }

                        // When switching from GIF to video, the Glide load is cleared and the
                        // drawable is dropped, so the hidden ImageView keeps no animation alive.
                        if (gif2 != null && !isGif && wasGif) {
                            try {
                                Glide.with(this).clear(gif2);
                            } catch (Exception ex) {

                            }
                            gif2.setImageDrawable(null);
                        }
                    }
                }
                break;
            case REQUEST_CODE_RECORD:
            case REQUEST_CODE_OPEN_DOCUMENT:
                // A cancelled or empty result falls back through recordedVideoFailed, which keeps
                // the current mode when a stored clip still exists.
                if (resultCode == RESULT_CANCELED || intent == null) {
                    recordedVideoFailed();
                    break;
                }
                Uri uri = intent.getData();
                if (uri == null) {
                    recordedVideoFailed();
                    break;
                }

                final ContentResolver cr = getContentResolver();
                // Here only an exact single "image/gif" stream type marks a GIF; any other uri,
                // including one with no reported types, is copied as ".mp4".
                String[] streamTypes = cr.getStreamTypes(uri, "image/gif");
                final boolean video;
                if (streamTypes != null && streamTypes.length == 1 &&
                        streamTypes[0].equals("image/gif")) {
                    video = false;
                } else {
                    video = true;
                }
                // Handed to FileUtils.getStorageFile as an AtomicInteger holder alongside the file
                // name.
                AtomicInteger storage = new AtomicInteger(-1);
                // The name is "mindleak_" plus twelve timestamp digits, down to the second, plus
                // ".mp4" or ".gif"; two imports within the same second map to the same name.
                SimpleDateFormat fmt = new SimpleDateFormat("yyMMddHHmmss");
                File videoFile = FileUtils.getStorageFile(
                        this,
                        "mindleak_" +
                                fmt.format(new Date()) +
                                (video ? ".mp4" : ".gif"), storage);

                OutputStream out = null;
                InputStream in = null;
                try {
                    // Copies the picked content into the local file in 8 KB chunks until read
                    // returns -1, so the clip stays usable after the original uri's access grant
                    // ends.
                    out = new BufferedOutputStream(new FileOutputStream(videoFile));
                    in = cr.openInputStream(uri);
                    if (in == null) throw new IOException("in == null");
                    in = new BufferedInputStream(in);

                    byte[] buffer = new byte[8192];
                    int len = 0;
                    while ((len = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, len);
                    }
                } catch (IOException ex) {
                    // On a copy failure, break leaves the switch before the new uri is saved, so
                    // "recordedVideo" keeps its previous value.
                    recordedVideoFailed();
                    break;
                } finally {
                    // Input and output are closed in separate try blocks with errors ignored, so a
                    // failure closing one stream never skips closing the other.
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException e) {
                            // Ignore.
                        }
                    }
                    if (out != null) {
                        try {
                            out.flush();
                        } catch (IOException e) {
                            // Ignore.
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException e) {
                            // Ignore.
                        }
                    }
                }

                // The stored value is now a file uri for the local copy, and localVideoExists is
                // asked to confirm it before the mode changes.
                uri = Uri.fromFile(videoFile);
                globalEditor.putString("recordedVideo", uri.toString());
                globalEditor.apply();

                if (!SystemUtils.localVideoExists(this, globalPreferences)) {
                    break;
                }

                // Mode 1 is written without calling setCardActivated; the record and select
                // buttons that lead here act only while card 1 is already active.
                globalEditor.putInt("mode", 1);
                globalEditor.apply();

                boolean wasInit = surface2 != null;
                boolean wasGif = gif2.getVisibility() == View.VISIBLE;

                // Exactly one of the texture view and the GIF view stays visible, chosen by the
                // type decided before the copy.
                mTextureView2.setVisibility(video ? View.VISIBLE : View.GONE);
                gif2.setVisibility(video ? View.GONE : View.VISIBLE);

                if (video) {
                    // Only a ready surface gets a new player now; otherwise the texture callback
                    // builds it with the new uri once the texture becomes available.
                    if (wasInit) {
                        initMediaPlayer2();
                    }
                } else {
                    Glide.with(this)
                            .load(uri)
                            .into(gif2);
                    // As in the setup branch, the player is freed only when the previous custom
                    // preview was a video.
                    if (!wasGif) {
                        if (mMediaPlayer2 != null) {
                            if (mMediaPlayer2.isPlaying()) {
                                mMediaPlayer2.stop();
                            }
                            mMediaPlayer2.reset();
                            mMediaPlayer2.release();
                            mMediaPlayer2 = null;
                        }
                    }
                }

                // Moving from a GIF to a video clears the old Glide target so no animation keeps
                // running behind the texture view.
                if (gif2 != null && video && wasGif) {
                    try {
                        Glide.with(this).clear(gif2);
                    } catch (Exception ex) {

                    }
                    gif2.setImageDrawable(null);
                }
                break;
            default:
                super.onActivityResult(requestCode, resultCode, intent);
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        // The theme mode and the activity theme are applied before super.onCreate, so the first
        // layout inflation already uses them.
        SystemUtils.applyThemeMode(this);
        setTheme(R.style.AppBaseTheme2Material_NoActionBar);

        super.onCreate(savedInstanceState);
        setTitle(R.string.app_name);

        globalPreferences = SystemUtils.getPreferences(this);
        globalEditor = globalPreferences.edit();
        // A missing "first" key marks the first launch: it records the first-launch time, runs the
        // first-start setup once and flips the flag to false.
        if (globalPreferences.getBoolean("first", true)) {
            firstRun = true;

            globalEditor.putBoolean("first", false);
            globalEditor.putLong("firstTime", System.currentTimeMillis());
            globalEditor.apply();

            SystemUtils.initFirstStart(this);
        }

        setContentView(R.layout.activity_mind_leak);

        topBar = findViewById(R.id.topbar);
        topBar.setNavigationIcon(R.drawable.ic_head_36dp);
        topBar.setTitleTextColor(getColor(R.color.onPrimary));
        setSupportActionBar(topBar);

        version = -1;
        try {
            version = getPackageManager().getPackageInfo(getPackageName(), 0).versionCode;
        } catch (PackageManager.NameNotFoundException e) {
        }

        boolean policy = globalPreferences.getBoolean("privacyPolicy", false);
        // With no stored lastVersion, an install that already accepted the policy is treated as
        // version 19, and any other install as -1. For example, policy accepted, no lastVersion
        // and versionCode 25 gives 19 != 25, so migration runs.
        int lastVersion = globalPreferences.getInt("lastVersion", policy ? 19 : -1);

        if (version != -1 && lastVersion != version) {
            VersionMigrator.migrate(this);
        }

        cardView = findViewById(R.id.cardView);

        mTextureView = findViewById(R.id.textureView1);
        // The sample player is built once, when the first texture becomes available; its Surface
        // is kept in surface and released in onDestroy with the player.
        mTextureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                MindLeak.this.surface = new Surface(surface);
                try {
                    AssetFileDescriptor assetFileDescriptor = getResources().openRawResourceFd(R.raw.example);
                    if (assetFileDescriptor == null) {
                        throw new IOException();
                    }
                    mMediaPlayer = new MediaPlayer();
                    mMediaPlayer.setDataSource(assetFileDescriptor.getFileDescriptor(),
                            assetFileDescriptor.getStartOffset(), assetFileDescriptor.getLength());
                    assetFileDescriptor.close();
                    mMediaPlayer.setSurface(MindLeak.this.surface);
                    mMediaPlayer.setLooping(true);
                    mMediaPlayer.setVolume(0, 0);
                    mMediaPlayer.prepareAsync();
                    mMediaPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            SystemUtils.scaleTextureView(mTextureView,
                                    mp.getVideoWidth(),
                                    mp.getVideoHeight());
                        }
                    });
                } catch (Exception ex) {
                    Log.d("mindleak", ex.getMessage(), ex);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

            }

            // Returning true lets TextureView release the SurfaceTexture. The player and its
            // Surface are released in onDestroy.
            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

            }
        });

        mTextureView2 = findViewById(R.id.textureView2);
        // The custom preview player is built as soon as this texture exists; surface2 being
        // non-null is later the sign that a rebuild is possible.
        mTextureView2.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                MindLeak.this.surface2 = new Surface(surface);
                initMediaPlayer2();
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

            }
        });

        gif2 = findViewById(R.id.gif2);

        // Same GIF detection as in onActivityResult, decided once at start-up so the correct
        // preview view is visible before anything plays.
        final String url = globalPreferences.getString("recordedVideo", null);

        final ContentResolver cr = getContentResolver();
        boolean isGif = false;
        if (SystemUtils.localVideoExists(this, globalPreferences)) {
            String[] streamTypes = cr.getStreamTypes(Uri
                    .parse(url), "image/gif");
            isGif = streamTypes != null && streamTypes.length == 1
                    && streamTypes[0].equals("image/gif");
            if (!isGif) {
                isGif = url.endsWith(".gif");
            }
        }

        mTextureView2.setVisibility(isGif ? View.GONE : View.VISIBLE);
        gif2.setVisibility(isGif ? View.VISIBLE : View.GONE);

        if (isGif) {
            Glide.with(this)
                    .load(Uri.parse(url))
                    .into(gif2);
        }

        gif = findViewById(R.id.gif);

        // The bundled sample GIF is loaded from a raw resource into the first preview's ImageView.
        Glide
                .with(this)
                .load(R.raw.example_gif)
                .into(gif);

        cards[0] = findViewById(R.id.card1);
        cards_iv[0] = findViewById(R.id.card1_iv);
        cards_tv[0] = findViewById(R.id.card1_tv);
        cards[1] = findViewById(R.id.card2);
        cards_iv[1] = findViewById(R.id.card2_iv);
        cards_tv[1] = findViewById(R.id.card2_tv);
        cards[2] = findViewById(R.id.card3);
        cards_iv[2] = findViewById(R.id.card3_iv);
        cards_tv[2] = findViewById(R.id.card3_tv);
        // Shared click handler that maps the clicked view to its card index by identity; a view
        // that is not one of the cards leaves k at -1 and is ignored.
        View.OnClickListener onClick = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int k = -1;
                for (int i = 0; i < cards.length && k == -1; i++) {
                    if (cards[i] == v) {
                        k = i;
                    }
                }
                if (k != -1) {
                    setCardActivated(k);
                }
            }
        };
        for (int i = 0; i < cards.length; i++) {
            cards[i].setOnClickListener(onClick);
        }

        belowCard2 = findViewById(R.id.belowCard2);
        // cardActivated is still -1 here, so belowCard2, record, select and permission all start
        // hidden, until the setCardActivated call below recomputes them.
        belowCard2.setVisibility(cardActivated == 1 ? View.VISIBLE : View.GONE);

        record = findViewById(R.id.record);
        record.setVisibility(cardActivated == 1 && SystemUtils.hasCamera(this) ? View.VISIBLE : View.GONE);
        record.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                // Recording needs the camera permission first; the request uses code 1122, and
                // onRequestPermissionsResult calls record() once it is granted in card 1.
                if (cardActivated == 1) {
                    if (!SystemUtils.hasCameraPermission(MindLeak.this)) {
                        ActivityCompat.requestPermissions(
                                MindLeak.this,
                                new String[]{Manifest.permission.CAMERA},
                                1122);
                        return;
                    }
                    record();
                }
            }
        });

        select = findViewById(R.id.select);
        select.setVisibility(cardActivated == 1 ? View.VISIBLE : View.GONE);
        select.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardActivated == 1) {
                    selectVideo();
                }
            }
        });

        // This button only requests the camera permission for mode 0; onRequestPermissionsResult
        // hides it again once the permission is held.
        permission = findViewById(R.id.permission);
        permission.setVisibility(cardActivated == 0 && !SystemUtils.hasCameraPermission(this) ? View.VISIBLE : View.GONE);
        permission.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                if (cardActivated == 0) {
                    if (!SystemUtils.hasCameraPermission(MindLeak.this)) {
                        ActivityCompat.requestPermissions(
                                MindLeak.this,
                                new String[]{Manifest.permission.CAMERA},
                                1122);
                        return;
                    }
                }
            }
        });

        // Called only after record, select and permission are found, because setCardActivated sets
        // their visibility and would fail on null views.
        setCardActivated(globalPreferences.getInt("mode", 0));

        test = findViewById(R.id.test);
        test.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // In mode 0 the overlay needs the camera permission, so a tap without it does
                // nothing.
                if (cardActivated == 0 && !SystemUtils.hasCameraPermission(MindLeak.this)) {
                    return;
                }

                if (leakTester == null) {
                    leakTester = OverlayWindow.getInstance(MindLeak.this);
                }

                // Each tap flips between show and hide: it cancels the unfinished task of the
                // opposite kind and starts a new task only when the last one of the same kind has
                // finished, so rapid taps never run two show or two hide tasks at once.
                if (!overlay) {
                    if (hideOverlay != null && hideOverlay.getStatus() != AsyncTask.Status.FINISHED) {
                        hideOverlay.cancel(true);
                    }
                    if (showOverlay == null || showOverlay.getStatus() == AsyncTask.Status.FINISHED) {
                        showOverlay = new ShowOverlayTask(leakTester);
                        showOverlay.start();
                    }
                    overlay = true;
                } else {
                    if (showOverlay != null && showOverlay.getStatus() != AsyncTask.Status.FINISHED) {
                        showOverlay.cancel(true);
                    }
                    if (hideOverlay == null || hideOverlay.getStatus() == AsyncTask.Status.FINISHED) {
                        hideOverlay = new HideOverlayTask(leakTester);
                        hideOverlay.start();
                    }
                    overlay = false;
                }
            }
        });
        progressTest = findViewById(R.id.progressTest);


        findViewById(R.id.apps).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(MindLeak.this, LoadingFragmentActivity.class);
                intent.putExtra("class", AppListFragment.class);
                intent.putExtra("className", AppListFragment.class.getName());
                startActivityForResult(intent, REQUEST_CODE_APPS);
            }
        });
        findViewById(R.id.done).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });

        notification = findViewById(R.id.notification);
        notification.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent();
                intent.setAction("android.settings.CHANNEL_NOTIFICATION_SETTINGS");
                intent.putExtra("android.provider.extra.APP_PACKAGE", getPackageName());
                intent.putExtra("android.provider.extra.CHANNEL_ID", "background");
                // The channel settings screen is opened only when some activity resolves the
                // intent; the result comes back as REQUEST_NOTIFICATIONS.
                if (intent.resolveActivity(getPackageManager()) != null) {
                    startActivityForResult(intent, REQUEST_NOTIFICATIONS);
                }
            }
        });
        // Notification channels exist only from Android O, so the card is hidden on older versions
        // and whenever the "background" channel is disabled.
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O || !SystemUtils.isChannelEnabled(this, "background")) {
            notification.setVisibility(View.GONE);
        } else {
            if (getIntent() != null && getIntent().getBooleanExtra(PARAM_ONGOING_NOTIFICATION, false)) {
                ImageView imageViewNotText = findViewById(R.id.notification_icon);
                imageViewNotText.setImageDrawable(WidgetUtils.tint(imageViewNotText.getDrawable(),
                        getColor(R.color.accent2)));
                TextView notTitle = findViewById(R.id.notification_title);
                notTitle.setTextColor(getColor(R.color.accent2));
                TextView notText = findViewById(R.id.notification_details);
                notText.setTextColor(getColor(R.color.accent));
            } else {
                ImageView imageViewNotText = findViewById(R.id.notification_icon);
                imageViewNotText.setImageDrawable(WidgetUtils.tint(imageViewNotText.getDrawable(),
                        getColor(R.color.onBackground)));
            }
        }

        findViewById(R.id.support).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                final Intent intent = new Intent(MindLeak.this, SimpleFragmentActivity.class);
                intent.putExtra("class", SupportFragment.class);
                intent.putExtra("className", SupportFragment.class.getName());
                startActivity(intent);
            }
        });

        boolean mainSwitch = globalPreferences.getBoolean("main_switch", true);
        SwitchCompat onOff = findViewById(R.id.backgroundSwitch);
        onOff.setChecked(mainSwitch);
        // Persists the switch and enables or dims the leaks and apps sections immediately;
        // onCreate and onResume re-apply the disabled state from the same "main_switch" key.
        onOff.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
            @Override
            public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
                globalEditor.putBoolean("main_switch", isChecked);
                globalEditor.apply();
                TransitionManager.beginDelayedTransition(cardView, new AutoTransition());
                setEnabled(isChecked);
            }
        });

        // The theme is stored as the string "0", "1" or "2" and used as an index into themes:
        // auto, light, dark.
        int theme = Integer.parseInt(globalPreferences.getString("theme", "0"));
        int[] themes = {R.id.theme_auto, R.id.theme_light, R.id.theme_dark};
        MaterialButtonToggleGroup group = findViewById(R.id.toggleGroup);
        group.check(themes[theme]);
        // Maps the checked button back to its stored string and re-applies the theme mode at once.
        group.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (checkedId == R.id.theme_auto) {
                    globalEditor.putString("theme", "0");
                } else if (checkedId == R.id.theme_light) {
                    globalEditor.putString("theme", "1");
                } else if (checkedId == R.id.theme_dark) {
                    globalEditor.putString("theme", "2");
                }
                globalEditor.apply();
                SystemUtils.applyThemeMode(MindLeak.this);
            }
        });

        // The theme toggle row is hidden, although its buttons are still wired to save the choice.
        findViewById(R.id.theme).setVisibility(View.GONE);

        final View exampleHolder = findViewById(R.id.example_holder);
        final TextView textView = findViewById(R.id.example_text);
        textView.setTypeface(Typeface.createFromAsset(getAssets(), "robotolight.ttf"));
        // Values outside 0..5 are reset to 0 before they are used as a child index of the color
        // group; for example, a stored 7 selects the first button.
        int overlayColor = globalPreferences.getInt("overlayColor", 0);
        if (overlayColor < 0 || overlayColor > 5) {
            overlayColor = 0;
        }
        group = findViewById(R.id.overlayColor_group);
        final View button = group.getChildAt(overlayColor);

        // Added before the group.check call below, so that initial check also fires this listener
        // and paints the example text with the saved colors.
        group.addOnButtonCheckedListener(new MaterialButtonToggleGroup.OnButtonCheckedListener() {
            @Override
            public void onButtonChecked(MaterialButtonToggleGroup group, int checkedId, boolean isChecked) {
                if (!isChecked) {
                    return;
                }
                int n = -1;
                // The checked button's position among the group's children is the color index;
                // colors[0] is the background resource and colors[1] the text color for the
                // example.
                for (int i = 0; i < group.getChildCount(); i++) {
                    View child = group.getChildAt(i);
                    if (child.getId() == checkedId) {
                        n = i;
                        break;
                    }
                }
                if (n == -1) {
                    return;
                }
                globalEditor.putInt("overlayColor", n);
                globalEditor.apply();
                int[] colors = SystemUtils.getOverlayColors(MindLeak.this, n);
                exampleHolder.setBackgroundResource(colors[0]);
                textView.setTextColor(colors[1]);
            }
        });
        group.check(button.getId());

        // A disabled main switch is applied after every listener is attached, so the sections
        // start dimmed.
        if (!mainSwitch) {
            setEnabled(false);
        }
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);

        // Both items are shown directly in the toolbar, share first and help second, by their
        // order values 2 and 3.
        MenuItem item = menu.add(0, MENU_ID_SHARE, 2, R.string.support_share);
        item.setIcon(R.drawable.ic_share_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);

        item = menu.add(0, MENU_ID_PRIVACY, 3, R.string.help);
        item.setIcon(R.drawable.ic_help_black_24dp).setShowAsAction(MenuItem.SHOW_AS_ACTION_ALWAYS);
        return true;
    }

    @Override
    public void onDestroy() {
        // Unfinished overlay tasks are cancelled first, so none of them touches progressTest after
        // teardown begins.
        if (showOverlay != null && showOverlay.getStatus() != AsyncTask.Status.FINISHED) {
            showOverlay.cancel(true);
        }
        if (hideOverlay != null && hideOverlay.getStatus() != AsyncTask.Status.FINISHED) {
            hideOverlay.cancel(true);
        }
        super.onDestroy();

        // Each player is stopped if running, reset and released, then its Surface is released,
        // freeing both decoders and both texture surfaces.
        if (mMediaPlayer != null) {
            if (mMediaPlayer.isPlaying()) {
                mMediaPlayer.stop();
            }
            mMediaPlayer.reset();
            mMediaPlayer.release();
            mMediaPlayer = null;
        }
        if (surface != null) {
            surface.release();
        }
        if (mMediaPlayer2 != null) {
            if (mMediaPlayer2.isPlaying()) {
                mMediaPlayer2.stop();
            }
            mMediaPlayer2.reset();
            mMediaPlayer2.release();
            mMediaPlayer2 = null;
        }
        if (surface2 != null) {
            surface2.release();
        }

        // Glide loads are cleared and the drawables dropped for both GIF views; a failure while
        // clearing is ignored so the remaining cleanup still runs.
        if (gif2 != null) {
            try {
                Glide.with(this).clear(gif2);
            } catch (Exception ex) {

            }
            gif2.setImageDrawable(null);
        }
        if (gif != null) {
            try {
                Glide.with(this).clear(gif);
            } catch (Exception ex) {

            }
            gif.setImageDrawable(null);
        }


        // The overlay is hidden directly here rather than through a HideOverlayTask, since the
        // activity is going away.
        if (leakTester != null) {
            leakTester.hide();
            leakTester = null;
        }

        if (iapHelper != null) {
            iapHelper.disconnect();
            iapHelper = null;
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            // The navigation icon is decorative; consuming home keeps the default up handling from
            // running.
            case android.R.id.home: {
                return true;
            }
            case MENU_ID_SUPPORT_US: {
                final Intent intent = new Intent(this, SimpleFragmentActivity.class);
                intent.putExtra("class", SupportFragment.class);
                intent.putExtra("className", SupportFragment.class.getName());
                startActivity(intent);
                break;
            }
            case MENU_ID_SHARE: {
                Intent sendIntent = new Intent(Intent.ACTION_SEND);
                sendIntent.setType("text/plain");
                sendIntent.putExtra(Intent.EXTRA_SUBJECT, getString(R.string.share_title));
                // The share text is the short store description followed by the store page address
                // built from this package name.
                sendIntent.putExtra(Intent.EXTRA_TEXT,
                        getString(R.string.store_short) +
                                "\n\nhttps://play.google.com/store/apps/details?id=" +
                                getPackageName());
                startActivity(Intent.createChooser(sendIntent, getString(R.string.support_share)));
                break;
            }
            case MENU_ID_PRIVACY: {
                // Help is started for a result so that leaving it without accepting the policy
                // finishes this activity.
                startActivityForResult(new Intent(this, Help.class), REQUEST_CODE_HELP);
                break;
            }
            default:
                return false;
        }
        return true;
    }

    @Override
    public void onPause() {
        super.onPause();
        // The "foreground" flag is cleared on pause and set again on resume.
        globalEditor.putBoolean("foreground", false);
        globalEditor.apply();
        // A pending show is cancelled, and an overlay that was requested is hidden, so no overlay
        // stays up while the screen is paused; overlay is reset so the next tap shows again.
        if (showOverlay != null && showOverlay.getStatus() != AsyncTask.Status.FINISHED) {
            showOverlay.cancel(true);
        }
        if (overlay && (hideOverlay == null || hideOverlay.getStatus() == AsyncTask.Status.FINISHED)) {
            hideOverlay = new HideOverlayTask(leakTester);
            hideOverlay.start();
        }
        overlay = false;
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // 1122 is the camera request from the record and permission buttons. In card 1, a grant
        // goes on to record and a denial falls back; in card 0, the permission button is
        // re-evaluated.
        if (requestCode == 1122) {
            if (cardActivated == 1) {
                if (grantResults.length > 0 &&
                        grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                    record();
                } else {
                    recordedVideoFailed();
                }
            } else if (cardActivated == 0) {
                TransitionManager.beginDelayedTransition(cardView, new AutoTransition());

                permission.setVisibility(cardActivated == 0 && !SystemUtils.hasCameraPermission(this) ? View.VISIBLE : View.GONE);
            }
        }
    }

    @Override
    public void onResume() {
        super.onResume();

        View done = findViewById(R.id.done);
        // "setupDone" is read once: the done button appears and the flag is cleared, so later
        // resumes leave the button as it is.
        if (globalPreferences.getBoolean("setupDone", false)) {
            globalEditor.putBoolean("setupDone", false);
            globalEditor.apply();
            done.setVisibility(View.VISIBLE);
        }

        globalEditor.putBoolean("foreground", true);
        globalEditor.apply();
        // Runs on every resume, so revoking a permission in system settings brings setup back the
        // next time the screen returns.
        guard(true);
        MindService.checkService(this, "MindLeak.onResume", false);

        // An existing helper is reused only while it is still connected; otherwise a fresh one is
        // created before connecting.
        if (iapHelper == null || iapHelper.isDisconnected()) {
            iapHelper = new LicenseManager(this);
        }
        iapHelper.connect(new Runnable() {
            @Override
            public void run() {
                if (iapHelper != null && !iapHelper.isDisconnected()) {
                    try {
                        iapHelper.queryInventory(new Runnable() {
                            @Override
                            public void run() {
                                if (iapHelper != null && !iapHelper.isDisconnected()) {
                                    // For each excluded package flagged with "iap_" + pkg, the
                                    // saved "iap_token_" + pkg purchase is consumed and the flag
                                    // removed. The helper is then disconnected and set to null, so
                                    // the next resume starts a new connection.
                                    for (String pkg : excludedPackages) {
                                        if (globalPreferences.getBoolean("iap_" + pkg, false)) {
                                            iapHelper.consumePurchase(globalPreferences.getString("iap_token_" + pkg, null));
                                            globalEditor.remove("iap_" + pkg);
                                            globalEditor.apply();
                                        }
                                    }

                                    if (iapHelper != null) {
                                        iapHelper.disconnect();
                                    }
                                    iapHelper = null;
                                }
                            }
                        });
                    } catch (Throwable ex) {
                        if (iapHelper != null) {
                            iapHelper.disconnect();
                        }
                        iapHelper = null;
                        globalEditor.putString("iap_error_inventory", "exception " + ex.getClass() +
                                " " + ex.getMessage() + " " + new Date());
                        globalEditor.apply();
                    }
                }
            }
        }, new BillingManager.ErrorCallback() {
            @Override
            public void onError(String result) {
                // A failed connection is recorded with the "init fail" prefix and the helper
                // dropped, so the next resume retries with a new instance.
                globalEditor.putString("iap_error_inventory", "init fail " + result);
                globalEditor.apply();
                if (iapHelper != null) {
                    iapHelper.disconnect();
                }
                iapHelper = null;
            }
        });

        // Re-applied because setEnabled is not undone elsewhere and the main switch may be off.
        if (!globalPreferences.getBoolean("main_switch", true)) {
            setEnabled(false);
        }
    }

    public void record() {
        // Video capture intent with extra keys asking the camera app for the front camera; they
        // are ordinary intent extras that a camera app may use or ignore.
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        takeVideoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        takeVideoIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        takeVideoIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        // Without an app that handles video capture, the screen falls back exactly as after a
        // failed recording.
        if (takeVideoIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(takeVideoIntent, REQUEST_CODE_RECORD);
        } else {
            recordedVideoFailed();
        }
    }

    /**
     * Does nothing while a stored custom clip still exists. Otherwise it switches to card 2,
     * stores mode 2 and hides the card-1 controls, so the user is never left in mode 1 without a
     * clip.
     */
    public void recordedVideoFailed() {
        if (SystemUtils.localVideoExists(this, globalPreferences)) {
            return;
        }

        setCardActivated(2);
        globalEditor.putInt("mode", 2);
        globalEditor.apply();

        TransitionManager.beginDelayedTransition(cardView, new AutoTransition());

        belowCard2.setVisibility(cardActivated == 1 ? View.VISIBLE : View.GONE);
        record.setVisibility(cardActivated == 1 && SystemUtils.hasCamera(this) ? View.VISIBLE : View.GONE);
        select.setVisibility(cardActivated == 1 ? View.VISIBLE : View.GONE);
    }

    public void selectVideo() {
        Intent openDocumentIntent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        openDocumentIntent.addCategory(Intent.CATEGORY_OPENABLE);

        String[] fileTypes = {"video/*", "image/gif"};
        openDocumentIntent.setType("*/*");
        openDocumentIntent.putExtra(Intent.EXTRA_MIME_TYPES, fileTypes);

        // The picked document comes back as REQUEST_CODE_OPEN_DOCUMENT and is copied by the same
        // code path as a recording.
        if (openDocumentIntent.resolveActivity(getPackageManager()) != null) {
            startActivityForResult(openDocumentIntent, REQUEST_CODE_OPEN_DOCUMENT);
        } else {
            recordedVideoFailed();
        }
    }

    /**
     * Does nothing when the card is already active. Otherwise it hides any overlay, saves the mode
     * and moves the highlight from the old card to the new one. Without a front camera, or unless
     * the device is before Android R, card 0 is hidden and 0 becomes 1; for example, on R or later
     * a request for 0 saves and highlights 1.
     */
    public void setCardActivated(int selected) {
        if (cardActivated != selected) {
            // A hide task is started only when a tester exists and no hide task is still running;
            // overlay is cleared either way.
            if (leakTester != null && (hideOverlay == null || hideOverlay.getStatus() == AsyncTask.Status.FINISHED)) {
                hideOverlay = new HideOverlayTask(leakTester);
                hideOverlay.start();
            }
            overlay = false;

            if (!SystemUtils.hasFrontCamera(this)
                    || !SystemUtils.isBeforeAndroidR(this)) {
                cards[0].setVisibility(View.GONE);
                cards[0].setBackgroundResource(R.drawable.shape_card);
                if (selected == 0) {
                    selected = 1;
                }
            }

            globalEditor.putInt("mode", selected);
            globalEditor.apply();

            TransitionManager.beginDelayedTransition(cardView, new AutoTransition());

            // The old card is reset only after the first selection, since -1 is not a valid index
            // into the card arrays.
            if (cardActivated != -1) {
                cards[cardActivated].setBackgroundResource(R.drawable.shape_card);
                cards_iv[cardActivated].setImageDrawable(WidgetUtils.tint(cards_iv[cardActivated].getDrawable(), getColor(R.color.onBackground)));
                cards_tv[cardActivated].setTextColor(getColor(R.color.onBackground));
            }
            cards[selected].setBackgroundResource(R.drawable.shape_card_activated);
            cards_iv[selected].setImageDrawable(WidgetUtils.tint(cards_iv[selected].getDrawable(), getColor(R.color.onAccent)));
            cards_tv[selected].setTextColor(getColor(R.color.onAccent));

            belowCard2.setVisibility(selected == 1 ? View.VISIBLE : View.GONE);
            record.setVisibility(selected == 1 && SystemUtils.hasCamera(this) ? View.VISIBLE : View.GONE);
            select.setVisibility(selected == 1 ? View.VISIBLE : View.GONE);
            permission.setVisibility(selected == 0 && !SystemUtils.hasCameraPermission(this) ? View.VISIBLE : View.GONE);

            // Assigned last so the reset above still sees the previous index.
            cardActivated = selected;
        }
    }

    /**
     * Switches the section title text and fades or restores the leaks and apps sections through
     * setLayoutEnabled.
     */
    public void setEnabled(boolean enable) {
        TextView background = findViewById(R.id.background_title);
        background.setText(enable ? R.string.config_all_enabled : R.string.config_all_disabled);

        setLayoutEnabled(findViewById(R.id.leaks), enable);

        setLayoutEnabled(findViewById(R.id.apps), enable);
    }

    /**
     * Queues the id once; it is shown at once only if it is the only queued dialog and the window
     * has focus. Otherwise it waits until endDialog shows the head of the queue.
     */
    public void showSingletonDialog(int dialogId) {
        synchronized (dialogs) {
            if (!dialogs.contains(dialogId)) {
                dialogs.add(dialogId);
            }
            if (dialogs.size() == 1) {
                if (hasWindowFocus()) {
                    currentDialog = dialogId;
                    showDialog(dialogId);
                }
            }
        }
    }

    /**
     * Removes the dialog, ignoring errors for ids that were never shown, then drops it from the
     * queue. The (Integer) cast makes remove take the object rather than an index. With check true
     * and focus, the next queued dialog is shown.
     */
    public void endDialog(int dialogId, boolean check) {
        try {
            removeDialog(dialogId);
        } catch (Exception e) {
            // Ignore.
        }
        synchronized (dialogs) {
            dialogs.remove((Integer) dialogId);
            currentDialog = -1;

            if (check && dialogs.size() >= 1) {
                if (hasWindowFocus()) {
                    currentDialog = dialogs.get(0);
                    showDialog(currentDialog);
                }
            }
        }
    }

    /**
     * Shows progress first, then loads the overlay content and shows it while holding the tester's
     * lock, so a hide task on the same tester waits until showing is done; progress is hidden when
     * the task finishes or is cancelled.
     */
    public class ShowOverlayTask extends BackgroundTask<Void, Void, Void> {
        public OverlayWindow tester;

        public ShowOverlayTask(OverlayWindow windowTester) {
            tester = windowTester;
        }

        @Override
        public Void doInBackground(Void... params) {
            // The lock on the shared OverlayWindow keeps show and hide steps from interleaving
            // when the test button is tapped quickly.
            synchronized (tester) {
                tester.loadContent();
                tester.show(null);
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            progressTest.setVisibility(View.GONE);
        }

        @Override
        public void onCancelled() {
            progressTest.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            progressTest.setVisibility(View.VISIBLE);
        }
    }

    /**
     * Fades the overlay out and schedules it to hide, holding the same tester lock as
     * ShowOverlayTask; the task keeps its own tester reference.
     */
    public class HideOverlayTask extends BackgroundTask<Void, Void, Void> {
        public OverlayWindow tester;

        public HideOverlayTask(OverlayWindow windowTester) {
            tester = windowTester;
        }

        @Override
        public Void doInBackground(Void... params) {
            synchronized (tester) {
                tester.fadeOut();
                tester.scheduleHide();
            }
            return null;
        }

        @Override
        public void onPostExecute(Void result) {
            progressTest.setVisibility(View.GONE);
        }

        @Override
        public void onCancelled() {
            progressTest.setVisibility(View.GONE);
        }

        @Override
        public void onPreExecute() {
            progressTest.setVisibility(View.VISIBLE);
            // Clearing the activity's reference here makes the next test tap fetch the tester
            // again through getInstance, while this task goes on using the reference it was given.
            leakTester = null;
        }
    }
}
