/*
 * Shows a draggable floating window above other apps while a tracked app is in use. Depending on
 * the stored mode, the window holds a live front-camera preview, a looping muted video or an
 * animated GIF. Callers on other threads get an instance through getInstance, which builds it on
 * the main thread. They then call loadContent to settle the mode and preload media, then show, and
 * later fadeOut, removeNow or scheduleHide to take it down. Most view and window-manager work runs
 * as uiHandler messages on the main looper, so the order of posted messages decides what appears.
 * The class is its own LifecycleOwner so CameraX can bind the preview to it.
 */
package de.syrero.android.mindleak;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Color;
import android.graphics.PixelFormat;
import android.graphics.SurfaceTexture;
import android.graphics.Typeface;
import android.media.MediaPlayer;
import android.net.Uri;
import android.os.Build;
import android.os.Handler;
import android.os.Looper;
import android.os.Message;
import android.util.DisplayMetrics;
import android.util.Log;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.Surface;
import android.view.TextureView;
import android.view.View;
import android.view.WindowManager;
import android.view.animation.Animation;
import android.view.animation.ScaleAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.camera.lifecycle.ProcessCameraProvider;
import androidx.camera.view.PreviewView;
import androidx.core.content.ContextCompat;
import androidx.lifecycle.Lifecycle;
import androidx.lifecycle.LifecycleOwner;
import androidx.lifecycle.LifecycleRegistry;

import com.bumptech.glide.Glide;
import com.google.common.util.concurrent.ListenableFuture;

import de.syrero.android.mindleak.util.FileUtils;
import de.syrero.android.mindleak.util.GifFetcher;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.TripleFragmentActivity;
import app.applist.SettingsFragment;

import java.util.concurrent.ExecutionException;

/**
 * A floating overlay window that is shown on top of other apps.
 */
public class OverlayWindow implements ExcludedApps, LifecycleOwner {

    public Context context;
    public SharedPreferences prefs;
    public SharedPreferences.Editor prefsEditor;
    public View viewFinderHolder;
    public PreviewView viewFinder;
    public TextureView textureView;
    public ImageView gifView;
    public ImageView giphyView;
    public LifecycleRegistry lifecycleRegistry;
    public View overlayHolder;
    public MediaPlayer mediaPlayer;
    public Surface surface;
    public WindowManager windowManager;
    /**
     * Assumed square footprint of 150 dp in pixels, used instead of the measured view size
     * whenever the window is clamped to the display; at density 2.625 it is round(393.75) = 394
     * px.
     */
    public int overlayWidth;
    public int overlayHeight;
    public DisplayMetrics displayMetrics;
    public WindowManager.LayoutParams layoutParams;
    public View overlayView;
    /**
     * True while the window manager holds overlayView; OVERLAY_START checks it so the view is not
     * added twice, and keepOnScreen and hide check it before touching the attached window.
     */
    public boolean overlayAdded = false;
    /**
     * Content kind: 0 front-camera preview, 1 local video on the TextureView, 2 GIF fetched from
     * Giphy, 3 bundled example GIF, 4 GIF read from the recorded file. loadMode reads it from
     * prefs and turns 0 into 2 when the camera path is unavailable; loadContent may turn 1 into 3
     * or 4 and 2 into 3.
     */
    public int mode = defaultMode();
    /**
     * Set by the touch listener when the finger moved at least 1.5 dp between down and up; the
     * click listener reads it to tell a drag from a tap.
     */
    public boolean dragged = false;

