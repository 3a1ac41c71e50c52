/*
 * Drives a four-page permission setup on top of PremiseFragment: info, usage access, overlay and
 * camera pages, created in that order, and other code depends on those indices. The pages call
 * back through the static accessors to read the shared preferences and to move between pages. The
 * camera page's extra layout holds three mode cards, a looping example clip and a preview of the
 * user's own clip; card 1 offers recording or picking a file, whose result is copied into app
 * storage and its URI saved as "recordedVideo". While usage access is granted, a database task
 * runs between onResume and onPause, and the camera page will not finish setup until it is done.
 * onDestroy releases the players, surfaces and image loads.
 */
package de.syrero.android.mindleak;

import android.Manifest;
import android.app.Activity;
import android.content.ContentResolver;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.content.res.AssetFileDescriptor;
import android.graphics.Matrix;
import android.graphics.SurfaceTexture;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.AsyncTask;
import android.os.Build;
import android.os.Bundle;
import android.provider.MediaStore;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;
import androidx.core.app.NotificationManagerCompat;
import androidx.transition.AutoTransition;
import androidx.transition.TransitionManager;

import com.google.android.material.button.MaterialButton;

import java.io.BufferedInputStream;
import java.io.BufferedOutputStream;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.concurrent.atomic.AtomicInteger;

import app.premise.PremiseFragment;
import app.premise.WidgetUtils;
import de.syrero.android.mindleak.util.BackgroundTask;
import de.syrero.android.mindleak.util.FileUtils;
import de.syrero.android.mindleak.util.LeakAnalyzer;
import de.syrero.android.mindleak.util.SystemUtils;

public class SetupFragment extends PremiseFragment implements ExcludedApps {

    /**
     * Parallel arrays for the three mode cards, card1 to card3 in the layout; the index is the
     * mode that selectCard applies and CameraPermissionPage saves under "mode".
     */
    public LinearLayout[] cards = new LinearLayout[3];
    public ImageView[] cardIcons = new ImageView[3];
    public TextView[] cardTitles = new TextView[3];

    /**
     * -1 until selectCard first changes it; only selectCard assigns it, and the record, pick and
     * permission handlers act only while it is 1.
     */
    public int selectedCard = -1;

    /**
     * Example clip views and player for the camera page; the GIF is filled by
     * CameraPermissionPage.onSelected, the player is built when exampleTexture's surface appears.
     */
    public ImageView exampleGif;
    public TextureView exampleTexture;
    public MediaPlayer examplePlayer;
    public Surface exampleSurface;

    /**
     * True once a stored clip has been set as the preview; while true, the explanation view and
     * the record and pick buttons stay hidden even with card 1 selected. The player's error
     * handler resets it.
     */
    public boolean hasRecording = false;
    public TextureView videoTexture;
    public ImageView recordedGif;
    public MediaPlayer videoPlayer;
    public Surface videoSurface;

    /**
     * Visibility of these three is recomputed in several places with one rule: card 1 selected and
     * no recording, and for recordButton also a camera present.
     */
    public View belowCard;
    public MaterialButton recordButton;
    public MaterialButton selectButton;

    // Accessors used by the setup pages.
    public static SharedPreferences getPrefsForSetup(SetupFragment fragment) {
        return fragment.prefs;
    }

    public static void finishSetup(SetupFragment fragment) {
        fragment.finishIfAccepted();
    }

    /**
     * Returns the premises list itself, not a copy; getPageListForDone and getPageListForPopulate
     * return the same list for PopulateDbTask's callbacks.
     */
    public static List getPageList(SetupFragment fragment) {
        return fragment.premises;
    }

    public static List getPageListForDone(SetupFragment fragment) {
        return fragment.premises;
    }

    public static List getPageListForPopulate(SetupFragment fragment) {
        return fragment.premises;
    }

    /**
     * The advance methods all call selectPremise with an index into the createPremises list: 1
     * usage, 2 overlay, 3 camera.
     */
    public static void advancePage(SetupFragment fragment, int page) {
        fragment.selectPremise(page);
    }

