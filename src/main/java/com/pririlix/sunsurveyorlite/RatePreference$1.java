/*
 * Click listener behind RatePreference: on click it logs an analytics event, then starts a view
 * intent on the rating link read from resources through the stored context.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;

import com.flurry.android.FlurryAgent;

final class RatePreference$1
    implements android.preference.Preference.OnPreferenceClickListener
{

    @Override
    public final boolean onPreferenceClick(Preference preference)
    {
        FlurryAgent.onEvent("Action_Rate_Preference");
        Intent i = new Intent("android.intent.action.VIEW");
        i.setData(Uri.parse(context.getResources().getString(R.string.link_market_rate)));
        context.startActivity(i);
        // Returning true reports the click as handled.
        return true;
    }

    final RatePreference preference;
    /**
     * The context given at construction, used both to read the link string and to launch the
     * intent.
     */
    private final Context context;

    RatePreference$1(RatePreference ratePreference, Context context)
    {
        preference = ratePreference;
        this.context = context;
    }
}
