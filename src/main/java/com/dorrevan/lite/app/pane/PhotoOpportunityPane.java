/*
 * Each model change that has a known location asks the shared list manager for the month's
 * opportunities at that place and time. It passes this pane as the callback, together with the
 * user's selected types and config. onResult then writes up to three opportunities whose range has
 * not ended by the model time into one text view, as type, start date and time, and end time.
 * onPause unregisters the pane from the manager.
 */
package com.dorrevan.lite.app.pane;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunity;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityConfig;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityFilter;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityListFragment;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityListManager;
import com.dorrevan.app.pane.BasePaneFragment;
import com.dorrevan.astronomy.AstronomyUtil;

import java.util.List;

/**
 * Pane with the next photo times (the photo-opportunity list of the month, filtered and limited
 * as the ephemeris list is) from the model's time on.
 */
public class PhotoOpportunityPane extends BasePaneFragment implements PhotoOpportunityListManager.ResultCallback {

    /**
     * This caps the number of listed opportunities; the loop stops as soon as this many entries
     * have been written.
     */
    private static final int MAX_SHOWN = 3;

    private TextView listText;

    @Override
    protected View createPaneView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view = inflater.inflate(R.layout.pane_photo_times, container, false);
        listText = (TextView) view.findViewById(R.id.pane_photo_times_text);

        setModelListener(new SunMoonDataModel.DataModelListener() {
            @Override
            public void onDataChanged(SunMoonDataModel model) {
                // With no location yet there is nothing to request, and the text keeps whatever it
                // showed before.
                if (model.getLocation() == null) {
                    return;
                }
                PhotoOpportunityListManager.getInstance().requestMonthList(
                        new PhotoOpportunityListManager.OpportunityRequest(model.getLocation().getLatitude(),
                                model.getLocation().getLongitude(), model.getTimestamp(), model.getTimeZone()),
                        PhotoOpportunityPane.this,
                        PhotoOpportunityFilter.getInstance().getSelectedOpportunityTypes(getActivity()),
                        PhotoOpportunityConfig.getConfigMap(getActivity()));
            }
        });

        return view;
    }

    @Override
    public void onStarted() {
    }

    @Override
    public void onResult(List<PhotoOpportunity> opportunities, boolean fromCache) {
        // A result can arrive after the activity or view is gone. Labels and formatting need
        // getActivity, so the result is dropped in that case.
        if (getActivity() == null || listText == null) {
            return;
        }
        SunMoonDataModel model = getModel();
        StringBuilder text = new StringBuilder();
        int shown = 0;
        for (PhotoOpportunity opportunity : opportunities) {
            long end = AstronomyUtil.julianDayToMillis(opportunity.getTimeRange().getEnd());
            // An opportunity is kept when its end is at or after the model time, so one already in
            // progress still shows. The manager's list order is used as it is.
            if (end < model.getTimestamp()) {
                continue;
            }
            // Entries are separated by newlines, so the text never ends with one.
            if (shown > 0) {
                text.append('\n');
            }
            text.append(PhotoOpportunityListFragment.getOpportunityTypeLabel(getActivity(), opportunity.getOpportunityType()));
            time.set(AstronomyUtil.julianDayToMillis(opportunity.getTimeRange().getStart()));
            text.append(": ").append(FormatUtil.formatDate(getActivity(), time))
                    .append(' ').append(FormatUtil.formatTime(getActivity(), time));
            // The end gets only a time, not a date, giving 'Label: date start - end'.
            time.set(end);
            text.append(" - ").append(FormatUtil.formatTime(getActivity(), time));
            if (++shown == MAX_SHOWN) {
                break;
            }
        }
        // When the list is empty or every opportunity has ended, the pane shows the 'none' string.
        listText.setText(shown == 0 ? getString(R.string.pane_photo_times_none) : text.toString());
    }

    @Override
    public void onPause() {
        PhotoOpportunityListManager.getInstance().removeCallback(this);
        super.onPause();
    }
}