    public static SharedPreferences getPrefsForInfo(SetupFragment fragment) {
        return fragment.prefs;
    }

    public static void advanceToUsage(SetupFragment fragment, int page) {
        fragment.selectPremise(page);
    }

    public static void advanceToOverlay(SetupFragment fragment, int page) {
        fragment.selectPremise(page);
    }

    public static SharedPreferences getPrefsForCamera(SetupFragment fragment) {
        return fragment.prefs;
    }

    public static boolean canContinue(SetupFragment fragment) {
        return fragment.isAllAccepted();
    }

    public static boolean wasFirstStart(SetupFragment fragment) {
        // Reports firstStart, taken when the view was built, which decides whether
        // finishing setup opens the app list loading screen.
        return fragment.firstStart;
    }

    public static SharedPreferences getPrefsForCameraCheck(SetupFragment fragment) {
        return fragment.prefs;
    }

    @Override
    public SharedPreferences getPreferences() {
        return SystemUtils.getPreferences(getActivity());
    }

    @Override
    public int getTitleRes() {
        return R.string.app_name;
    }

    @Override
    public int getBackgroundColor() {
        return getActivity().getColor(R.color.primary);
    }

    @Override
    public int getIconColor() {
        return getActivity().getColor(R.color.onPrimary);
    }

    @Override
    public int getTextColor() {
        return getActivity().getColor(R.color.onBackground);
    }

    @Override
    public int getAccentColor() {
        return getActivity().getColor(R.color.accent);
    }

    @Override
    public int getRippleRes() {
        return R.color.accent2_ripple;
    }

    @Override
    public int getButtonTintRes() {
        return R.color.accent2;
    }

    @Override
    public int getButtonTextColor() {
        return getActivity().getColor(R.color.onAccent);
    }

    @Override
    public boolean isFirstStart() {
        // A first start until the camera page has been accepted once, because that page writes
        // "privacyPolicyCamera". clearSettings removes the key, which makes the next setup a first
        // start again.
        return !prefs.contains("privacyPolicyCamera");
    }

    @Override
    public int getNavIconRes() {
        return R.drawable.baseline_verified_36;
    }

    @Override
    public void configure() {
        final Activity activity = getActivity();
        SystemUtils.createBackgroundChannel(activity);
        SystemUtils.createReminderChannel(activity);
    }

    @Override
    public void clearSettings(SharedPreferences.Editor e) {
        // Only the camera flag is removed; "mode", "privacyPolicy" and "recordedVideo" stay.
        e.remove("privacyPolicyCamera");
    }

