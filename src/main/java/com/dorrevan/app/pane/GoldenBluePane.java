/*
 * Fills four labels with the golden-hour and blue-hour ranges of the model's current sun day:
 * morning golden hour from sunrise to its end, evening golden hour from its start to sunset, and
 * the morning and evening blue hours. createPaneView inflates the layout, finds the four TextViews
 * and installs a model listener that rebuilds all four on each data change. It then runs that path
 * once with the current model. Each range is written as a start time, an end time and its length
 * in hours and minutes, or as the "none" string when either endpoint event is flagged missing.
 */
package com.dorrevan.app.pane;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.CelestialEvent.EventType;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel.DataModelListener;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;

public class GoldenBluePane extends BasePaneFragment {

    @Override
    protected View createPaneView(LayoutInflater inflater, ViewGroup parent, Bundle savedState) {
        View view = inflater.inflate(R.layout.pane_golden, parent, false);

        // The four TextViews are captured by the anonymous listener below, so each data change
        // writes into the views of this inflation.
        TextView goldenMorning =
                (TextView) view.findViewById(R.id.pane_golden_golden_morning);
        TextView goldenEvening =
                (TextView) view.findViewById(R.id.pane_golden_golden_evening);
        TextView blueMorning =
                (TextView) view.findViewById(R.id.pane_golden_blue_morning);
        TextView blueEvening =
                (TextView) view.findViewById(R.id.pane_golden_blue_evening);

        setModelListener(new DataModelListener() {

            @Override
            public void onDataChanged(SunMoonDataModel model) {
                // Every event is read from getSunCurrentDay, so all four ranges describe the same
                // day.
                CelestialEvent sunrise =
                        model.getResults().getSunCurrentDay().getEventByType(EventType.Sunrise);
                CelestialEvent goldenMorn =
                        model.getResults().getSunCurrentDay().getEventByType(EventType.GoldenHourMorningEnd);
                StringBuilder buffer = new StringBuilder();

                // The shared time object is set to the start and formatted, then set to the end
                // and formatted; each format must follow its own set because one object holds both
                // times in turn.
                time.set(sunrise.getTimeMillis());
                buffer.append(FormatUtil.formatTime(getActivity(), time));
                buffer.append(" - ");
                time.set(goldenMorn.getTimeMillis());
                buffer.append(FormatUtil.formatTime(getActivity(), time));
                buffer.append(" (");
                // The division is floating-point, so Math.round rounds to the nearest minute.
                // Example: 119.9 s gives 2.
                int diffMins = Math.round((goldenMorn.getTimeMillis() - sunrise.getTimeMillis()) / 60000f);
                // Hours and minutes are split from the rounded total, e.g. 95 minutes gives 95 /
                // 60 = 1 and 95 % 60 = 35, with a padding width of 2 passed along.
                FormatUtil.appendHoursMinutes(diffMins / 60, diffMins % 60, 2, buffer);
                buffer.append(")");

                // If either endpoint is missing, the whole range is replaced with the "none"
                // text, even though the buffer has already been built.
                goldenMorning.setText(sunrise.missing ||
                        goldenMorn.missing ? getString(R.string.details_none) : buffer.toString());

                // Evening golden hour runs from its begin event to sunset, so below the length is
                // sunset minus the begin time, which stays positive while the events are in that
                // order.
                CelestialEvent goldenEve =
                        model.getResults().getSunCurrentDay().getEventByType(EventType.GoldenHourEveningBegin);
                CelestialEvent sunset =
                        model.getResults().getSunCurrentDay().getEventByType(EventType.Sunset);
                // A fresh builder per range keeps the previous range's text out of this one.
                buffer = new StringBuilder();

                time.set(goldenEve.getTimeMillis());
                buffer.append(FormatUtil.formatTime(getActivity(), time));
                buffer.append(" - ");
                time.set(sunset.getTimeMillis());
                buffer.append(FormatUtil.formatTime(getActivity(), time));
                buffer.append(" (");
                diffMins = Math.round((sunset.getTimeMillis() - goldenEve.getTimeMillis()) / 60000f);
                FormatUtil.appendHoursMinutes(diffMins / 60, diffMins % 60, 2, buffer);
                buffer.append(")");

                goldenEvening.setText(goldenEve.missing ||
                        sunset.missing ? getString(R.string.details_none) : buffer.toString());

                // Blue hour has its own begin and end events for both morning and evening, while
                // golden hour uses sunrise or sunset as one endpoint.
                CelestialEvent blueMorn =
                        model.getResults().getSunCurrentDay().getEventByType(EventType.BlueHourMorningBegin);
                CelestialEvent blueMornEnd =
                        model.getResults().getSunCurrentDay().getEventByType(EventType.BlueHourMorningEnd);
                buffer = new StringBuilder();

                time.set(blueMorn.getTimeMillis());
                buffer.append(FormatUtil.formatTime(getActivity(), time));
                buffer.append(" - ");
                time.set(blueMornEnd.getTimeMillis());
                buffer.append(FormatUtil.formatTime(getActivity(), time));
                buffer.append(" (");
                diffMins = Math.round((blueMornEnd.getTimeMillis() - blueMorn.getTimeMillis()) / 60000f);
                FormatUtil.appendHoursMinutes(diffMins / 60, diffMins % 60, 2, buffer);
                buffer.append(")");

                blueMorning.setText(blueMorn.missing ||
                        blueMornEnd.missing ? getString(R.string.details_none) : buffer.toString());

                CelestialEvent blueEve =
                        model.getResults().getSunCurrentDay().getEventByType(EventType.BlueHourEveningBegin);
                CelestialEvent blueEveEnd =
                        model.getResults().getSunCurrentDay().getEventByType(EventType.BlueHourEveningEnd);
                buffer = new StringBuilder();

                time.set(blueEve.getTimeMillis());
                buffer.append(FormatUtil.formatTime(getActivity(), time));
                buffer.append(" - ");
                time.set(blueEveEnd.getTimeMillis());
                buffer.append(FormatUtil.formatTime(getActivity(), time));
                buffer.append(" (");
                diffMins = Math.round((blueEveEnd.getTimeMillis() - blueEve.getTimeMillis()) / 60000f);
                FormatUtil.appendHoursMinutes(diffMins / 60, diffMins % 60, 2, buffer);
                buffer.append(")");

                blueEvening.setText(blueEve.missing ||
                        blueEveEnd.missing ? getString(R.string.details_none) : buffer.toString());
            }
        });

        // Feeds the current model through onDataChanged right after the listener is installed, so
        // the four labels get their first text without waiting for a later change.
        onDataChanged(getModel());

        return view;
    }

}
