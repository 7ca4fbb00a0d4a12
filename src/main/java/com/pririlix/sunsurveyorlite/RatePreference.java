/*
 * Preference entry that opens the app's market rating page when clicked. All three constructors,
 * whether called from code or from XML inflation, attach the same listener, which does the work.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.flurry.android.FlurryAgent;

/** Link to the app's market page for rating */
public class RatePreference extends android.preference.Preference {
    public RatePreference(Context context) {
        super(context);
        bindClickListener(context);
    }

    public RatePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindClickListener(context);
    }

    public RatePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindClickListener(context);
    }

    /**
     * The construction context is handed on; the listener later uses it to read the link and to
     * start the activity.
     */
    private void bindClickListener(Context context) {
        setOnPreferenceClickListener(new RateClickListener(this, context));
    }

    /*
     * Click listener behind RatePreference: on click it logs an analytics event, then starts a view
     * intent on the rating link read from resources through the stored context.
     */
    static final class RateClickListener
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

        RateClickListener(RatePreference ratePreference, Context context)
        {
            preference = ratePreference;
            this.context = context;
        }
    }
}
