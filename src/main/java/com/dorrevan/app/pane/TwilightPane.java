/*
 * Shows the civil, nautical and astronomical dawn and dusk times for the current day and lets the
 * user pick one twilight mode from three panels. Each click reads SettingsManager's dawn flag and
 * twilight mode, animates the indicators that change, and commits display_dawn_v2, twilight_mode
 * and pref_any_non_sun_pane_toggle to the default shared preferences. In the handlers, "0" is
 * written for astronomical, "1" for civil and "2" for nautical. A model listener refills the six
 * time fields on each data change, and updateIndicators repaints the indicators without animation
 * on resume and on preference changes.
 */
package com.dorrevan.app.pane;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pririlix.sunsurveyorlite.R;
import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.CelestialEvent.EventType;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.utility.ViewAnimations;
import com.dorrevan.experience.PreferenceManagerProxy;

import app.prefs.SettingsManager;
import app.prefs.AppPreferenceKeys.TwilightMode;

public class TwilightPane extends BasePaneFragment {

    /**
     * Singleton captured once; the handlers read its dawn flag and twilight mode at click time.
     */
    private final SettingsManager settings;

    public TwilightPane() {
        settings = SettingsManager.getInstance();
    }

    /**
     * At most one indicator is lit, because the mode equals exactly one value, and none is lit
     * while the dawn flag is off. Example: dawn on with mode NAUTICAL gives only the nautical
     * indicator the twi_dusk colour.
     */
    private void updateIndicators(View view) {
        int selectedColor = ContextCompat.getColor(getContext(), R.color.twi_dusk);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);
        View civilIndicator = view.findViewById(R.id.pane_twilight_civil_indicator);
        View naticalIndicator = view.findViewById(R.id.pane_twilight_nautical_indicator);
        View astronomicalIndicator = view.findViewById(R.id.pane_twilight_astronomical_indicator);
        civilIndicator.setBackgroundColor(settings.isDisplayDawn() && settings.getTwilightMode() == TwilightMode.CIVIL ? selectedColor : unselectedColor);
        naticalIndicator.setBackgroundColor(settings.isDisplayDawn() && settings.getTwilightMode() == TwilightMode.NAUTICAL ? selectedColor : unselectedColor);
        astronomicalIndicator.setBackgroundColor(settings.isDisplayDawn() && settings.getTwilightMode() == TwilightMode.ASTRONOMICAL ? selectedColor : unselectedColor);
    }

    @Override
    protected View createPaneView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View v = inflater.inflate(R.layout.pane_twilight, container, false);
        int selectedColor = ContextCompat.getColor(getContext(), R.color.twi_dusk);
        final int unselectedColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);

        final TextView dawnCivilTime = (TextView) v.findViewById(R.id.pane_twilight_dawn_civil_time);
        final TextView duskCivilTime = (TextView) v.findViewById(R.id.pane_twilight_dusk_civil_time);
        final TextView dawnNauticalTime = (TextView) v.findViewById(R.id.pane_twilight_dawn_nautical_time);
        final TextView duskNauticalTime = (TextView) v.findViewById(R.id.pane_twilight_dusk_nautical_time);
        final TextView dawnAstronomicalTime = (TextView) v.findViewById(R.id.pane_twilight_dawn_astronomical_time);
        final TextView duskAstronomicalTime = (TextView) v.findViewById(R.id.pane_twilight_dusk_astronomical_time);

        // Twlight interactivity
        final View civilButton = v.findViewById(R.id.pane_twilight_civil_panel);
        final View civilIndicator = v.findViewById(R.id.pane_twilight_civil_indicator);
        final View naticalButton = v.findViewById(R.id.pane_twilight_nautical_panel);
        final View naticalIndicator = v.findViewById(R.id.pane_twilight_nautical_indicator);
        final View astronomicalButton = v.findViewById(R.id.pane_twilight_astronomical_panel);
        final View astronomicalIndicator = v.findViewById(R.id.pane_twilight_astronomical_indicator);
        // The nautical panel has three outcomes. With dawn off, it turns dawn on with mode "2".
        // When nautical is already selected, it turns dawn off. Otherwise it switches the mode to
        // nautical and moves the highlight.
        naticalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // With dawn off, no indicator is lit, so only this one animates on; any earlier
                // mode is overwritten.
                if (!settings.isDisplayDawn()) {
                    SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("twilight_mode", "2")
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_dawn_v2", true).commit();
                    ViewAnimations.animateBackgroundColor(naticalIndicator, unselectedColor, selectedColor, 200);
                } else {
                    // Tapping the selected mode again turns the display off; twilight_mode keeps
                    // its value, so the next tap on this panel re-enables it in the first branch.
                    if (settings.getTwilightMode() == TwilightMode.NAUTICAL) {
                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("pref_any_non_sun_pane_toggle", true)
                                .putBoolean("display_dawn_v2", false).commit();
                        ViewAnimations.animateBackgroundColor(naticalIndicator, selectedColor, unselectedColor, 200);
                    } else {
                        ViewAnimations.animateBackgroundColor(naticalIndicator, unselectedColor, selectedColor, 200);
                        // The mode is read before the commit below writes the new one, so the
                        // indicator animated off is the one selected before this tap.
                        switch (settings.getTwilightMode()) {
                            case CIVIL:
                                ViewAnimations.animateBackgroundColor(civilIndicator, selectedColor, unselectedColor, 200);
                                break;
                            case NAUTICAL:
                                break;
                            case ASTRONOMICAL:
                                ViewAnimations.animateBackgroundColor(astronomicalIndicator, selectedColor, unselectedColor, 200);
                                break;
                        }

                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        // display_dawn_v2 is not written here because this branch only runs while
                        // it is already on.
                        editor.putBoolean("pref_any_non_sun_pane_toggle", true).putString("twilight_mode", "2").commit();
                    }
                }
            }
        });

        // Same three-way logic as the nautical panel, writing mode "1". Example: dawn on with mode
        // NAUTICAL lights civil, dims nautical and commits "1".
        civilButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settings.isDisplayDawn()) {
                    SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("twilight_mode", "1")
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_dawn_v2", true).commit();
                    ViewAnimations.animateBackgroundColor(civilIndicator, unselectedColor, selectedColor, 200);
                } else {
                    if (settings.getTwilightMode() == TwilightMode.CIVIL) {
                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("pref_any_non_sun_pane_toggle", true)
                                .putBoolean("display_dawn_v2", false).commit();
                        ViewAnimations.animateBackgroundColor(civilIndicator, selectedColor, unselectedColor, 200);
                    } else {
                        ViewAnimations.animateBackgroundColor(civilIndicator, unselectedColor, selectedColor, 200);

                        // Read before the commit below so the previously selected indicator is the
                        // one dimmed.
                        switch (settings.getTwilightMode()) {
                            case CIVIL:
                                break;
                            case NAUTICAL:
                                ViewAnimations.animateBackgroundColor(naticalIndicator, selectedColor, unselectedColor, 200);
                                break;
                            case ASTRONOMICAL:
                                ViewAnimations.animateBackgroundColor(astronomicalIndicator, selectedColor, unselectedColor, 200);
                                break;
                        }

                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        // pref_any_non_sun_pane_toggle is set to true on every twilight tap, in
                        // all three branches.
                        editor.putBoolean("pref_any_non_sun_pane_toggle", true).putString("twilight_mode", "1").commit();
                    }
                }
            }
        });
        // Same three-way logic as the other panels, writing mode "0" for astronomical.
        astronomicalButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settings.isDisplayDawn()) {
                    SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putString("twilight_mode", "0")
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_dawn_v2", true).commit();
                    ViewAnimations.animateBackgroundColor(astronomicalIndicator, unselectedColor, selectedColor, 200);
                } else {
                    if (settings.getTwilightMode() == TwilightMode.ASTRONOMICAL) {
                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("pref_any_non_sun_pane_toggle", true)
                                .putBoolean("display_dawn_v2", false).commit();
                        ViewAnimations.animateBackgroundColor(astronomicalIndicator, selectedColor, unselectedColor, 200);
                    } else {
                        ViewAnimations.animateBackgroundColor(astronomicalIndicator, unselectedColor, selectedColor, 200);
                        // As in the other handlers, the old mode is read before the commit so the
                        // correct indicator is turned off.
                        switch (settings.getTwilightMode()) {
                            case CIVIL:
                                ViewAnimations.animateBackgroundColor(civilIndicator, selectedColor, unselectedColor, 200);
                                break;
                            case NAUTICAL:
                                ViewAnimations.animateBackgroundColor(naticalIndicator, selectedColor, unselectedColor, 200);
                                break;
                            case ASTRONOMICAL:
                                break;
                        }

                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        // Only the mode and the toggle flag are written, because dawn display is
                        // already on in this branch.
                        editor.putBoolean("pref_any_non_sun_pane_toggle", true).putString("twilight_mode", "0").commit();
                    }
                }
            }
        });

        // A missing event is shown as "none" and not given a time; there the twilight time
        // does not occur on this date.
        setModelListener(new SunMoonDataModel.DataModelListener() {
            @Override
            public void onDataChanged(SunMoonDataModel model) {
                // The shared time field is set even for a missing event; its formatted value is
                // used only when missing is false, and each pair of steps finishes before evt and
                // time are reused.
                CelestialEvent evt = model.getResults().getSunCurrentDay().getEventByType(EventType.DawnCivil);
                time.set(evt.getTimeMillis());
                dawnCivilTime.setText(evt.missing ? getString(R.string.details_none) : FormatUtil.formatTime(getActivity(), time));

                evt = model.getResults().getSunCurrentDay().getEventByType(EventType.DuskCivil);
                time.set(evt.getTimeMillis());
                duskCivilTime.setText(evt.missing ? getString(R.string.details_none) : FormatUtil.formatTime(getActivity(), time));


                // Astronomical times are filled before nautical ones; the order does not matter
                // because each field is written independently.
                evt = model.getResults().getSunCurrentDay().getEventByType(EventType.DawnAstronomical);
                time.set(evt.getTimeMillis());
                dawnAstronomicalTime.setText(evt.missing ? getString(R.string.details_none) : FormatUtil.formatTime(getActivity(), time));

                evt = model.getResults().getSunCurrentDay().getEventByType(EventType.DuskAstronomical);
                time.set(evt.getTimeMillis());
                duskAstronomicalTime.setText(evt.missing ? getString(R.string.details_none) : FormatUtil.formatTime(getActivity(), time));

                evt = model.getResults().getSunCurrentDay().getEventByType(EventType.DawnNautical);
                time.set(evt.getTimeMillis());
                dawnNauticalTime.setText(evt.missing ? getString(R.string.details_none) : FormatUtil.formatTime(getActivity(), time));

                evt = model.getResults().getSunCurrentDay().getEventByType(EventType.DuskNautical);
                time.set(evt.getTimeMillis());
                duskNauticalTime.setText(evt.missing ? getString(R.string.details_none) : FormatUtil.formatTime(getActivity(), time));
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repaints from the stored flags so the indicators match any changes made while the pane
        // was not resumed.
        updateIndicators(getView());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Repaints for any changed key, including the keys this pane commits itself.
        updateIndicators(getView());
    }
}
