// Stand-in for CameraX's PreviewView (no camera device here): a FrameLayout that shows a plain
// fill once a bound preview asks for its surface; there are no camera frames. Not the library.
package androidx.camera.view;

import android.content.Context;
import android.graphics.Color;
import android.util.AttributeSet;
import android.widget.FrameLayout;

import androidx.camera.core.Preview;

public class PreviewView extends FrameLayout {

    public enum ImplementationMode {
        COMPATIBLE
    }

    private ImplementationMode implementationMode = ImplementationMode.COMPATIBLE;

    public PreviewView(Context context) {
        super(context);
    }

    public PreviewView(Context context, AttributeSet attrs) {
        super(context, attrs);
    }

    public void setImplementationMode(ImplementationMode implementationMode) {
        this.implementationMode = implementationMode;
    }

    public Preview.SurfaceProvider getSurfaceProvider() {
        return new Preview.SurfaceProvider() {
            @Override
            public void onSurfaceRequested() {
                setBackgroundColor(Color.DKGRAY);
            }
        };
    }
}
