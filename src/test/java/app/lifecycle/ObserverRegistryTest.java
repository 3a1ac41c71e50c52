/*
 * Checks that ObserverRegistry relays start, stop and destroy only to the Glide targets it holds
 * at the time of each call, using a Recorder that logs every lifecycle call as a word.
 */
package app.lifecycle;

import android.graphics.drawable.Drawable;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import com.bumptech.glide.request.target.CustomTarget;
import com.bumptech.glide.request.transition.Transition;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import de.syrero.android.mindleak.AppHost;

import static org.junit.Assert.assertEquals;

@RunWith(RobolectricTestRunner.class)
public class ObserverRegistryTest {

    /** A Glide target that writes down the lifecycle calls it gets. */
    static class Recorder extends CustomTarget<Drawable> {
        final StringBuilder calls = new StringBuilder();

        @Override
        public void onStart() {
            calls.append("start ");
        }

        @Override
        public void onStop() {
            calls.append("stop ");
        }

        @Override
        public void onDestroy() {
            calls.append("destroy ");
        }

        /**
         * The resource and clear callbacks stay empty because only the lifecycle relays are under
         * test.
         */
        @Override
        public void onResourceReady(@NonNull Drawable resource, @Nullable Transition<? super Drawable> transition) {
        }

        @Override
        public void onLoadCleared(@Nullable Drawable placeholder) {
        }
    }

    @Before
    public void setUp() {
        AppHost.start();
    }

    @Test
    public void relaysLifecycleToHeldTargetsOnly() {
        ObserverRegistry registry = new ObserverRegistry();
        Recorder kept = new Recorder();
        Recorder removed = new Recorder();
        registry.addObserver(kept);
        registry.addObserver(removed);

        registry.onStart();
        // Removing one target between start and stop means it saw just "start ", while the kept
        // target sees all three calls in order.
        registry.removeObserver(removed);
        registry.onStop();
        registry.onDestroy();

        assertEquals("start stop destroy ", kept.calls.toString());
        assertEquals("start ", removed.calls.toString());
    }
}
