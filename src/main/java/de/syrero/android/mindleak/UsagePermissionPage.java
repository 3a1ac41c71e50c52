/*
 * Setup page for usage access, checked live through SystemUtils.hasUsageAccess. Called with true,
 * accepting moves to page 2, the overlay page; otherwise it opens the usage access request and
 * schedules a setup reminder that SetupFragment.onResume cancels. SetupFragment also checks this
 * page on resume to start its database task.
 */
package de.syrero.android.mindleak;

import androidx.fragment.app.FragmentActivity;

import app.premise.PremiseFragment;
import de.syrero.android.mindleak.util.SystemUtils;

public class UsagePermissionPage extends PremiseFragment.SwitchPremise {

    private final SetupFragment setupFragment;

    public UsagePermissionPage(SetupFragment setupFragment, int iconResId, int titleResId, int buttonResId, int detailsTextResId, int detailsTextResIdBold) {
        setupFragment.super(iconResId, titleResId, buttonResId, detailsTextResId, detailsTextResIdBold);
        this.setupFragment = setupFragment;
    }

    @Override
    public void setAccepted(boolean accepted) {
        final FragmentActivity activity = setupFragment.getActivity();
        if (accepted) {
            SetupFragment.advanceToUsage(setupFragment, 2);
        } else {
            SystemUtils.requestUsageAccess(activity);
            SetupReminderJob.scheduleReminder(activity);
        }
    }

    @Override
    public boolean isAccepted() {
        final FragmentActivity activity = setupFragment.getActivity();
        return SystemUtils.hasUsageAccess(activity);
    }
}
