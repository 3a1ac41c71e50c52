package de.syrero.android.mindleak.util;

import android.app.Activity;

import app.billing.BillingManager;
import de.syrero.android.mindleak.ExcludedApps;

/**
 * The app's billing manager. Its products are the consumable coffees of excludedPackages; there
 * are no subscriptions. No public key is set, so every purchase signature check refuses.
 */
public class LicenseManager extends BillingManager implements ExcludedApps
{
    public LicenseManager (Activity activity)
    {
        super (activity, SystemUtils.getPreferences (activity));
    }

    @Override
    public String getPublicKey ()
    {
        return "";
    }

    @Override
    public String[] getInAppSkus ()
    {
        return excludedPackages;
    }

    @Override
    public String[] getOwnedInAppSkus ()
    {
        return excludedPackages;
    }

    @Override
    public String[] getConsumableSkus ()
    {
        return excludedPackages;
    }

    @Override
    public String[] getSubscriptionSkus ()
    {
        return new String[0];
    }

    @Override
    public String[] getOwnedSubscriptionSkus ()
    {
        return new String[0];
    }
}
