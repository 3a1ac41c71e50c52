/*
 * start first creates every content provider from the manifest, then passes the launch intent to
 * launch and saves a picture with shoot. It then does the same once more for the activity that
 * first one started, if any, so at most two activities are launched. launch idles the main looper
 * after setup, so the next started activity can already be read. shoot renders the decor view at a
 * fixed 1080 by 1920.
 */
package de.syrero.android.mindleak;

import android.app.Activity;
import android.content.ContentProvider;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.view.View;

import androidx.test.core.app.ApplicationProvider;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.GraphicsMode;

import java.io.File;
import java.io.FileOutputStream;

import static org.junit.Assert.assertNotNull;
import static org.robolectric.Shadows.shadowOf;

/**
 * The README's start command (not a test of the suite): launches the manifest's launcher activity
 * in Robolectric as Android would, follows the activity it opens (the setup guard) and leaves a
 * picture of each screen in target/.
 */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class StartApp {

    @Test
    public void start() throws Exception {
        Context context = ApplicationProvider.getApplicationContext();
        // Android creates the manifest's content providers (WorkManager's start-up among them)
        // before the first activity; Robolectric leaves that to the caller.
        for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(),
                PackageManager.GET_PROVIDERS).providers) {
            Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
        }
        Intent intent = context.getPackageManager().getLaunchIntentForPackage(context.getPackageName());
        // Fails with this message when the manifest declares no launcher activity.
        assertNotNull("no launcher activity", intent);
        Activity activity = launch(intent);
        shoot(activity, "target/screen-main.png");
        Intent next = shadowOf(activity).getNextStartedActivity();
        // Only the first activity started by the launcher activity is followed; when there is
        // none, the second picture shows the launcher activity again.
        if (next != null) {
            activity = launch(next);
        }
        shoot(activity, "target/screen.png");
        System.out.println("started " + activity.getClass().getName() + ", screen in target/screen.png");
    }

    private static Activity launch(Intent intent) throws ClassNotFoundException {
        // The class comes from the intent's component, so only explicit intents can be launched
        // here.
        Class<? extends Activity> cls = Class.forName(intent.getComponent().getClassName()).asSubclass(Activity.class);
        Activity activity = Robolectric.buildActivity(cls, intent).setup().get();
        shadowOf(android.os.Looper.getMainLooper()).idle();
        return activity;
    }

    private static void shoot(Activity activity, String path) throws Exception {
        View root = activity.getWindow().getDecorView();
        int width = 1080;
        int height = 1920;
        // EXACTLY specs force the 1080 by 1920 size whatever the window would ask for.
        root.measure(View.MeasureSpec.makeMeasureSpec(width, View.MeasureSpec.EXACTLY),
                View.MeasureSpec.makeMeasureSpec(height, View.MeasureSpec.EXACTLY));
        root.layout(0, 0, width, height);
        // With native graphics mode, drawing into this bitmap produces real pixels for the file.
        Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);
        root.draw(new Canvas(bitmap));
        // FileOutputStream does not create the target directory; it throws when the directory is
        // missing.
        try (FileOutputStream out = new FileOutputStream(new File(path))) {
            // PNG is lossless, so the quality value 100 is ignored.
            bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
        }
    }
}