    /**
     * The order of adds fixes the indices used elsewhere: premises.get(1) in onResume and
     * PopulateDbTask, get(3) in onCreateView, and the selectPremise targets of the pages.
     */
    @Override
    public List<Premise> createPremises() {
        final Activity activity = getActivity();
        final List<Premise> result = new ArrayList<>(4);

        result.add(new InfoPage(this, R.drawable.ic_info_black_24dp, R.string.info_title, R.string.continue_, R.string.info_details, 0));

        result.add(new UsagePermissionPage(this, R.drawable.ic_data_usage_black_24dp, R.string.permission_usage, R.string.agree, R.string.permission_usage_details, R.string.permission_usage_details_bold));

        result.add(new OverlayPermissionPage(this, R.drawable.ic_layers_white_24dp, R.string.permission_overlay, R.string.agree, R.string.permission_overlay_details, R.string.permission_overlay_details_bold, activity));

        // Mode 0 is offered only before Android R on a device with a front camera, the same test
        // selectCard uses to hide card 0; the button then uses the agree label, otherwise
        // continue.
        final boolean showMode = SystemUtils.isBeforeAndroidR(activity) && SystemUtils.hasFrontCamera(activity);

        // API 30 and up get the _v30 details text; the premise_custom layout becomes the page's
        // extra view that onCreateView searches.
        final CameraPermissionPage cameraPage = new CameraPermissionPage(this, R.drawable.ic_portrait_black_24dp, R.string.permission_input, showMode ? R.string.agree : R.string.continue_, Build.VERSION.SDK_INT >= Build.VERSION_CODES.R ? R.string.permission_input_details_v30 : R.string.permission_input_details, R.string.permission_input_details_bold, R.layout.premise_custom);
        result.add(cameraPage);

        return result;
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // super builds the pages first, so the camera premise's extraView exists before the
        // lookups below.
        final View rv = super.onCreateView(inflater, container, savedInstanceState);

        final Context activity = getActivity();

        View v = ((SwitchPremise) premises.get(3)).extraView;

        exampleTexture = v.findViewById(R.id.textureView1);
        // The example player is built only once the texture's surface exists; it plays muted and
        // looping, and the view is cropped once the video size is known.
        exampleTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                exampleSurface = new Surface(surface);
                try {
                    final AssetFileDescriptor afd = activity.getResources().openRawResourceFd(R.raw.example);
                    // A null descriptor is turned into an IOException so the catch below handles
                    // it like any other load failure.
                    if (afd == null) throw new IOException();
                    examplePlayer = new MediaPlayer();
                    examplePlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                    // The descriptor may be closed once setDataSource has returned.
                    afd.close();
                    examplePlayer.setSurface(exampleSurface);
                    examplePlayer.setLooping(true);
                    examplePlayer.setVolume(0, 0);
                    examplePlayer.prepareAsync();
                    examplePlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                        @Override
                        public void onPrepared(MediaPlayer mp) {
                            mp.start();
                            adjustTextureAspect(exampleTexture, mp.getVideoWidth(), mp.getVideoHeight());
                        }
                    });
                } catch (Exception e) {
                    // Any failure is only logged at debug level, and the example area stays blank.
                    Log.d("mindleak", e.getMessage(), e);
                }
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

            }
        });

        videoTexture = v.findViewById(R.id.textureView2);
        videoTexture.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {
            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture surface, int width, int height) {
                // Keeps the surface for startVideoPlayback, which also runs from onActivityResult
                // and from the error handler.
                videoSurface = new Surface(surface);
                startVideoPlayback();
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {

            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                return false;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {

            }
        });

        // Decides whether the saved clip is shown as a GIF image or played on videoTexture.
        boolean isGif = false;

        recordedGif = v.findViewById(R.id.gif2);
        final String path = prefs.getString("recordedVideo", null);

        final ContentResolver cr = activity.getContentResolver();

        if (SystemUtils.localVideoExists(activity, prefs)) {
            String[] mimes = cr.getStreamTypes(Uri.parse(path), "image/gif");
            // && binds tighter than ||, so a path ending in .gif is a GIF on its own;
            // onActivityResult names copied GIFs that way. This runs only when localVideoExists
            // reports a stored clip.
            isGif = mimes != null && mimes.length == 1 && mimes[0].equals("image/gif") || path.endsWith(".gif");
        }

        // Exactly one of the two preview views is visible.
        videoTexture.setVisibility(isGif ? View.GONE : View.VISIBLE);
        recordedGif.setVisibility(isGif ? View.VISIBLE : View.GONE);
        if (isGif) {
            com.bumptech.glide.Glide.with(activity).load(Uri.parse(path)).into(recordedGif);
        }

        exampleGif = v.findViewById(R.id.gif);

        cards[0] = v.findViewById(R.id.card1);
        cardIcons[0] = v.findViewById(R.id.card1_iv);
        cardTitles[0] = v.findViewById(R.id.card1_tv);

        cards[1] = v.findViewById(R.id.card2);
        cardIcons[1] = v.findViewById(R.id.card2_iv);
        cardTitles[1] = v.findViewById(R.id.card2_tv);

        cards[2] = v.findViewById(R.id.card3);
        cardIcons[2] = v.findViewById(R.id.card3_iv);
        cardTitles[2] = v.findViewById(R.id.card3_tv);

        // Maps the clicked view back to its index by identity; the loop stops at the first match
        // and clicks from other views are ignored.
        final View.OnClickListener listener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                int index = -1;
                for (int i = 0; i < cards.length && index == -1; i++) {
                    if (cards[i] == v) {
                        index = i;
                    }
                }
                if (index != -1) {
                    selectCard(index);
                }
            }
        };

        for (int i = 0; i < cards.length; i++) {
            cards[i].setOnClickListener(listener);
        }

        belowCard = v.findViewById(R.id.belowCard2);

        belowCard.setVisibility(selectedCard == 1 && !hasRecording ? View.VISIBLE : View.GONE);

        recordButton = v.findViewById(R.id.record);
        recordButton.setVisibility(selectedCard == 1 && !hasRecording && SystemUtils.hasCamera(activity) ? View.VISIBLE : View.GONE);
        recordButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Without the camera permission it asks under 1122; onRequestPermissionsResult
                // then launches the camera on grant or falls back to showSelectPage.
                if (selectedCard == 1) {
                    if (!SystemUtils.hasCameraPermission(activity)) {
                        requestPermissions(new String[]{Manifest.permission.CAMERA}, 1122);
                    } else {
                        launchCamera();
                    }
                }
            }
        });

        selectButton = v.findViewById(R.id.select);
        selectButton.setVisibility(selectedCard == 1 && !hasRecording ? View.VISIBLE : View.GONE);
        selectButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (selectedCard == 1) {
                    pickFile();
                }
            }
        });

        // Restores the saved mode. With no saved "mode" the default equals selectedCard, so
        // selectCard returns without touching the cards and, on a fresh fragment, nothing is
        // highlighted.
        int intendedSelection = prefs.getInt("mode", selectedCard);
        selectCard(intendedSelection);

        return rv;
    }

    /**
     * Rebuilds videoPlayer on each call: it plays the clip stored under "recordedVideo" when that
     * loads, otherwise the bundled example. Callers run it only once videoSurface exists: from
     * onSurfaceTextureAvailable, from onActivityResult when the surface was already there, and
     * from the error handler.
     */
    public void startVideoPlayback() {
        final Activity activity = getActivity();
        try {
            // Stops and releases the previous player first, so only one videoPlayer is held at a
            // time.
            if (videoPlayer != null) {
                if (videoPlayer.isPlaying()) {
                    videoPlayer.stop();
                }
                videoPlayer.reset();
                videoPlayer.release();
                videoPlayer = null;
            }
            videoPlayer = new MediaPlayer();
            boolean localVideoExists = false;
            if (SystemUtils.localVideoExists(activity, prefs)) {
                try {
                    videoPlayer.setDataSource(activity, Uri.parse(prefs.getString("recordedVideo", null)));
                    localVideoExists = true;
                    // A readable stored clip counts as a recording, which hides the explanation
                    // view and the record and pick buttons right away.
                    hasRecording = true;
                    belowCard.setVisibility(selectedCard == 1 && !hasRecording ? View.VISIBLE : View.GONE);
                    recordButton.setVisibility(selectedCard == 1 && !hasRecording && SystemUtils.hasCamera(activity) ? View.VISIBLE : View.GONE);
                    selectButton.setVisibility(selectedCard == 1 && !hasRecording ? View.VISIBLE : View.GONE);
                } catch (IOException e) {
                    // invalid local video
                }
            }
            // Reached when no clip is stored or its URI failed to load; the bundled clip is played
            // instead.
            if (!localVideoExists) {
                final AssetFileDescriptor afd = getResources().openRawResourceFd(R.raw.example_lola);
                if (afd == null) throw new IOException();
                videoPlayer.setDataSource(afd.getFileDescriptor(), afd.getStartOffset(), afd.getLength());
                afd.close();
            }
            videoPlayer.setSurface(videoSurface);
            videoPlayer.setLooping(true);
            videoPlayer.setVolume(0, 0);
            videoPlayer.prepareAsync();
            videoPlayer.setOnPreparedListener(new MediaPlayer.OnPreparedListener() {
                @Override
                public void onPrepared(MediaPlayer mp) {
                    mp.start();
                    adjustTextureAspect(videoTexture, mp.getVideoWidth(), mp.getVideoHeight());
                }
            });
            // On a playback error the stored URI is dropped and playback restarts; returning true
            // reports the error as handled, so no completion callback follows.
            videoPlayer.setOnErrorListener(new MediaPlayer.OnErrorListener() {
                @Override
                public boolean onError(MediaPlayer mp, int what, int extra) {
                    hasRecording = false;
                    final SharedPreferences.Editor e = prefs.edit();
                    e.remove("recordedVideo");
                    e.apply();
                    startVideoPlayback();
                    return true;
                }
            });
        } catch (Exception e) {
            // Any other failure, including a missing bundled clip, is only logged.
            Log.d("mindleak", e.getMessage(), e);
        }
    }

    @Override
    public void onDestroy() {
        super.onDestroy();
        // Players are stopped, reset and released, then their surfaces; each is null-checked
        // because a texture may never have become available.
        if (examplePlayer != null) {
            if (examplePlayer.isPlaying()) {
                examplePlayer.stop();
            }
            examplePlayer.reset();
            examplePlayer.release();
            examplePlayer = null;
        }
        if (exampleSurface != null) {
            exampleSurface.release();
        }
        if (videoPlayer != null) {
            if (videoPlayer.isPlaying()) {
                videoPlayer.stop();
            }
            videoPlayer.reset();
            videoPlayer.release();
            videoPlayer = null;
        }
        if (videoSurface != null) {
            videoSurface.release();
        }
        if (recordedGif != null) {
            // Cancels pending Glide loads into the image view; any exception from that is ignored.
            try {
                com.bumptech.glide.Glide.with(getContext()).clear(recordedGif);
            } catch (Exception e) {
                // ignore
            }
            recordedGif.setImageDrawable(null);
        }
        if (exampleGif != null) {
            try {
                com.bumptech.glide.Glide.with(getContext()).clear(exampleGif);
            } catch (Exception e) {
                // ignore
            }
            exampleGif.setImageDrawable(null);
            exampleGif = null;
        }
    }

    /**
     * Opens the system document picker limited to videos and GIFs: setType accepts anything and
     * EXTRA_MIME_TYPES narrows it. With no handler it falls back to showSelectPage.
     */
    public void pickFile() {
        final Activity activity = getActivity();
        Intent intent = new Intent(Intent.ACTION_OPEN_DOCUMENT);
        intent.addCategory(Intent.CATEGORY_OPENABLE);
        final String[] mimeTypes = new String[] { "video/*", "image/gif" };
        intent.setType("*/*");
        intent.putExtra(Intent.EXTRA_MIME_TYPES, mimeTypes);
        if (intent.resolveActivity(activity.getPackageManager()) != null) {
            startActivityForResult(intent, MindLeak.REQUEST_CODE_OPEN_DOCUMENT);
        } else {
            showSelectPage();
        }
    }

    /**
     * The result comes back under request code MindLeak.REQUEST_CODE_RECORD.
     */
    public void launchCamera() {
        final Activity activity = getActivity();
        Intent takeVideoIntent = new Intent(MediaStore.ACTION_VIDEO_CAPTURE);
        // Front-camera requests under several extra keys; whether any is honored depends on the
        // camera app that handles the intent.
        takeVideoIntent.putExtra("android.intent.extras.CAMERA_FACING", 1);
        takeVideoIntent.putExtra("android.intent.extras.LENS_FACING_FRONT", 1);
        takeVideoIntent.putExtra("android.intent.extra.USE_FRONT_CAMERA", true);
        // With no camera app to handle the intent, falls back to showSelectPage.
        if (takeVideoIntent.resolveActivity(activity.getPackageManager()) != null) {
            startActivityForResult(takeVideoIntent, MindLeak.REQUEST_CODE_RECORD);
        } else {
            showSelectPage();
        }
    }

    @Override
    public void onResume() {
        super.onResume();
        // Returning to the fragment cancels the reminder that the usage and overlay pages
        // schedule, and the notification with id 1341.
        SetupReminderJob.cancelReminder(getContext());
        NotificationManagerCompat.from(getContext()).cancel(1341);
        // Premise 1 is the usage page: once access is granted, each resume cancels any unfinished
        // run and starts a fresh database task.
        if (premises.get(1).isAccepted()) {
            if (populateTask != null && populateTask.getStatus() != AsyncTask.Status.FINISHED) {
                populateTask.cancel(true);
            }
            populateTask = new PopulateDbTask();
            populateTask.start(new Void[0]);
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // A run cut off here is started again on the next resume while usage access stays granted.
        if (populateTask != null && populateTask.getStatus() != AsyncTask.Status.FINISHED) {
            populateTask.cancel(true);
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, @Nullable Intent data) {
        final Activity activity = getActivity();
        // REQUEST_CODE_RECORD is the camera capture and REQUEST_CODE_OPEN_DOCUMENT the file
        // picker. Both copy the chosen media into app storage. A cancel, missing data or failed
        // copy falls back to showSelectPage.
        if (requestCode == MindLeak.REQUEST_CODE_RECORD || requestCode == MindLeak.REQUEST_CODE_OPEN_DOCUMENT) {
            if (resultCode == Activity.RESULT_CANCELED || data == null) {
                showSelectPage();
            } else {

                final Uri input = data.getData();

                if (input == null) {
                    // invalid video
                    showSelectPage();
                    return;
                }

                final ContentResolver cr = activity.getContentResolver();

                boolean isGif = false;
                // Only the resolver's stream type decides GIF here; the copy then gets a .gif or
                // .mp4 ending, which onCreateView's name check also recognizes.
                String[] mimes = cr.getStreamTypes(input, "image/gif");
                isGif = mimes != null && mimes.length == 1 && mimes[0].equals("image/gif");

                OutputStream out = null;
                InputStream in = null;

                final AtomicInteger available = new AtomicInteger(-1);
                final DateFormat dateFormat = new SimpleDateFormat("yyMMddHHmmss");
                // Target file named with a timestamp down to the second, plus that ending.
                final File file = FileUtils.getStorageFile(activity, ("mindleak_" + dateFormat.format(new Date()) + (isGif ? ".gif" : ".mp4")), available);
                try {
                    // The output file is opened before the input; when openInputStream returns
                    // null the method leaves through the finally block without saving a URI.
                    out = new BufferedOutputStream(new FileOutputStream(file));
                    in = cr.openInputStream(input);
                    if (in != null) {
                        in = new BufferedInputStream(in);
                    } else {
                        // invalid intent uri?
                        showSelectPage();
                        return;
                    }
                    // Copies in 8 KB chunks until read returns -1 at end of stream.
                    byte[] buffer = new byte[8192];
                    int read;
                    while ((read = in.read(buffer)) >= 0) {
                        out.write(buffer, 0, read);
                    }
                } catch (IOException e) {
                    // A failed copy returns before the URI is saved, so "recordedVideo" keeps its
                    // previous value.
                    showSelectPage();
                    return;
                } finally {
                    if (in != null) {
                        try {
                            in.close();
                        } catch (IOException ignore) {
                        }
                    }
                    // Flush and close each get their own try, so a failing flush still lets the
                    // stream close.
                    if (out != null) {
                        try {
                            out.flush();
                        } catch (IOException ignore) {
                        }
                    }
                    if (out != null) {
                        try {
                            out.close();
                        } catch (IOException ignore) {
                        }
                    }
                }
                // Only a complete copy reaches this point and becomes the stored clip.
                final Uri uri = Uri.fromFile(file);
                final SharedPreferences.Editor e = prefs.edit();
                e.putString("recordedVideo", uri.toString());
                e.apply();

                // If SystemUtils does not accept the stored file, the preview is left unchanged.
                if (!SystemUtils.localVideoExists(activity, prefs)) {
                    return;
                }

                // State from before the visibility switch: whether the video texture already had a
                // surface and whether a GIF was on screen.
                boolean hadVideoSurface = videoSurface != null;

                boolean hadGifSurface = recordedGif.getVisibility() == View.VISIBLE;

                videoTexture.setVisibility(isGif ? View.GONE : View.VISIBLE);
                recordedGif.setVisibility(isGif ? View.VISIBLE : View.GONE);
                if (isGif) {
                    com.bumptech.glide.Glide.with(this).load(uri).into(recordedGif);
                    // Switching from video to GIF stops and releases the player; nothing restarts
                    // it while the GIF shows.
                    if (!hadGifSurface && videoPlayer != null) {
                        if (videoPlayer.isPlaying()) {
                            videoPlayer.stop();
                        }
                        videoPlayer.reset();
                        videoPlayer.release();
                        videoPlayer = null;
                    }
                    hasRecording = true;
                } else if (hadVideoSurface) {
                    startVideoPlayback();
                }

                // Only a switch from a shown GIF to a video goes on to clear the old image.
                if (isGif || !hadGifSurface || recordedGif == null) {
                    return;
                }

                try {
                    com.bumptech.glide.Glide.with(this).clear(recordedGif);
                } catch (Exception ex) {
                    // ignore
                }
                recordedGif.setImageDrawable(null);
            }
        } else {
            // Other request codes go to PremiseFragment.
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    /**
     * Highlights card index and applies the visibility rule for it. Selecting the current card
     * does nothing, and that check runs before the remap below.
     */
    public void selectCard(int index) {
        if (selectedCard == index) {
            return;
        }
        final Activity activity = getActivity();
        // Card 0 is hidden on Android R and later or without a front camera, and a request for it
        // becomes card 1: on such a device selectCard(0) with nothing selected highlights card 1.
        if (!SystemUtils.isBeforeAndroidR(activity) || !SystemUtils.hasFrontCamera(activity)) {
            cards[0].setVisibility(View.GONE);
            cards[0].setBackgroundResource(R.drawable.shape_card);
            if (index == 0) {
                index = 1;
            }
        }
        // Animates the following style and visibility changes inside cardContainer.
        TransitionManager.beginDelayedTransition(cardContainer, new AutoTransition());
        // Resets the previously selected card to the normal shape and colors; skipped while
        // nothing is selected.
        if (selectedCard != -1) {
            cards[selectedCard].setBackgroundResource(R.drawable.shape_card);
            cardIcons[selectedCard].setImageDrawable(WidgetUtils.tint(cardIcons[selectedCard].getDrawable(), activity.getColor(R.color.onBackground)));
            cardTitles[selectedCard].setTextColor(activity.getColor(R.color.onBackground));
        }
        cards[index].setBackgroundResource(R.drawable.shape_card_activated);
        cardIcons[index].setImageDrawable(WidgetUtils.tint(cardIcons[index].getDrawable(), activity.getColor(R.color.onAccent)));
        cardTitles[index].setTextColor(activity.getColor(R.color.onAccent));

        belowCard.setVisibility(index == 1 && !hasRecording ? View.VISIBLE : View.GONE);

        recordButton.setVisibility(index == 1 && !hasRecording && SystemUtils.hasCamera(activity) ? View.VISIBLE : View.GONE);
        selectButton.setVisibility(index == 1 && !hasRecording ? View.VISIBLE : View.GONE);

        // Assigned last, since the restyle above needs the old index.
        selectedCard = index;
    }

    /**
     * Falls back to card 2 when the record or pick flow fails, unless a stored clip exists. After
     * selectCard(2), selectedCard is 2, so the three lines below hide the explanation view and
     * both buttons.
     */
    public void showSelectPage() {
        final Activity activity = getActivity();
        if (SystemUtils.localVideoExists(activity, prefs)) {
            return;
        }
        selectCard(2);
        TransitionManager.beginDelayedTransition(cardContainer, new AutoTransition());
        belowCard.setVisibility(selectedCard == 1 && !hasRecording ? View.VISIBLE : View.GONE);
        recordButton.setVisibility(selectedCard == 1 && !hasRecording && SystemUtils.hasCamera(activity) ? View.VISIBLE : View.GONE);
        selectButton.setVisibility(selectedCard == 1 && !hasRecording ? View.VISIBLE : View.GONE);
    }

    @Override
    public void onRequestPermissionsResult(int requestCode, @NonNull String[] permissions, @NonNull int[] grantResults) {
        // Only code 1122 while card 1 is selected is handled; the result of the camera page's
        // request, made with mode 0, changes nothing here.
        if (requestCode == 1122 && selectedCard == 1) {
            if (grantResults.length > 0 && grantResults[0] == PackageManager.PERMISSION_GRANTED) {
                launchCamera();
            } else {
                showSelectPage();
            }
        }
    }

    // Center-crops the video into the square texture view.
    public final void adjustTextureAspect(TextureView textureView, int videoWidth, int videoHeight) {
        final int width = textureView.getWidth();
        final int height = textureView.getHeight();
        // The view must be square, otherwise it throws IllegalStateException.
        if (width != height) {
            throw new IllegalStateException();
        }
        float targetWidth, targetHeight;
        // Target size keeps the video's aspect ratio with its shorter side matching the view.
        // Example: a 600x600 view and a 720x1280 video give 600 by 1280*600/720 = 1066.7.
        if (videoWidth < videoHeight) {
            targetWidth = width;
            targetHeight = videoHeight * targetWidth / videoWidth;
        } else if (videoWidth > videoHeight) {
            targetHeight = height;
            targetWidth = videoWidth * targetHeight / videoHeight;
        } else {
            targetHeight = targetWidth = width;
        }

        final float scaleX;
        final float scaleY;

        // The texture draws the frame stretched to the view, so scaling the longer side by
        // target/view restores the ratio and crops the rest. In the example only the height is
        // larger, so scaleX = 1 and scaleY = 1066.7/600 = 1.78; a 1280x720 video gives scaleX =
        // 1.78 and scaleY = 1.
        if (targetWidth > width && targetHeight > height) {
            scaleX = targetWidth / width;
            scaleY = targetHeight / height;
        } else if (targetWidth < width && targetHeight < height) {
            scaleX = height / targetHeight;
            scaleY = width / targetWidth;
        } else if (width > targetWidth) {
            scaleX = 1;
            scaleY = (width / targetWidth) / (height / targetHeight);
        } else if (height > targetHeight) {
            scaleX = (height / targetHeight) / (width / targetWidth);
            scaleY = 1;
        } else if (height < targetHeight) {
            scaleX = 1;
            scaleY = targetHeight / height;
        } else if (width < targetWidth) {
            scaleX = targetWidth / width;
            scaleY = 1;
        } else {
            scaleX = 1;
            scaleY = 1;
        }

        // Scaling around the center crops equally from both ends.
        final int pivotPointX = width / 2;
        final int pivotPointY = height / 2;

        Matrix matrix = new Matrix();
        matrix.setScale(scaleX, scaleY, pivotPointX, pivotPointY);

        textureView.setTransform(matrix);
        // Pins the view to its current pixel size through LinearLayout params.
        textureView.setLayoutParams(new LinearLayout.LayoutParams(width, height));
    }

    /**
     * Database task for the usage page: the three callbacks show and hide that page's loading bar,
     * and doInBackground fills the database through LeakAnalyzer.
     */
    public class PopulateDbTask extends BackgroundTask<Void, Void, Void> {

        @Override
        public void onPreExecute() {
            ((SwitchPremise) getPageList(SetupFragment.this).get(1)).loadingBar.setVisibility(View.VISIBLE);
        }

        @Override
        public void onPostExecute(Void result) {
            ((SwitchPremise) getPageListForDone(SetupFragment.this).get(1)).loadingBar.setVisibility(View.GONE);
        }

        @Override
        public void onCancelled(Void result) {
            ((SwitchPremise) getPageListForPopulate(SetupFragment.this).get(1)).loadingBar.setVisibility(View.GONE);
        }

        @Override
        public Void doInBackground(Void... params) {
            LeakAnalyzer.populateDatabase(getActivity());
            return null;
        }
    }

    /**
     * Null until the first resume with usage access; CameraPermissionPage checks it so setup
     * cannot finish while a run is unfinished.
     */
    public PopulateDbTask populateTask = null;
}
