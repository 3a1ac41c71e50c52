/*
 * First setup page: accepting it stores "privacyPolicy" in the fragment's preferences, lets the
 * fragment finish if everything is accepted, and then moves to page 1, the usage access page. It
 * counts as accepted once that flag is stored, whatever value setAccepted was given.
 */
package de.syrero.android.mindleak;

import android.content.SharedPreferences;

import app.premise.PremiseFragment;

public class InfoPage extends PremiseFragment.SwitchPremise {

    private final SetupFragment setupFragment;

    public InfoPage(SetupFragment setupFragment, int iconResId, int titleResId, int buttonResId, int detailsTextResId, int detailsTextResIdBold) {
        setupFragment.super(iconResId, titleResId, buttonResId, detailsTextResId, detailsTextResIdBold);
        this.setupFragment = setupFragment;
    }

    @Override
    public void setAccepted(boolean accepted) {
        final SharedPreferences.Editor e = SetupFragment.getPrefsForSetup(setupFragment).edit();
        e.putBoolean("privacyPolicy", true);
        e.apply();
        SetupFragment.finishSetup(setupFragment);
        SetupFragment.advancePage(setupFragment, 1);
    }

    @Override
    public boolean isAccepted() {
        return SetupFragment.getPrefsForInfo(setupFragment).getBoolean("privacyPolicy", false);
    }
}
