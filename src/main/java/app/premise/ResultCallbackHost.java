package app.premise;

import android.content.Intent;

/**
 * Host that takes a single listener for activity results through setResult.
 */
public interface ResultCallbackHost {
    interface ActivityResultListener {
        boolean onActivityResult(int requestCode, int resultCode, Intent data);
    }

    void setResult(ActivityResultListener listener);
}