    /**
     * Returns the camera preview (0) below Android 11 and local video (1) from Android 11 on; also
     * used when no "mode" preference is stored.
     */
    public static int defaultMode() {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.R) {
            return 0;
        }
        return 1;
    }

    /**
     * Builds instances for getInstance on the main thread, because the constructor inflates views,
     * and hands each one back through the request's setResult.
     */
    public static Handler creationHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        @Override
        public boolean handleMessage(@NonNull Message msg) {
            InstanceRequest r = (InstanceRequest) msg.obj;
            r.setResult(new OverlayWindow(r.getContext()));
            return true;
        }
    });

    /**
     * One-shot hand-off between a waiting caller and creationHandler. Because awaitResult checks
     * result under the same lock that setResult takes, a result set before the wait begins is
     * still returned.
     */
    public static class InstanceRequest {
        public Object lock = new Object();
        public OverlayWindow result;
        public Context context;

        public InstanceRequest(Context context) {
            this.context = context;
        }

        public Context getContext() {
            return context;
        }

        /**
         * Blocks for up to 60 seconds for the main thread to build the window; returns null if
         * nothing arrived by then or the wait was interrupted.
         */
        public OverlayWindow awaitResult() {
            synchronized (lock) {
                if (result == null) {
                    try {
                        lock.wait(60000);
                    } catch (InterruptedException e) {
                        //ignore
                    }
                }

                return result;
            }
        }

        /**
         * Runs on the main thread, called from creationHandler.
         */
        public void setResult(OverlayWindow result) {
            synchronized (lock) {
                this.result = result;

			    /* wake up any threads waiting for this lock */
                lock.notifyAll();
            }
        }
    }

    /**
     * Returns a window built on the main thread: directly when already there, otherwise by posting
     * a request and blocking the caller. The request goes to the front of the queue so it does not
     * wait behind pending messages; if the main thread cannot serve it within 60 seconds, the
     * result is null.
     */
    public static OverlayWindow getInstance(Context context) {
        if (Looper.myLooper() == Looper.getMainLooper()) {
            //within main UI thread
            return new OverlayWindow(context);
        } else {
            //no UI thread, delegate creation
            InstanceRequest r = new InstanceRequest(context);
            creationHandler.sendMessageAtFrontOfQueue(creationHandler.obtainMessage(0, r));
            return r.awaitResult();
        }
    }

    /**
     * Message codes for uiHandler. STOP shrinks the content and schedules OUT, OUT detaches the
     * window and frees media, HIDE ends the camera lifecycle, and GIF_DATA carries GIF bytes.
     * DISMISS runs hide on the main thread.
     */
    private static final int OVERLAY_START = 2;
    private static final int OVERLAY_STOP = 5;
    private static final int OVERLAY_OUT = 6;
    private static final int HIDE = 8;
    private static final int GIF_DATA = 7;
    private static final int DISMISS = 9;

    /**
     * Main-thread state machine for the overlay; messages are handled one at a time in the order
     * they were sent.
     */
    public Handler uiHandler = new Handler(Looper.getMainLooper(), new Handler.Callback() {
        // Bytes from the latest GIF_DATA message, kept until an OVERLAY_START loads them into
        // gifView or HIDE drops them.
        public byte[] gifBytes = null;

        @Override
        public boolean handleMessage(@NonNull Message msg) {

            // Drives the camera lifecycle to DESTROYED, which makes CameraX drop the use cases
            // bound to this owner, then discards the registry so the steps run only once.
            if (msg.what == HIDE) {
                if (lifecycleRegistry != null) {
                    try {
                        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
                    } catch (NullPointerException npe) {
                    }
                    lifecycleRegistry = null;
                }
                gifBytes = null;
            } else if (msg.what == OVERLAY_START) {
                // The window is added only once; a START that arrives while it is still attached
                // only resets the content and replays the animation.
                if (!overlayAdded) {
                    windowManager.addView(overlayView, layoutParams);
                    overlayAdded = true;
                }

                // The Giphy badge is visible only for fetched GIFs (mode 2).
                giphyView.setVisibility(mode == 2 ? View.VISIBLE : View.GONE);

                // Mode 0 starts the camera here. Mode 1 only reveals the TextureView, whose
                // surface callback starts the player once the window is drawn. Every other mode
                // shows gifView.
                if (mode == 0) {
                    viewFinder.setVisibility(View.VISIBLE);
                    textureView.setVisibility(View.GONE);
                    gifView.setVisibility(View.GONE);
                    startCamera(viewFinder);
                } else if (mode == 1) {
                    viewFinder.setVisibility(View.GONE);
                    textureView.setVisibility(View.VISIBLE);
                    gifView.setVisibility(View.GONE);
                } else {
                    viewFinder.setVisibility(View.GONE);
                    textureView.setVisibility(View.GONE);
                    gifView.setVisibility(View.VISIBLE);
                    try {
                        // Uses the bytes from the last GIF_DATA message, so loadContent must post
                        // them before show posts OVERLAY_START.
                        Glide.with(context).load(gifBytes).into(gifView);
                    } catch (Exception e) {
                        // On a Glide failure the grow animation below is skipped.
                        return false;
                    }
                }

                // Grows the content from zero to full size around its centre over one second;
                // fillAfter keeps the full-size state once the animation ends.
                Animation anim = new ScaleAnimation(0, 1, 0, 1, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);

                anim.setDuration(1000);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation anim) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                        overlayHolder.setVisibility(View.VISIBLE);
                    }
                });

                // Stays hidden until the listener's onAnimationStart shows it, so the full-size
                // content is not drawn before scaling begins.
                overlayHolder.setVisibility(View.INVISIBLE);
                overlayHolder.invalidate();
                overlayHolder.startAnimation(anim);
            } else if (msg.what == GIF_DATA) {
                gifBytes = (byte[]) msg.obj;
            } else if (msg.what == OVERLAY_STOP) {
                // Shrinks to nothing in 250 ms; the OVERLAY_OUT posted with the same delay
                // detaches the window as the animation finishes.
                Animation anim = new ScaleAnimation(1, 0, 1, 0, Animation.RELATIVE_TO_SELF, 0.5f, Animation.RELATIVE_TO_SELF, 0.5f);
                anim.setDuration(250);
                anim.setFillAfter(true);
                anim.setAnimationListener(new Animation.AnimationListener() {

                    @Override
                    public void onAnimationEnd(Animation anim) {
                    }

                    @Override
                    public void onAnimationRepeat(Animation animation) {
                    }

                    @Override
                    public void onAnimationStart(Animation animation) {
                    }
                });

                overlayHolder.startAnimation(anim);
                uiHandler.sendEmptyMessageDelayed(OVERLAY_OUT, 250);
            } else if (msg.what == OVERLAY_OUT) {
                overlayHolder.setVisibility(View.INVISIBLE);

                // Only the GIF modes load through Glide; clearing the request releases its decoded
                // frames.
                if (mode == 2 || mode == 3 || mode == 4) {
                    try {
                        Glide.with(context).clear(gifView); //free resources
                    } catch (Exception e) {
                    }
                }

                gifView.setImageDrawable(null);
                overlayHolder.setAnimation(null);
                overlayHolder.invalidate();
                overlayHolder.setVisibility(View.GONE);
                // overlayView is null once hide has run, and hide has then already removed the
                // window.
                if (overlayView != null)
                    windowManager.removeView(overlayView);
                overlayAdded = false;

                // Frees the player and its surface; in mode 1, loadContent builds a new player.
                releaseMedia();
            } else if (msg.what == DISMISS) {
                // DISMISS, posted by scheduleHide, runs the full teardown on the main thread.
                hide();
            }

            return true;
        }

    });
    /**
     * Guards targetApp and idle for show, fadeOut, removeNow and hide, which may run on different
     * threads.
     */
    public Object lock = new Object();
    /**
     * True when no overlay is up; removeNow and fadeOut post teardown messages only while it is
     * false.
     */
    public boolean idle = true;
    /**
     * Identifier of the app the overlay was shown for; a tap opens the details screen only while
     * it is set.
     */
    public String targetApp = null;
    /**
     * Metadata of the GIF fetched in mode 2, handed to the details screen on a tap; null in every
     * other mode.
     */
    public GifFetcher.GifResult gifInfo = null;

    public OverlayWindow(Context context) {
        this.context = context;

        prefs = SystemUtils.getPreferences(context);
        prefsEditor = prefs.edit();

        loadMode();

        // Inflate the overlay layout
        LayoutInflater overlayInflater = (LayoutInflater) context.getSystemService(Context.LAYOUT_INFLATER_SERVICE);
        overlayView = overlayInflater.inflate(R.layout.overlay, null);
        viewFinderHolder = overlayView.findViewById(R.id.viewFinderHolder);
        overlayHolder = overlayView.findViewById(R.id.overlayHolder);

        viewFinder = overlayView.findViewById(R.id.viewFinder);
        viewFinder.setImplementationMode(PreviewView.ImplementationMode.COMPATIBLE);

        textureView = overlayView.findViewById(R.id.textureView);
        textureView.setSurfaceTextureListener(new TextureView.SurfaceTextureListener() {

            @Override
            public void onSurfaceTextureAvailable(@NonNull SurfaceTexture st, int width, int height) {
                // Runs once the TextureView is attached and drawn. In mode 1, loadContent must
                // already have prepared mediaPlayer, because it is used here without a null check.
                surface = new Surface(st);
                mediaPlayer.setSurface(surface);
                mediaPlayer.start();
                SystemUtils.scaleTextureView(textureView, mediaPlayer.getVideoWidth(), mediaPlayer.getVideoHeight());
            }

            @Override
            public void onSurfaceTextureSizeChanged(@NonNull SurfaceTexture surface, int width, int height) {
            }

            @Override
            public boolean onSurfaceTextureDestroyed(@NonNull SurfaceTexture surface) {
                // Returning true lets the TextureView release the SurfaceTexture; releaseMedia
                // releases the Surface built on it.
                return true;
            }

            @Override
            public void onSurfaceTextureUpdated(@NonNull SurfaceTexture surface) {
            }
        });
        gifView = overlayView.findViewById(R.id.gif);
        giphyView = overlayView.findViewById(R.id.giphy);

        // Moves the window by changing its layout origin. It always returns false, so the view's
        // own touch handling still runs and the click listener can open the details screen on a
        // tap.
        overlayView.setOnTouchListener(new View.OnTouchListener() {
            public float downX;
            public float downY;
            public float offsetX;
            public float offsetY;

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                switch (event.getAction()) {
                    case MotionEvent.ACTION_DOWN:
                        downX = event.getRawX();
                        downY = event.getRawY();
                        // Offset between the window origin and the finger keeps the grab point
                        // under the finger; for example, a window at x = 300 touched at rawX = 350
                        // gives an offset of -50, and moving to 500 places it at 450.
                        offsetX = layoutParams.x - event.getRawX();
                        offsetY = layoutParams.y - event.getRawY();
                        dragged = false;
                        break;
                    case MotionEvent.ACTION_MOVE:
                        layoutParams.x = Math.round(event.getRawX() + offsetX);
                        layoutParams.y = Math.round(event.getRawY() + offsetY);

                        // Clamps the 150 dp box inside the display so the window cannot be dragged
                        // off-screen.
                        if (layoutParams.x < 0) {
                            layoutParams.x = 0;
                        } else if (layoutParams.x + overlayWidth > displayMetrics.widthPixels) {
                            layoutParams.x = displayMetrics.widthPixels - overlayWidth;
                        }
                        if (layoutParams.y < 0) {
                            layoutParams.y = 0;
                        } else if (layoutParams.y + overlayHeight > displayMetrics.heightPixels) {
                            layoutParams.y = displayMetrics.heightPixels - overlayHeight;
                        }

                        // updateViewLayout throws IllegalArgumentException when the view is not
                        // attached to the window manager; that move is then ignored.
                        try {
                            windowManager.updateViewLayout(overlayView, layoutParams);
                        } catch (IllegalArgumentException e) {
                        }
                        break;
                    case MotionEvent.ACTION_UP:
                        // Saved in dp; the constructor converts it back by multiplying by density.
                        prefsEditor.putInt("x", Math.round(layoutParams.x / displayMetrics.density));
                        prefsEditor.putInt("y", Math.round(layoutParams.y / displayMetrics.density));
                        prefsEditor.apply();

                        float upX = event.getRawX();
                        float upY = event.getRawY();

                        double dist = Math.sqrt(Math.pow(upX - downX, 2) + Math.pow(upY - downY, 2));

                        // Movement under 1.5 dp counts as a tap; for example, 3 px at density 2.75
                        // is about 1.09 dp, so dragged stays false and the click goes through.
                        if (dist / displayMetrics.density >= 1.5) {
                            dragged = true;
                        }

                        break;
                    default:
                        return false;
                }
                return false;
            }

        });

        overlayView.setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                if (!dragged) {
                    // Builds the details activity with LeakFragment, SettingsFragment and
                    // ChartFragment as its three fragments, each passed both as a class and by
                    // name.
                    if (targetApp != null) {
                        //open the details screen
                        Intent intent = new Intent(context, TripleFragmentActivity.class);

                        intent.putExtra("class1", LeakFragment.class);
                        intent.putExtra("className1", LeakFragment.class.getName());
                        intent.putExtra("showIcon", false);
                        intent.putExtra("class2", SettingsFragment.class);
                        intent.putExtra("className2", SettingsFragment.class.getName());
                        intent.putExtra("app", targetApp);
                        if (gifInfo != null) {
                            // The GIF bytes go through a static field, while the URL and
                            // attribution strings travel as intent extras.
                            LeakFragment.gifData = gifInfo.data;
                            intent.putExtra("gif", gifInfo.url);
                            intent.putExtra("giphy_url", gifInfo.pageUrl);
                            intent.putExtra("username", gifInfo.userName);
                            intent.putExtra("source_tld", gifInfo.sourceDomain);
                            intent.putExtra("source_post_url", gifInfo.sourcePostUrl);
                        }
                        intent.putExtra("class3", ChartFragment.class);
                        intent.putExtra("className3", ChartFragment.class.getName());
                        // Starting an activity from a Context that is not an Activity throws
                        // without this flag.
                        intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
                        context.startActivity(intent);
                    }
                }
            }
        });

        // Only colour indices 0 to 5 are accepted, and anything else falls back to 0; the returned
        // pair holds a background resource and a text colour.
        int ocolor = prefs.getInt("overlayColor", 0);

        if (ocolor < 0 || ocolor > 5)
            ocolor = 0;

        int[] ov_color = SystemUtils.getOverlayColors(context, ocolor);

        overlayView.findViewById(R.id.holder).setBackgroundResource(ov_color[0]);
        TextView tv = overlayView.findViewById(R.id.app);
        tv.setTextColor(ov_color[1]);
        tv.setTypeface(Typeface.createFromAsset(context.getAssets(), "robotolight.ttf"));

        // Black text is paired with the badge drawn for bright backgrounds.
        if (ov_color[1] == Color.BLACK)
            giphyView.setImageResource(R.drawable.giphy_bgbright);
        else
            giphyView.setImageResource(R.drawable.giphy_bgdark);

        windowManager = (WindowManager) context.getSystemService(Context.WINDOW_SERVICE);
        displayMetrics = context.getResources().getDisplayMetrics();

        // TYPE_APPLICATION_OVERLAY exists only from Android 8, where apps must use it for
        // overlays; older releases use TYPE_PHONE.
        int layout_flag = WindowManager.LayoutParams.TYPE_PHONE;
        if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.O)
            layout_flag = WindowManager.LayoutParams.TYPE_APPLICATION_OVERLAY;

        // Specify the view layout
        layoutParams = new WindowManager.LayoutParams(
                layout_flag,
                WindowManager.LayoutParams.FLAG_NOT_FOCUSABLE | WindowManager.LayoutParams.FLAG_NOT_TOUCH_MODAL,
                PixelFormat.TRANSLUCENT);
        // Top-left gravity makes x and y pixel offsets from the screen's top-left corner, which
        // the drag and clamp code rely on. The flags leave keyboard focus and touches outside the
        // window with the app beneath.
        layoutParams.gravity = Gravity.TOP | Gravity.LEFT;
        // The stored dp position is scaled to pixels; the default of -1 gives a negative value,
        // which selects the default placement below.
        layoutParams.x = Math.round(prefs.getInt("x", -1) * displayMetrics.density);
        layoutParams.y = Math.round(prefs.getInt("y", -1) * displayMetrics.density);

        // Defaults: centred for a 125 dp width, and a quarter of the way down less 72 dp (144 / 2
        // is integer division). At 1080 x 2160 px and density 2.625 this gives x = 540 - 164 = 376
        // and y = 540 - 189 = 351.
        if (layoutParams.x < 0)
            layoutParams.x = displayMetrics.widthPixels / 2 - Math.round(125 / 2f * displayMetrics.density);

        if (layoutParams.y < 0)
            layoutParams.y = displayMetrics.heightPixels / 4 - Math.round(144 / 2 * displayMetrics.density);

        // 150 dp box used by the clamping below, in the drag handler and in keepOnScreen.
        overlayWidth = Math.round(150 * displayMetrics.density);
        overlayHeight = Math.round(150 * displayMetrics.density);

        // The clamp also pulls back positions saved on a larger display; for example, x = 1000
        // with a 394 px box on a 1080 px wide screen becomes 686.
        if (layoutParams.x < 0)
            layoutParams.x = 0;
        else if (layoutParams.x + overlayWidth > displayMetrics.widthPixels)
            layoutParams.x = displayMetrics.widthPixels - overlayWidth;

        if (layoutParams.y < 0)
            layoutParams.y = 0;
        else if (layoutParams.y + overlayHeight > displayMetrics.heightPixels)
            layoutParams.y = displayMetrics.heightPixels - overlayHeight;

        layoutParams.width = WindowManager.LayoutParams.WRAP_CONTENT;
        layoutParams.height = WindowManager.LayoutParams.WRAP_CONTENT;

        // The registry starts in INITIALIZED; startCamera moves it to RESUMED, and HIDE or hide
        // move it to DESTROYED.
        lifecycleRegistry = new LifecycleRegistry(this);
    }

    /**
     * Clamps the window into the display again using the stored displayMetrics. It pushes the new
     * position only while the window is attached, because updateViewLayout on a detached view
     * throws.
     */
    public void keepOnScreen() {
        overlayWidth = Math.round(150 * displayMetrics.density);
        overlayHeight = Math.round(150 * displayMetrics.density);

        if (layoutParams.x < 0) {
            layoutParams.x = 0;
        } else if (layoutParams.x + overlayWidth > displayMetrics.widthPixels) {
            layoutParams.x = displayMetrics.widthPixels - overlayWidth;
        }
        if (layoutParams.y < 0) {
            layoutParams.y = 0;
        } else if (layoutParams.y + overlayHeight > displayMetrics.heightPixels) {
            layoutParams.y = displayMetrics.heightPixels - overlayHeight;
        }

        if (overlayAdded)
            windowManager.updateViewLayout(overlayView, layoutParams);
    }

    /**
     * Tears down without animation: OVERLAY_OUT detaches the window at once, then HIDE ends the
     * camera lifecycle. Clearing targetApp first stops a late tap from opening the details screen.
     */
    public void removeNow() {
        synchronized (lock) {
            targetApp = null;

            if (!idle) {
                uiHandler.sendMessage(uiHandler.obtainMessage(OVERLAY_OUT));
                uiHandler.sendMessage(uiHandler.obtainMessage(HIDE));

                idle = true;
            }
        }
    }

    /**
     * Animated teardown: posts OVERLAY_STOP, then sleeps 250 ms on the calling thread while
     * holding the lock, so other show or removeNow calls wait until HIDE is posted. The window
     * itself is detached by the OVERLAY_OUT that OVERLAY_STOP schedules.
     */
    public void fadeOut() {
        synchronized (lock) {
            targetApp = null;

            if (!idle) {
                uiHandler.sendMessage(uiHandler.obtainMessage(OVERLAY_STOP));

                try {
                    Thread.sleep(250);
                } catch (InterruptedException ex) {
                    //ignore
                }

                uiHandler.sendMessage(uiHandler.obtainMessage(HIDE));

                idle = true;
            }
        }
    }

    /**
     * Both fields are nulled, so a second call from OVERLAY_OUT or hide does nothing. stop is
     * wrapped because isPlaying and stop throw IllegalStateException when the player is in an
     * unsuitable state; reset and release still run afterwards.
     */
    public void releaseMedia() {
        if (mediaPlayer != null) {
            try {
                if (mediaPlayer.isPlaying())
                    mediaPlayer.stop();
            } catch (Exception e) {
                Log.i("mindleak", "mMediaPlayer.stop", e);
            }
            mediaPlayer.reset();
            mediaPlayer.release();
            mediaPlayer = null;
        }

        if (surface != null) {
            surface.release();
            surface = null;
        }
    }

    /**
     * Full teardown: posts the usual removal if an overlay is up, ends the lifecycle, detaches the
     * window directly, drops overlayView and frees media.
     */
    public void hide() {
        synchronized (lock) {
            if (!idle) {
                // removeNow re-enters the same monitor, which Java allows. When hide runs on the
                // main thread, the OVERLAY_OUT it posts is handled only after hide returns, when
                // overlayView is already null.
                removeNow();
            }
        }

        if (lifecycleRegistry != null) {
            try {
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_PAUSE);
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_STOP);
                lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_DESTROY);
            } catch (NullPointerException npe) {
            }
            lifecycleRegistry = null;
        }

        if (overlayView != null) {
            if (overlayAdded) {
                windowManager.removeView(overlayView);
                overlayAdded = false;
            }
            overlayView = null;
        }

        releaseMedia();
    }

    /**
     * Requests the process-wide CameraX provider asynchronously and binds a front-camera Preview
     * with this object as lifecycle owner; the listener runs on the main thread through the main
     * executor.
     */
    public void startCamera(PreviewView previewView) {
        final ListenableFuture<ProcessCameraProvider> future = ProcessCameraProvider.getInstance(context);

        future.addListener(() -> {
            ProcessCameraProvider cameraProvider;
            try {
                cameraProvider = future.get();
            } catch (ExecutionException e) {
                // Provider failures are rethrown unchecked on the main thread, because the
                // listener cannot throw checked exceptions.
                throw new IllegalStateException(e);
            } catch (InterruptedException e) {
                throw new IllegalStateException(e);
            }

            // Preview use case
            Preview preview = new Preview.Builder().build();
            preview.setSurfaceProvider(previewView.getSurfaceProvider());

            // Select front camera
            CameraSelector cameraSelector = CameraSelector.DEFAULT_FRONT_CAMERA;

            // Unbinding first removes any preview left from an earlier START, so only one is
            // bound; binding errors, such as a missing front camera, are only logged.
            try {
                // Unbind use cases before rebinding
                cameraProvider.unbindAll();

                // Bind use cases to camera
                cameraProvider.bindToLifecycle(this, cameraSelector, preview);
            } catch (Exception exc) {
                Log.e("mindleak", "Use case binding failed", exc);
            }
        }, ContextCompat.getMainExecutor(context));

        //move the lifecycle to RESUMED so the bound camera gets started
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_CREATE);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_START);
        lifecycleRegistry.handleLifecycleEvent(Lifecycle.Event.ON_RESUME);
    }

    /**
     * Records the target and queues OVERLAY_START; loadContent must have run first so that mode,
     * player and GIF bytes are ready. Setting idle to false lets removeNow and fadeOut act.
     */
    public void show(String targetApp) {
        synchronized (lock) {
            this.targetApp = targetApp;

            uiHandler.sendMessage(uiHandler.obtainMessage(OVERLAY_START));

            idle = false;
        }
    }

    /**
     * Settles the final mode and prepares its media on the calling thread, which may block on file
     * reads, MediaPlayer.prepare and a network fetch. Mode 0 needs no preparation. Failures in
     * modes 1 and 2 fall back to the bundled GIF (mode 3), so something is always queued to show.
     */
    public void loadContent() {
        loadMode();

        byte gifData[] = null;

        if (mode == 1) {
            //local video mode
            String url = prefs.getString("recordedVideo", null);

            boolean localVideoExists = SystemUtils.localVideoExists(context, prefs);
            if (!localVideoExists) {
                //play a static video from resources
                int resourceId = R.raw.nutbudd;
                // Without a recorded video, the bundled raw resource is addressed through an
                // android.resource URI that MediaPlayer can open.
                url = Uri.parse("android.resource://" + context.getPackageName() + "/" + resourceId).toString();
            }

            boolean isGif = false;

            // Only a recorded file can be a GIF: it counts as one when the resolver reports
            // exactly one type, image/gif, or otherwise when its name ends in .gif.
            if (localVideoExists) {
                String[] types = context.getContentResolver().getStreamTypes(Uri.parse(url), "image/gif");

                if (types != null && types.length == 1 && types[0].equals("image/gif"))
                    isGif = true;
                else if (url.endsWith(".gif"))
                    isGif = true;
            }

            if (isGif) {
                mode = 4;
                gifData = FileUtils.readUri(context, Uri.parse(url));
                // An unreadable file drops to the bundled GIF.
                if (gifData == null) {
                    //read error
                    mode = 3;
                } else {
                    uiHandler.sendMessage(uiHandler.obtainMessage(GIF_DATA, gifData));
                }
            } else {
                try {
                    mediaPlayer = new MediaPlayer();
                    mediaPlayer.setDataSource(context, Uri.parse(url));
                    mediaPlayer.setLooping(true);
                    // Muted and looping; prepare is synchronous, so the player is ready before the
                    // surface callback starts it.
                    mediaPlayer.setVolume(0, 0);
                    mediaPlayer.prepare();
                } catch (Exception e) {
                    //fall back to the bundled example gif
                    Log.d("mindleak", e.getMessage(), e);
                    mode = 3;
                }
            }
        }

        // An offline device or a failed fetch leaves gifData null and falls through to mode 3; for
        // example, mode 2 with no network ends with gifInfo null and the example GIF queued.
        if (mode == 2) {
            //load from giphy
            if (!SystemUtils.isNetworkConnected(context)) {
                gifInfo = null;
            } else {
                gifInfo = GifFetcher.fetchRandomGif(context);

                if (gifInfo != null)
                    gifData = gifInfo.data;
            }

            if (gifData == null) {
                //no gif available
                mode = 3;
            } else {
                uiHandler.sendMessage(uiHandler.obtainMessage(GIF_DATA, gifData));
            }
        } else {
            // Clears metadata from an earlier mode 2 run so a tap does not pass stale attribution.
            gifInfo = null;
        }

        // Reached from a stored mode 3 or from any fallback above, since mode is reassigned before
        // this check.
        if (mode == 3) {
            gifData = SystemUtils.loadRawFile(context, R.raw.example_gif);
            uiHandler.sendMessage(uiHandler.obtainMessage(GIF_DATA, gifData));
        }
    }

    public void loadMode() {
        mode = prefs.getInt("mode", defaultMode());

        // The camera preview is allowed only before Android 11 and with a front camera; otherwise
        // mode 0 becomes the Giphy mode.
        if (mode == 0 && (!SystemUtils.isBeforeAndroidR(context) || !SystemUtils.hasFrontCamera(context))) {
            mode = 2;
        }
    }
    
    /**
     * Posts DISMISS so hide runs on the main thread, whichever thread calls this.
     */
    public void scheduleHide() {
        uiHandler.sendMessage(uiHandler.obtainMessage(DISMISS));
    }

    @NonNull
    @Override
    public Lifecycle getLifecycle() {
        // The registry used by startCamera's bindToLifecycle; HIDE and hide set it to null.
        return lifecycleRegistry;
    }
}
