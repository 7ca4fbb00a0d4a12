/*
 * Shows the sun's current azimuth, altitude and shadow ratio, along with the day's sunrise and
 * sunset times and azimuths, and lets the user toggle two display flags from the pane.
 * createPaneView inflates the layout and wires three panels. Their clicks animate the indicator
 * colours and commit display_sun_v2 and display_sunrise_v2 to the default shared preferences. It
 * also registers a model listener that refills every text field whenever the sun and moon data
 * change. updateIndicators paints the same indicators straight from SettingsManager's flags, with
 * no animation, on resume and whenever onSharedPreferenceChanged is called.
 */
package com.dorrevan.app.pane;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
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

/**
 * Pane fragment that uses the base pane's setModelListener and its shared time field.
 */
public class SunPane extends BasePaneFragment {

    /**
     * Singleton captured once and read at click time, so each handler branches on the flags as
     * they stand when the user taps.
     */
    private final SettingsManager settings;

    public SunPane() {
        settings = SettingsManager.getInstance();
    }

    /**
     * Sets each indicator to its own colour when its flag is on, or to the shared background
     * colour when it is off. The view passed in must be the inflated pane layout, because the
     * three ids are looked up in it and each result is used without a null check.
     */
    private void updateIndicators(View view) {
        int sunColor = ContextCompat.getColor(getContext(), R.color.sun_current);
        int sunriseColor = ContextCompat.getColor(getContext(), R.color.sun_rise);
        int sunsetColor = ContextCompat.getColor(getContext(), R.color.sun_set);
        int unselectedColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);
        View sunIndicator = view.findViewById(R.id.pane_sun_sun_indicator);
        View riseIndicator = view.findViewById(R.id.pane_sun_sunrise_indicator);
        View setIndicator = view.findViewById(R.id.pane_sun_sunset_indicator);
        sunIndicator.setBackgroundColor(!settings.isDisplaySun() ? unselectedColor : sunColor);
        riseIndicator.setBackgroundColor(!settings.isDisplaySunrise() ? unselectedColor : sunriseColor);
        // The sunset indicator follows the sunrise flag, not a sunset flag, matching the click
        // handlers where the rise and set panels toggle one shared flag and animate both
        // indicators together.
        setIndicator.setBackgroundColor(!settings.isDisplaySunrise() ? unselectedColor : sunsetColor);
    }

    @Override
    protected View createPaneView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // Colours
        int sunColor = ContextCompat.getColor(getContext(), R.color.sun_current);
        int sunriseColor = ContextCompat.getColor(getContext(), R.color.sun_rise);
        int sunsetColor = ContextCompat.getColor(getContext(), R.color.sun_set);
        final int unselectedColor = ContextCompat.getColor(getContext(), R.color.view_pane_indicator_background);

        // Inflate layout
        View v = inflater.inflate(R.layout.pane_sun, container, false);

        // Sun interactivity
        final View sunPanel = v.findViewById(R.id.pane_sun_sun_panel);
        final View sunIndicator = v.findViewById(R.id.pane_sun_sun_indicator);
        final View riseButton = v.findViewById(R.id.pane_sun_sunrise_panel);
        final View riseIndicator = v.findViewById(R.id.pane_sun_sunrise_indicator);
        final View setButton = v.findViewById(R.id.pane_sun_sunset_panel);
        final View setIndicator = v.findViewById(R.id.pane_sun_sunset_indicator);
        // The sun panel has three outcomes. With both flags off, both are turned on and all three
        // indicators animate on. With only the sun flag off, only it turns on. Otherwise the sun
        // flag turns off and the sunrise flag is left untouched.
        sunPanel.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Example: sun off and sunrise off means this branch runs, and display_sun_v2 and
                // display_sunrise_v2 both become true in one commit.
                if (!settings.isDisplaySun() && !settings.isDisplaySunrise()) {
                    ViewAnimations.animateBackgroundColor(sunIndicator, unselectedColor, sunColor, 200);
                    ViewAnimations.animateBackgroundColor(setIndicator, unselectedColor, sunsetColor, 200);
                    ViewAnimations.animateBackgroundColor(riseIndicator, unselectedColor, sunriseColor, 200);

                    // commit writes synchronously, so the new flags are already stored when the
                    // click handler returns.
                    SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean("display_sun_v2", true)
                            .putBoolean("display_sunrise_v2", true).commit();
                } else {
                    // Example: sun on and sunrise off reaches the inner else, which turns the sun
                    // off and leaves both flags false, so the next tap on any panel takes the
                    // both-off branch.
                    if (!settings.isDisplaySun()) {
                        ViewAnimations.animateBackgroundColor(sunIndicator, unselectedColor, sunColor, 200);

                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("display_sun_v2", true).commit();
                    } else {
                        ViewAnimations.animateBackgroundColor(sunIndicator, sunColor, unselectedColor, 200);

                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("display_sun_v2", false).commit();
                    }
                }
            }
        });
        // Rise and set panels run identical logic on display_sunrise_v2. When both flags are off
        // they switch everything on; otherwise they toggle only the sunrise flag and animate the
        // rise and set indicators as a pair.
        riseButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settings.isDisplaySun() && !settings.isDisplaySunrise()) {
                    ViewAnimations.animateBackgroundColor(sunIndicator, unselectedColor, sunColor, 200);
                    ViewAnimations.animateBackgroundColor(setIndicator, unselectedColor, sunsetColor, 200);
                    ViewAnimations.animateBackgroundColor(riseIndicator, unselectedColor, sunriseColor, 200);

                    SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean("display_sun_v2", true)
                            .putBoolean("display_sunrise_v2", true).commit();
                } else {
                    // The sun flag is not changed here, so turning sunrise off can leave the sun
                    // indicator lit on its own.
                    if (!settings.isDisplaySunrise()) {
                        ViewAnimations.animateBackgroundColor(setIndicator, unselectedColor, sunsetColor, 200);
                        ViewAnimations.animateBackgroundColor(riseIndicator, unselectedColor, sunriseColor, 200);

                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("display_sunrise_v2", true).commit();
                    } else {
                        ViewAnimations.animateBackgroundColor(setIndicator, sunsetColor, unselectedColor, 200);
                        ViewAnimations.animateBackgroundColor(riseIndicator, sunriseColor, unselectedColor, 200);

                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("display_sunrise_v2", false).commit();
                    }
                }
            }
        });
        // Same behaviour as the rise panel, so tapping either panel always changes the shared
        // sunrise/sunset flag.
        setButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (!settings.isDisplaySun() && !settings.isDisplaySunrise()) {
                    ViewAnimations.animateBackgroundColor(sunIndicator, unselectedColor, sunColor, 200);
                    ViewAnimations.animateBackgroundColor(setIndicator, unselectedColor, sunsetColor, 200);
                    ViewAnimations.animateBackgroundColor(riseIndicator, unselectedColor, sunriseColor, 200);

                    SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                    editor.putBoolean("display_sun_v2", true)
                            .putBoolean("display_sunrise_v2", true).commit();
                } else {
                    if (!settings.isDisplaySunrise()) {
                        ViewAnimations.animateBackgroundColor(setIndicator, unselectedColor, sunsetColor, 200);
                        ViewAnimations.animateBackgroundColor(riseIndicator, unselectedColor, sunriseColor, 200);

                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("display_sunrise_v2", true).commit();
                    } else {
                        ViewAnimations.animateBackgroundColor(setIndicator, sunsetColor, unselectedColor, 200);
                        ViewAnimations.animateBackgroundColor(riseIndicator, sunriseColor, unselectedColor, 200);

                        SharedPreferences.Editor editor = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).edit();
                        editor.putBoolean("display_sunrise_v2", false).commit();
                    }
                }
            }
        });

        // Captured as finals so the model listener below can write into them on every data change.
        final TextView sunAzimuth = (TextView) v.findViewById(R.id.sun_pane_sun_azimuth);
        final TextView sunAltitude = (TextView) v.findViewById(R.id.sun_pane_sun_altitude);
        final TextView sunShadow = (TextView) v.findViewById(R.id.sun_pane_sun_shadow);
        final TextView sunriseAzimuth = (TextView) v.findViewById(R.id.sun_pane_rise_azimuth);
        final TextView sunriseTime = (TextView) v.findViewById(R.id.sun_pane_rise_time);
        final TextView sunsetAzimuth = (TextView) v.findViewById(R.id.sun_pane_set_azimuth);
        final TextView sunsetTime = (TextView) v.findViewById(R.id.sun_pane_set_time);
        final ImageView sunImg = (ImageView) v.findViewById(R.id.sun_pane_sun_img);

        // Called on each model change; every value is read again from the current day's results
        // rather than cached.
        setModelListener(new SunMoonDataModel.DataModelListener() {
            @Override
            public void onDataChanged(SunMoonDataModel model) {
                // Times start as null and azimuths as empty text, so a state the switch does not
                // handle (default) writes null times, which TextView shows as empty, and blank
                // azimuths.
                CharSequence sunset = null;
                CharSequence sunrise = null;
                CharSequence sunriseAz = "";
                CharSequence sunsetAz = "";

                // With true north set, the true azimuth getter is shown; otherwise the value comes from
                // getAzimuth. The same choice is made for the sunrise and sunset azimuths below.
                CelestialEvent currentSun = model.getResults().getSunCurrentDay().getEventByType(EventType.CurrentSun);
                sunAzimuth.setText(FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? currentSun.getTrueAzimuth() : currentSun.getAzimuth()));
                // Altitude is formatted with its sign, so values below the horizon read as
                // negative.
                sunAltitude.setText(FormatUtil.formatSignedDegrees(currentSun.getDeltaAltitude()));
                sunShadow.setText(FormatUtil.formatRatioCompact(currentSun.getShadowRatio()));

                // When the sunrise event is missing, the sun counts as below the horizon at a
                // fixed -0.8333 degree altitude; otherwise the sunrise event's own delta altitude
                // is the threshold.
                double cutoff = model.getResults().getSunCurrentDay().getEventByType(EventType.Sunrise).missing ? -0.8333333134651184 : model.getResults().getSunCurrentDay().getEventByType(EventType.Sunrise).getDeltaAltitude();
                // A semi-transparent black colour filter dims the sun image when it is below the
                // cutoff; null clears the filter. Example: sunrise missing and current delta
                // altitude -2.0 gives -2.0 < -0.8333, so the image is dimmed. With a sunrise delta
                // altitude of -0.5 and a current value of -0.3, the image is not dimmed.
                if (currentSun.getDeltaAltitude() < cutoff)
                    sunImg.setColorFilter(0xaa000000);
                else
                    sunImg.setColorFilter(null);

                // The rise/set state decides which events have real times. Only states where an
                // event occurs fill its time and azimuth; the others show a fixed string.
                switch (model.getResults().getSunCurrentDay().getSunRiseSetState()) {
                    case StateNormal:
                        CelestialEvent sunriseEvt = model.getResults().getSunCurrentDay().getEventByType(EventType.Sunrise);
                        // The shared time field is set and then formatted at once, because the
                        // same object is set again for the sunset just below.
                        time.set(sunriseEvt.getTimeMillis());
                        sunrise = FormatUtil.formatTime(getActivity(), time);
                        sunriseAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunriseEvt.getTrueAzimuth() : sunriseEvt.getAzimuth());

                        CelestialEvent sunsetEvt = model.getResults().getSunCurrentDay().getEventByType(EventType.Sunset);
                        time.set(sunsetEvt.getTimeMillis());
                        sunset = FormatUtil.formatTime(getActivity(), time);
                        sunsetAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunsetEvt.getTrueAzimuth() : sunsetEvt.getAzimuth());
                        break;
                    // Sun never sets: both time fields show the same "above" string and both
                    // azimuths stay blank.
                    case StateAlwaysAbove:
                        sunrise = getString(R.string.overlay_value_above);
                        sunset = sunrise;
                        break;
                    // Only a sunrise occurs, so the sunset field gets the "none" string and the
                    // sunset azimuth stays blank.
                    case StateNoSet:
                        CelestialEvent sunriseEvt2 = model.getResults().getSunCurrentDay().getEventByType(EventType.Sunrise);
                        time.set(sunriseEvt2.getTimeMillis());
                        sunrise = FormatUtil.formatTime(getActivity(), time);
                        sunriseAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunriseEvt2.getTrueAzimuth() : sunriseEvt2.getAzimuth());

                        sunset = getString(R.string.overlay_value_none);

                        break;
                    // Only a sunset occurs, so the sunrise side shows "none" with a blank azimuth.
                    case StateNoRise:
                        sunrise = getString(R.string.overlay_value_none);

                        CelestialEvent sunsetEvt2 = model.getResults().getSunCurrentDay().getEventByType(EventType.Sunset);
                        time.set(sunsetEvt2.getTimeMillis());
                        sunset = FormatUtil.formatTime(getActivity(), time);
                        sunsetAz = FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunsetEvt2.getTrueAzimuth() : sunsetEvt2.getAzimuth());

                        break;
                    // Sun never rises: both times show the "below" string and neither azimuth is
                    // filled.
                    case StateAlwaysBelow:
                        sunrise = getString(R.string.overlay_value_below);
                        sunset = sunrise;

                        break;
                    default:
                        break;
                }

                // All four fields are written on every update, so values left from an earlier
                // state (for example, azimuths from a normal day) are cleared.
                sunriseAzimuth.setText(sunriseAz);
                sunriseTime.setText(sunrise);
                sunsetAzimuth.setText(sunsetAz);
                sunsetTime.setText(sunset);
            }
        });

        return v;
    }

    @Override
    public void onResume() {
        super.onResume();

        // Repaints without animation so the indicators match any flag changes made while the pane
        // was not resumed.
        updateIndicators(getView());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
        // Repaints for any changed key, not only the display flags.
        updateIndicators(getView());
    }
}
