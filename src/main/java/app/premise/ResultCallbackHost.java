package app.premise;

import android.content.Intent;

/**
 * Host that takes a single listener for activity results through setActivityResultListener.
 */
public interface ResultCallbackHost {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    void setActivityResultListener(ActivityResultListener listener);
}
