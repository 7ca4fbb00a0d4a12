/*
 * Preference entry that opens the app's market rating page when clicked. All three constructors,
 * whether called from code or from XML inflation, attach the same listener, which does the work.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Context;
import android.util.AttributeSet;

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
        setOnPreferenceClickListener(new RatePreference$1(this, context));
    }
}
