/*
 * Robolectric tests of OverlayWindow. Each test stores a mode and its source in the app
 * preferences, loads and shows the overlay through showOverlay, and drains the main looper. It
 * then checks which of the three content views is visible and what the overlay holds. Calls follow
 * a fixed order: getInstance, loadContent, show, then an idle of the main looper, so that work
 * queued on the main thread has run before any assertion reads the views. The cases cover a
 * downloaded GIPHY GIF with dragging, a recorded video and a picked GIF file, the bundled GIF when
 * neither camera nor GIPHY can serve, and the camera preview with its lifecycle.
 */
package de.syrero.android.mindleak;

import android.app.Application;
import android.content.Context;
import android.content.SharedPreferences;
import android.content.pm.PackageManager;
import android.graphics.SurfaceTexture;
import android.net.Uri;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageView;

import androidx.lifecycle.Lifecycle;

import de.syrero.android.mindleak.util.SystemUtils;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.util.DataSource;

import java.io.File;
import java.io.FileOutputStream;

import standin.giphy.GiphyStandIn;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

@RunWith(RobolectricTestRunner.class)
public class OverlayWindowTest {

    private Context ctx;
    private SharedPreferences prefs;

    @Before
    public void setUp() {
        // Every test gets a fresh context, and reads and writes the same preferences object that
        // OverlayWindow reads its mode and sources from.
        ctx = AppHost.start();
        prefs = SystemUtils.getPreferences(ctx);
    }

    /** Loads and shows the overlay for an app as MindService does. */
    static OverlayWindow showOverlay(Context ctx) {
        OverlayWindow overlay = OverlayWindow.getInstance(ctx);
        overlay.loadContent();
        overlay.show(MindServiceTest.APP);
        // Idling runs whatever show queued on the main thread, so callers can assert on the views
        // right after this returns.
        shadowOf(Looper.getMainLooper()).idle();
        return overlay;
    }

    /**
     * Requires that exactly contentId, among viewFinder, textureView and gif, is VISIBLE while the
     * other two are GONE. The GIPHY badge must be VISIBLE only when giphyBadge is set. A contentId
     * outside that list would demand all three GONE.
     */
    private static void assertShown(OverlayWindow overlay, int mode, int contentId, boolean giphyBadge) {
        assertEquals(mode, overlay.mode);
        View view = overlay.overlayView;
        for (int id : new int[]{R.id.viewFinder, R.id.textureView, R.id.gif}) {
            assertEquals(id == contentId ? View.VISIBLE : View.GONE, view.findViewById(id).getVisibility());
        }
        assertEquals(giphyBadge ? View.VISIBLE : View.GONE, view.findViewById(R.id.giphy).getVisibility());
    }

    private static void touch(View view, int action, float x, float y) {
        long now = SystemClock.uptimeMillis();
        // Single-pointer event with equal down and event times, so the view sees every step of a
        // gesture at the same instant.
        MotionEvent event = MotionEvent.obtain(now, now, action, x, y, 0);
        view.dispatchTouchEvent(event);
        // MotionEvent.obtain draws from a shared pool, so the event goes back after dispatch.
        event.recycle();
    }

    /** Job 20: a random GIPHY GIF (mode 2) is shown; the overlay is dragged and keeps its place. */
    @Test
    public void giphyGifIsShownAndDraggedOverlayKeepsItsPlace() throws Exception {
        GiphyStandIn giphy = new GiphyStandIn(0);
        giphy.start();
        try {
            // commit writes synchronously, so the mode and endpoint are stored before showOverlay
            // reads them.
            prefs.edit().putInt("mode", 2).putString("giphyEndpoint", giphy.getEndpoint()).commit();
            OverlayWindow overlay = showOverlay(ctx);
            assertShown(overlay, 2, R.id.gif, true);
            // The downloaded bytes must already be there after showOverlay, while the drawable may
            // be set later, which is why the loop below waits for it.
            assertTrue(overlay.gifInfo.data.length > 0);
            ImageView gif = overlay.overlayView.findViewById(R.id.gif);
            // Polls at most 250 times at 20 ms, about 5 seconds, idling the looper each round so a
            // drawable posted to the main thread gets applied.
            for (int i = 0; i < 250 && gif.getDrawable() == null; i++) {
                Thread.sleep(20);
                shadowOf(Looper.getMainLooper()).idle();
            }
            assertNotNull(gif.getDrawable());

            int x = overlay.layoutParams.x;
            int y = overlay.layoutParams.y;
            // Down at (10,10) and move to (40,60) is a delta of (30,50), so the window must end
            // exactly 30 right and 50 down from where it started.
            touch(overlay.overlayView, MotionEvent.ACTION_DOWN, 10, 10);
            touch(overlay.overlayView, MotionEvent.ACTION_MOVE, 40, 60);
            touch(overlay.overlayView, MotionEvent.ACTION_UP, 40, 60);
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals(x + 30, overlay.layoutParams.x);
            assertEquals(y + 50, overlay.layoutParams.y);
            // a drag is no tap
            assertNull(shadowOf((Application) ctx).getNextStartedActivity());
            overlay.hide();

            // After hide, a new getInstance must report the dragged position, so the place
            // survives hiding the overlay.
            OverlayWindow next = OverlayWindow.getInstance(ctx);
            assertEquals(x + 30, next.layoutParams.x);
            assertEquals(y + 50, next.layoutParams.y);
        } finally {
            // Stopped in finally so that a failed assertion does not leave the server running for
            // later tests.
            giphy.stop();
        }
    }

