// Stand-in for CameraX's ProcessCameraProvider (no camera device here): one provider per process,
// handed out as an already completed future; binding a preview only asks it for its surface.
// Not the library.
package androidx.camera.lifecycle;

import android.content.Context;

import androidx.camera.core.CameraSelector;
import androidx.camera.core.Preview;
import androidx.concurrent.futures.ResolvableFuture;
import androidx.lifecycle.LifecycleOwner;

import com.google.common.util.concurrent.ListenableFuture;

public final class ProcessCameraProvider {

    private static final ProcessCameraProvider instance = new ProcessCameraProvider();

    /**
     * The preview now bound, null after unbindAll.
     */
    private Preview bound;

    private ProcessCameraProvider() {
    }

    public static ListenableFuture<ProcessCameraProvider> getInstance(Context context) {
        ResolvableFuture<ProcessCameraProvider> future = ResolvableFuture.create();
        future.set(instance);
        return future;
    }

    public void unbindAll() {
        bound = null;
    }

    public void bindToLifecycle(LifecycleOwner lifecycleOwner, CameraSelector cameraSelector, Preview preview) {
        bound = preview;
        preview.requestSurface();
    }
}
