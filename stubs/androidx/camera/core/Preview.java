// Stand-in for CameraX's Preview use case (no camera device here): keeps the surface provider it
// is given and asks it for a surface when bound; there are no frames. Not the library.
package androidx.camera.core;

public final class Preview {

    /**
     * Gets asked for a surface once the preview is bound to the stand-in camera.
     */
    public interface SurfaceProvider {
        void onSurfaceRequested();
    }

    private SurfaceProvider surfaceProvider;

    private Preview() {
    }

    public void setSurfaceProvider(SurfaceProvider surfaceProvider) {
        this.surfaceProvider = surfaceProvider;
    }

    /**
     * Called by the stand-in ProcessCameraProvider when the preview is bound.
     */
    public void requestSurface() {
        if (surfaceProvider != null) {
            surfaceProvider.onSurfaceRequested();
        }
    }

    public static final class Builder {

        public Preview build() {
            return new Preview();
        }
    }
}
