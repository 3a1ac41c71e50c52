/*
 * Setup page for the draw-over-other-apps permission, checked live through
 * Settings.canDrawOverlays on the context passed in at construction. Called with true, accepting
 * moves to page 3, the camera page; otherwise it opens the overlay permission request and
 * schedules a setup reminder, which SetupFragment.onResume cancels when the user comes back.
 */
package de.syrero.android.mindleak;

import android.content.Context;
import android.provider.Settings;

import androidx.fragment.app.FragmentActivity;

import app.premise.PremiseFragment;
import de.syrero.android.mindleak.util.SystemUtils;

public class OverlayPermissionPage extends PremiseFragment.SwitchPremise {

    private final SetupFragment setupFragment;
    private final Context context;

    public OverlayPermissionPage(SetupFragment setupFragment, int iconResId, int titleResId, int buttonResId, int detailsTextResId, int detailsTextResIdBold, Context context) {
        setupFragment.super(iconResId, titleResId, buttonResId, detailsTextResId, detailsTextResIdBold);
        this.setupFragment = setupFragment;
        this.context = context;
    }

    @Override
    public void setAccepted(boolean accepted) {
        final FragmentActivity activity = setupFragment.getActivity();
        if (accepted) {
            SetupFragment.advanceToOverlay(setupFragment, 3);
        } else {
            SystemUtils.requestOverlayPermission(activity);
            SetupReminderJob.scheduleReminder(activity);
        }
    }

    @Override
    public boolean isAccepted() {
        return Settings.canDrawOverlays(context);
    }
}