    @Test
    public void ownVideoPlaysAndOwnGifShows() throws Exception {
        File video = new File(ctx.getFilesDir(), "mindleak_1.mp4");
        write(video, new byte[]{0, 0, 0, 24});
        Uri uri = Uri.fromFile(video);
        // ShadowMediaPlayer only accepts data sources registered here; the four bytes just give
        // the file some content, and MediaInfo sets a 1000 ms duration with no preparation delay.
        ShadowMediaPlayer.addMediaInfo(DataSource.toDataSource(ctx, uri), new ShadowMediaPlayer.MediaInfo(1000, 0));
        prefs.edit().putInt("mode", 1).putString("recordedVideo", uri.toString()).commit();
        OverlayWindow overlay = showOverlay(ctx);
        assertShown(overlay, 1, R.id.textureView, false);
        // The player exists as soon as the overlay is shown, before any surface, and waits for
        // one.
        assertNotNull(overlay.mediaPlayer);
        // the surface arrives: the video plays and is scaled to its view, which still lays out
        overlay.textureView.getSurfaceTextureListener().onSurfaceTextureAvailable(new SurfaceTexture(false), 1, 1);
        assertTrue(overlay.mediaPlayer.isPlaying());
        View view = overlay.overlayView;
        // Passing the bare mode constant is a spec of mode UNSPECIFIED with size 0, so each view
        // takes its own desired size.
        view.measure(View.MeasureSpec.UNSPECIFIED, View.MeasureSpec.UNSPECIFIED);
        view.layout(0, 0, view.getMeasuredWidth(), view.getMeasuredHeight());
        assertTrue(overlay.textureView.isShown() && overlay.textureView.getWidth() > 0);
        overlay.hide();

        // a picked GIF is stored the same way, as a .gif file: it shows as GIF (mode 4)
        File gif = new File(ctx.getFilesDir(), "mindleak_2.gif");
        // The preference keeps mode 1 and the same key recordedVideo; only the stored file
        // changes, yet the overlay must report mode 4.
        write(gif, SystemUtils.loadRawFile(ctx, R.raw.example_gif));
        prefs.edit().putString("recordedVideo", Uri.fromFile(gif).toString()).commit();
        overlay = showOverlay(ctx);
        assertShown(overlay, 4, R.id.gif, false);
        // A GIF needs no player, so none is left behind from the video shown before.
        assertNull(overlay.mediaPlayer);
    }

    @Test
    public void cameraModeFromApi30AndStoppedGiphyFallBackToTheBundledGif() throws Exception {
        // With a front camera present, only the API level can rule out mode 0 here.
        shadowOf(ctx.getPackageManager()).setSystemFeature(PackageManager.FEATURE_CAMERA_FRONT, true);
        GiphyStandIn giphy = new GiphyStandIn(0);
        giphy.start();
        // The endpoint is taken while the server runs and the server is stopped at once, leaving
        // an address that answers nothing.
        String endpoint = giphy.getEndpoint();
        giphy.stop();
        // mode 0 needs API < 30 (here 35): GIPHY instead, which answers nothing: the example GIF
        prefs.edit().putInt("mode", 0).putString("giphyEndpoint", endpoint).commit();
        OverlayWindow overlay = showOverlay(ctx);
        assertShown(overlay, 3, R.id.gif, false);
        // Mode 3 with no gifInfo and no badge means nothing was downloaded and the bundled GIF was
        // used.
        assertNull(overlay.gifInfo);
    }

    @Test
    public void cameraModeShowsThePreviewAndResumesTheOverlayLifecycle() {
        OverlayWindow overlay = OverlayWindow.getInstance(ctx);
        overlay.loadContent();
        // as loadContent leaves it on a device before API 30 with a front camera
        overlay.mode = 0;
        overlay.show(MindServiceTest.APP);
        shadowOf(Looper.getMainLooper()).idle();
        assertShown(overlay, 0, R.id.viewFinder, false);
        // The overlay exposes its own Lifecycle; after show and an idle it must have reached
        // RESUMED.
        assertEquals(Lifecycle.State.RESUMED, overlay.getLifecycle().getCurrentState());
    }

    private static void write(File file, byte[] data) throws Exception {
        // try-with-resources closes the stream even when write throws.
        try (FileOutputStream out = new FileOutputStream(file)) {
            out.write(data);
        }
    }
}
