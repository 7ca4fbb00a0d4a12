/*
 * Click listener behind UpgradePreference: on click it logs an analytics event, then starts a view
 * intent on the full-version link, the same resource the main menu's upgrade button opens.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.flurry.android.FlurryAgent;

final class UpgradePreference$1
    implements android.preference.Preference.OnPreferenceClickListener
{

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        FlurryAgent.onEvent("Action_Upgrade_Preference");
        Intent i = new Intent("android.intent.action.VIEW");
        i.setData(Uri.parse(context.getResources().getString(R.string.link_market_full)));
        context.startActivity(i);
        // Returning true reports the click as handled.
        return true;
    }

    final UpgradePreference preference;
    /**
     * The context given at construction, used both to read the link string and to launch the
     * intent.
     */
    private final Context context;

    UpgradePreference$1(UpgradePreference upgradePreference, Context context)
    {
        preference = upgradePreference;
        this.context = context;
    }
}
