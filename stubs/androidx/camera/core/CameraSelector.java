// Stand-in for CameraX's CameraSelector (no camera device here): only the selector the app uses;
// not the library.
package androidx.camera.core;

public final class CameraSelector {

    public static final CameraSelector DEFAULT_FRONT_CAMERA = new CameraSelector();

    private CameraSelector() {
    }
}
