package de.syrero.android.mindleak;

import android.content.ContentProvider;
import android.content.Context;
import android.content.pm.PackageManager;
import android.content.pm.ProviderInfo;

import androidx.startup.AppInitializer;
import androidx.test.core.app.ApplicationProvider;
import androidx.work.impl.WorkManagerImpl;

import org.robolectric.Robolectric;

import java.lang.reflect.Field;

/**
 * Test helper: does what Android does before the app's first component runs, which Robolectric
 * leaves to the caller: it creates the manifest's content providers (WorkManager's start-up among
 * them). WorkManager and the start-up library keep their instances in statics across Robolectric's
 * fresh applications, so those of the previous test are dropped first.
 */
public final class AppHost {

    private AppHost() {
    }

    public static Context start() {
        Context context = ApplicationProvider.getApplicationContext();
        try {
            WorkManagerImpl.setDelegate(null);
            clear(WorkManagerImpl.class, "sDefaultInstance");
            clear(AppInitializer.class, "sInstance");
            for (ProviderInfo provider : context.getPackageManager().getPackageInfo(context.getPackageName(),
                    PackageManager.GET_PROVIDERS).providers) {
                Robolectric.setupContentProvider(Class.forName(provider.name).asSubclass(ContentProvider.class), provider.authority);
            }
        } catch (ReflectiveOperationException | PackageManager.NameNotFoundException e) {
            throw new IllegalStateException(e);
        }
        return context;
    }

    private static void clear(Class<?> cls, String staticField) throws ReflectiveOperationException {
        Field field = cls.getDeclaredField(staticField);
        field.setAccessible(true);
        field.set(null, null);
    }
}
