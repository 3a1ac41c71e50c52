/*
 * Last of the four setup pages: accepting it stores the camera privacy flag and the chosen mode
 * card, then either finishes setup or asks for the camera permission. Once every page is accepted
 * and SetupFragment's database task is done, the activity closes with RESULT_OK, opening the app
 * list loading screen first on a first start.
 */
package de.syrero.android.mindleak;

import android.Manifest;
import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.AsyncTask;
import android.util.Log;

import app.applist.AppListFragment;
import app.premise.PremiseFragment;
import de.syrero.android.mindleak.util.SystemUtils;
import de.syrero.android.mindleak.widget.LoadingFragmentActivity;

public class CameraPermissionPage extends PremiseFragment.SwitchPremise {

    private final SetupFragment setupFragment;

    public CameraPermissionPage(SetupFragment setupFragment, int iconResId, int titleResId, int buttonResId, int detailsTextResId, int detailsTextResIdBold, int extraViewResId) {
        setupFragment.super(iconResId, titleResId, buttonResId, detailsTextResId, detailsTextResIdBold, extraViewResId);
        this.setupFragment = setupFragment;
    }

    @Override
    public void onSelected() {
        // Plays the bundled example GIF in the image view that SetupFragment.onCreateView looked
        // up, so this relies on that view already being built.
        com.bumptech.glide.Glide.with((Context) setupFragment.getActivity()).load(R.raw.example_gif).into(setupFragment.exampleGif);
    }

    @Override
    public void setAccepted(boolean accepted) {
        final Activity activity = setupFragment.getActivity();
        // The flag and mode are written before isAccepted runs; apply updates the in-memory
        // preferences at once, so the check below sees them.
        final SharedPreferences.Editor e = SetupFragment.getPrefsForCamera(setupFragment).edit();
        e.putBoolean("privacyPolicyCamera", true);
        e.putInt("mode", setupFragment.selectedCard);
        e.apply();
        if (isAccepted()) {
            if (SetupFragment.canContinue(setupFragment)) {
                // An unfinished populate task blocks finishing, so the user has to accept again
                // once it is done.
                if (setupFragment.populateTask != null && setupFragment.populateTask.getStatus() != AsyncTask.Status.FINISHED) {
                    Log.w("mindleak", "populateDB not finished, yet");
                    return;
                }
                // The loading screen is opened before this activity finishes, and only on a first
                // start.
                if (SetupFragment.wasFirstStart(setupFragment)) {
                    final Intent intent = new Intent(activity, LoadingFragmentActivity.class);
                    intent.putExtra("class", AppListFragment.class);
                    intent.putExtra("className", AppListFragment.class.getName());
                    intent.putExtra("initial", true);
                    setupFragment.startActivity(intent);
                }
                activity.setResult(Activity.RESULT_OK);
                activity.finish();
            }
        } else {
            // Request code 1122 is the one SetupFragment.onRequestPermissionsResult checks, and
            // that handler reacts only while card 1 is selected.
            setupFragment.requestPermissions(new String[] {Manifest.permission.CAMERA}, 1122);
        }
    }

    @Override
    public boolean isAccepted() {
        final Activity activity = setupFragment.getActivity();
        // Any mode other than 0, including -1, passes without the camera permission; mode 0 needs
        // it.
        return SetupFragment.getPrefsForCameraCheck(setupFragment).getBoolean("privacyPolicyCamera", false) && (setupFragment.selectedCard != 0 || SystemUtils.hasCameraPermission(activity));
    }
}
