/*
 * On each model change, filters the current day's moon events down to the four principal phases
 * that are not yet past the model's time, and sorts them by time. It then fills four fixed slots,
 * each with a name, a date and a phase image. Slots beyond the number of phases found are blanked
 * and their images hidden. The listener is registered in createPaneView and captures the inflated
 * view, so every later model change writes into that same view.
 */
package com.dorrevan.lite.app.pane;

import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.pane.BasePaneFragment;
import com.dorrevan.app.util.MoonPhaseNames;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;

import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

/**
 * Pane with the next four principal moon phases (new, first quarter, full, last quarter) from
 * the model's moon schedule of the day.
 */
public class MoonPhasesPane extends BasePaneFragment {

    /**
     * The three id arrays are parallel: index i names slot i's image, name and date views. They
     * must stay the same length, because the loop bounds all three by NAME_IDS.length.
     */
    private static final int[] IMAGE_IDS = {R.id.pane_moon_phases_img_0, R.id.pane_moon_phases_img_1,
            R.id.pane_moon_phases_img_2, R.id.pane_moon_phases_img_3};
    private static final int[] NAME_IDS = {R.id.pane_moon_phases_name_0, R.id.pane_moon_phases_name_1,
            R.id.pane_moon_phases_name_2, R.id.pane_moon_phases_name_3};
    private static final int[] DATE_IDS = {R.id.pane_moon_phases_date_0, R.id.pane_moon_phases_date_1,
            R.id.pane_moon_phases_date_2, R.id.pane_moon_phases_date_3};

    @Override
    protected View createPaneView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        final View view = inflater.inflate(R.layout.pane_moon_phases, container, false);

        setModelListener(new SunMoonDataModel.DataModelListener() {
            @Override
            public void onDataChanged(SunMoonDataModel model) {
                List<CelestialEvent> phases = new ArrayList<>();
                for (CelestialEvent event : model.getResults().getMoonCurrentDay().getEvents()) {
                    // Missing events and events earlier than the model timestamp are skipped. An
                    // event at exactly the timestamp is still shown.
                    if (event.missing || event.getTimeMillis() < model.getTimestamp()) {
                        continue;
                    }
                    switch (event.getOwner()) {
                        case NewMoon:
                        case FirstQuarter:
                        case FullMoon:
                        case LastQuarter:
                            phases.add(event);
                            break;
                        default:
                            break;
                    }
                }
                // Sorting puts the soonest phase in slot 0. Events that share a time keep their
                // schedule order, because Collections.sort is stable.
                Collections.sort(phases, new Comparator<CelestialEvent>() {
                    @Override
                    public int compare(CelestialEvent a, CelestialEvent b) {
                        return Long.compare(a.getTimeMillis(), b.getTimeMillis());
                    }
                });

                for (int i = 0; i < NAME_IDS.length; i++) {
                    TextView name = (TextView) view.findViewById(NAME_IDS[i]);
                    TextView date = (TextView) view.findViewById(DATE_IDS[i]);
                    MoonPhaseView image = (MoonPhaseView) view.findViewById(IMAGE_IDS[i]);
                    // With two phases found, for example, slots 2 and 3 get empty text and an
                    // INVISIBLE image, which still keeps its space in the layout.
                    if (i >= phases.size()) {
                        name.setText("");
                        date.setText("");
                        image.setVisibility(View.INVISIBLE);
                        continue;
                    }
                    CelestialEvent phase = phases.get(i);
                    // A name resource of 0 means no name is known; the slot then shows empty text
                    // instead of calling getString with 0.
                    int nameRes = MoonPhaseNames.getMoonPhaseName(phase.getMoonPhase());
                    name.setText(nameRes == 0 ? "" : getString(nameRes));
                    // The date and the time are both formatted from this one time value and joined
                    // by a space.
                    time.set(phase.getTimeMillis());
                    date.setText(FormatUtil.formatDate(getActivity(), time) + " " + FormatUtil.formatTime(getActivity(), time));
                    image.setVisibility(View.VISIBLE);
                    // Phase events keep the lit fraction in illumination and the bright-limb angle in
                    // brightLimbAngle, as the moon schedule fills them.
                    image.setMoonPhase(phase.getIllumination(), phase.getBrightLimbAngle(),
                            phase.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing, false);
                }
            }
        });

        return view;
    }
}
