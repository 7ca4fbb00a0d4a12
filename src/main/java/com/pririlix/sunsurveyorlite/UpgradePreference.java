/*
 * Preference entry that opens the full version's market page when clicked. All three constructors,
 * whether called from code or from XML inflation, attach the same listener, which does the work.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.preference.Preference;
import android.util.AttributeSet;

import com.flurry.android.FlurryAgent;

/** Link to the full version of the app */
public class UpgradePreference extends android.preference.Preference {
    public UpgradePreference(Context context) {
        super(context);
        bindClickListener(context);
    }

    public UpgradePreference(Context context, AttributeSet attrs) {
        super(context, attrs);
        bindClickListener(context);
    }

    public UpgradePreference(Context context, AttributeSet attrs, int defStyle) {
        super(context, attrs, defStyle);
        bindClickListener(context);
    }

    /**
     * The construction context is handed on; the listener later uses it to read the link and to
     * start the activity.
     */
    private void bindClickListener(Context context) {
        setOnPreferenceClickListener(new UpgradeClickListener(this, context));
    }

    /*
     * Click listener behind UpgradePreference: on click it logs an analytics event, then starts a view
     * intent on the full-version link, the same resource the main menu's upgrade button opens.
     */
    static final class UpgradeClickListener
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

        UpgradeClickListener(UpgradePreference upgradePreference, Context context)
        {
            preference = upgradePreference;
            this.context = context;
        }
    }
}
