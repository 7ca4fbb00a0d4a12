/*
 * Shows the moon's current azimuth, altitude, illumination and phase image, plus moonrise and
 * moonset times, azimuths and illumination, for the model's current moon day. createPaneView
 * inflates the layout and wires the unlock button and three toggle panels. It also installs a
 * model listener that reformats every text on each data change. The panels drive two stored flags:
 * one for the current moon, and one shared by the moonrise and moonset indicators.
 * updateMoonIndicators repaints all three indicators from those flags. Experience changes are
 * observed only between onResume and onPause; each one sets the upgrade overlay and repaints the
 * indicators.
 */
package com.dorrevan.lite.app.pane;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.utility.ViewAnimations;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.pane.BasePaneFragment;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.experience.LocationExperience;
import com.dorrevan.experience.LocationExperienceManager;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.dorrevan.view.MoonPhaseView;

import logging.Logger;
import app.prefs.SettingsManager;

public class MoonPaneFragment extends BasePaneFragment implements
        LocationExperienceManager.LocationExperienceChangeObserver {
    /**
     * Settings singleton consulted for both display flags and, on every data change, for whether
     * azimuths use true north.
     */
    private final SettingsManager settings = SettingsManager.getInstance();

    /**
     * Sets the three indicator colors from the stored flags without animation. The moonrise and
     * moonset indicators both follow the moonrise flag, so here they always show the same on/off
     * state. Example: moon off and moonrise on give gray, the rise color and the set color.
     */
    private void updateMoonIndicators(View view) {
        int grayTransparent = ContextCompat
                .getColor(getContext(), R.color.view_pane_indicator_background);
        int currentMoonColor = ContextCompat
                .getColor(getContext(), R.color.moon_current);
        int moonRiseColor = ContextCompat
                .getColor(getContext(), R.color.moon_rise);
        int moonSetColor = ContextCompat
                .getColor(getContext(), R.color.moon_set);

        View moonIndicator = view
                .findViewById(R.id.pane_moon_moon_indicator);
        View moonriseIndicator = view
                .findViewById(R.id.pane_moon_moonrise_indicator);
        View moonsetIndicator = view
                .findViewById(R.id.pane_moon_moonset_indicator);

        boolean moon = settings.isDisplayMoon();
        boolean moonrise = settings.isDisplayMoonrise();

        moonIndicator.setBackgroundColor(moon ? currentMoonColor
                : grayTransparent);
        moonriseIndicator.setBackgroundColor(moonrise ? moonRiseColor
                : grayTransparent);
        moonsetIndicator.setBackgroundColor(moonrise ? moonSetColor
                : grayTransparent);
    }

    /**
     * The four colors are resolved once and captured as finals so the click listeners can animate
     * between them.
     */
    @Override
    protected View createPaneView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {

        final int grayTransparent = ContextCompat
                .getColor(getContext(), R.color.view_pane_indicator_background);
        final int currentMoonColor = ContextCompat
                .getColor(getContext(), R.color.moon_current);
        final int moonRiseColor = ContextCompat
                .getColor(getContext(), R.color.moon_rise);
        final int moonSetColor = ContextCompat
                .getColor(getContext(), R.color.moon_set);

        View view = inflater.inflate(R.layout.pane_moon, container, false);

        // Opens the full-version store link from resources through an ACTION_VIEW intent.
        view.findViewById(R.id.lite_pane_unlock_button).setOnClickListener(
                new View.OnClickListener() {
                    public void onClick(View v) {
                        Uri uri = Uri.parse(getActivity()
                                .getResources()
                                .getString(R.string.link_market_full));
                        Intent newIntent = new Intent(Intent.ACTION_VIEW, uri);
                        getActivity().startActivity(newIntent);
                    }
                });

        // Each panel is paired with its indicator. The indicators are final because the click
        // listeners animate them directly.
        View moonPanel = view.findViewById(R.id.pane_moon_moon_panel);
        final View moonIndicator = view
                .findViewById(R.id.pane_moon_moon_indicator);
        View moonrisePanel = view.findViewById(R.id.pane_moon_moonrise_panel);
        final View moonriseIndicator = view
                .findViewById(R.id.pane_moon_moonrise_indicator);
        View moonsetPanel = view.findViewById(R.id.pane_moon_moonset_panel);
        final View moonsetIndicator = view
                .findViewById(R.id.pane_moon_moonset_indicator);

        // While at least one flag is on, the moon panel toggles only the current-moon flag; when
        // both are off, a tap turns everything on. Example: moon on and moonrise off fail the
        // inner test, so the moon indicator fades to gray and display_moon_v2 becomes false. Both
        // flags are then off, and the next tap on any panel takes the outer else and switches all
        // three back on.
        moonPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (settings.isDisplayMoon() || settings.isDisplayMoonrise()) {
                    if (!settings.isDisplayMoon()) {
                        ViewAnimations.animateBackgroundColor(moonIndicator,
                                grayTransparent, currentMoonColor,
                                200);
                        // commit writes synchronously. The any-non-sun-pane flag is set on every
                        // toggle, in either direction.
                        PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putBoolean("pref_any_non_sun_pane_toggle", true)
                                .putBoolean("display_moon_v2", true)
                                .commit();
                    } else {
                        ViewAnimations.animateBackgroundColor(moonIndicator,
                                currentMoonColor, grayTransparent,
                                200);
                        PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putBoolean("pref_any_non_sun_pane_toggle", true)
                                .putBoolean("display_moon_v2", false)
                                .commit();
                    }
                } else {
                    // All three indicators animate to their colors together, using the same 200 ms
                    // duration as a single toggle.
                    ViewAnimations.animateBackgroundColor(moonIndicator,
                            grayTransparent, currentMoonColor,
                            200);
                    ViewAnimations.animateBackgroundColor(moonriseIndicator,
                            grayTransparent, moonRiseColor,
                            200);
                    ViewAnimations.animateBackgroundColor(moonsetIndicator,
                            grayTransparent, moonSetColor,
                            200);
                    // Turns the flags on in a single commit, alongside the any-non-sun-pane flag.
                    PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moonrise_v2", true)
                            .putBoolean("display_moonrise_v2", true)
                            .putBoolean("display_moon_v2", true)
                            .commit();
                }
            }
        });

        // While either flag is on, the moonrise panel toggles the shared rise/set flag and
        // animates the rise and set indicators together, because one flag drives both. When both
        // flags are off it turns everything on, the same as the moon panel.
        moonrisePanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (settings.isDisplayMoon() || settings.isDisplayMoonrise()) {
                    if (!settings.isDisplayMoonrise()) {
                        ViewAnimations.animateBackgroundColor(moonriseIndicator,
                                grayTransparent, moonRiseColor,
                                200);
                        ViewAnimations.animateBackgroundColor(moonsetIndicator,
                                grayTransparent, moonSetColor,
                                200);
                        PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putBoolean("pref_any_non_sun_pane_toggle", true)
                                .putBoolean("display_moonrise_v2", true)
                                .commit();
                    } else {
                        ViewAnimations.animateBackgroundColor(moonriseIndicator,
                                moonRiseColor, grayTransparent,
                                200);
                        ViewAnimations.animateBackgroundColor(moonsetIndicator,
                                moonSetColor, grayTransparent,
                                200);
                        PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putBoolean("pref_any_non_sun_pane_toggle", true)
                                .putBoolean("display_moonrise_v2", false)
                                .commit();
                    }
                } else {
                    ViewAnimations.animateBackgroundColor(moonIndicator,
                            grayTransparent, currentMoonColor,
                            200);
                    ViewAnimations.animateBackgroundColor(moonriseIndicator,
                            grayTransparent, moonRiseColor,
                            200);
                    ViewAnimations.animateBackgroundColor(moonsetIndicator,
                            grayTransparent, moonSetColor,
                            200);
                    PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moonrise_v2", true)
                            .putBoolean("display_moon_v2", true)
                            .commit();
                }
            }
        });

        // Behaves the same as the moonrise panel: a tap here toggles the same shared flag and
        // animates the same two indicators.
        moonsetPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (settings.isDisplayMoon() || settings.isDisplayMoonrise()) {
                    if (!settings.isDisplayMoonrise()) {
                        ViewAnimations.animateBackgroundColor(moonriseIndicator,
                                grayTransparent, moonRiseColor,
                                200);
                        ViewAnimations.animateBackgroundColor(moonsetIndicator,
                                grayTransparent, moonSetColor,
                                200);
                        PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putBoolean("pref_any_non_sun_pane_toggle", true)
                                .putBoolean("display_moonrise_v2", true)
                                .commit();
                    } else {
                        ViewAnimations.animateBackgroundColor(moonriseIndicator,
                                moonRiseColor, grayTransparent,
                                200);
                        ViewAnimations.animateBackgroundColor(moonsetIndicator,
                                moonSetColor, grayTransparent,
                                200);
                        PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
                                .edit()
                                .putBoolean("pref_any_non_sun_pane_toggle", true)
                                .putBoolean("display_moonrise_v2", false)
                                .commit();
                    }
                } else {
                    ViewAnimations.animateBackgroundColor(moonIndicator,
                            grayTransparent, currentMoonColor,
                            200);
                    ViewAnimations.animateBackgroundColor(moonriseIndicator,
                            grayTransparent, moonRiseColor,
                            200);
                    ViewAnimations.animateBackgroundColor(moonsetIndicator,
                            grayTransparent, moonSetColor,
                            200);
                    PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .putBoolean("display_moonrise_v2", true)
                            .putBoolean("display_moon_v2", true)
                            .commit();
                }
            }
        });

        // Text views are looked up once here and captured by the listener, so onDataChanged only
        // sets text and never searches the view hierarchy.
        TextView moonAzimuthText = (TextView) view
                .findViewById(R.id.moon_pane_moon_azimuth);
        TextView moonAltitudeText = (TextView) view
                .findViewById(R.id.moon_pane_moon_altitude);
        TextView moonIlluminationText = (TextView) view
                .findViewById(R.id.moon_pane_moon_illumination);
        TextView moonriseAzimuthText = (TextView) view
                .findViewById(R.id.moon_pane_rise_azimuth);
        TextView moonriseTimeText = (TextView) view
                .findViewById(R.id.moon_pane_rise_time);
        TextView moonriseIlluminationText = (TextView) view
                .findViewById(R.id.moon_pane_rise_illumination);
        TextView moonsetAzimuthText = (TextView) view
                .findViewById(R.id.moon_pane_set_azimuth);
        TextView moonsetTimeText = (TextView) view
                .findViewById(R.id.moon_pane_set_time);
        TextView moonsetIlluminationText = (TextView) view
                .findViewById(R.id.moon_pane_set_illumination);

        // Drawn from the current moon event's illumination, bright-limb angle and waxing state.
        MoonPhaseView moonImage = (MoonPhaseView) view.findViewById(R.id.pane_moon_moon_img);

        // Runs on each model change and rebuilds every text from the model's current moon day.
        setModelListener(new SunMoonDataModel.DataModelListener() {
            // Suppresses lint's NewApi check for this method only.
            @SuppressLint("NewApi") @Override
            public void onDataChanged(SunMoonDataModel model) {
                // Defaults: azimuth and illumination texts stay empty and times stay null unless a
                // case below fills them. The always-above and always-below states therefore show
                // only the time texts.
                String riseAzimuth = "";
                CharSequence riseTime = null;
                String riseIllumination = "";
                String setAzimuth = "";
                CharSequence setTime = null;
                String setIllumination = "";

                // The moon rise/set state decides which of the moonrise and moonset events exist. Only the
                // cases that have an event look it up, because a lookup for an event that does not
                // exist is not attempted.
                switch (model.getResults().getMoonCurrentDay().getMoonRiseSetState()) {
                    // The moon stays up all day. Both time slots show the "above" text, no event
                    // is looked up, and the azimuth and illumination slots stay blank.
                    case StateAlwaysAbove: {
                        riseTime = getString(R.string.overlay_value_above);
                        setTime = riseTime;
                        break;
                    }
                    // Same as the always-above case, but both slots show the "below" text.
                    case StateAlwaysBelow: {
                        riseTime = getString(R.string.overlay_value_below);
                        setTime = riseTime;
                        break;
                    }
                    // No moonrise today. setTime first takes the "none" text so riseTime can copy
                    // it, and then setTime is overwritten with the formatted moonset time.
                    case StateNoRise: {
                        setTime = getString(R.string.overlay_value_none);
                        riseTime = setTime;
                        CelestialEvent moonsetEvent = model.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonset);
                        time.set(moonsetEvent.getTimeMillis());
                        setTime = FormatUtil.formatTime(getActivity(), time);
                        setAzimuth = FormatUtil
                                .formatDegrees(SettingsManager.getInstance().isUseTrueNorth()
                                        ? moonsetEvent.getTrueAzimuth()
                                        : moonsetEvent.getAzimuth());
                        // Appends "-" when waning and "+" otherwise, so a waxing moon reads as the
                        // percent text followed by "+".
                        setIllumination = FormatUtil.formatPercent(moonsetEvent.getIllumination()) + (moonsetEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning? "-" : "+");
                        break;
                    }
                    // No moonset today. This mirrors StateNoRise: the set slot keeps the "none"
                    // text and the rise slot is filled from the moonrise event.
                    case StateNoSet: {
                        riseTime = getString(R.string.overlay_value_none);
                        setTime = riseTime;
                        CelestialEvent moonriseEvent = model.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonrise);
                        time.set(moonriseEvent.getTimeMillis());
                        riseTime = FormatUtil.formatTime(getActivity(), time);
                        riseAzimuth = FormatUtil
                                .formatDegrees(SettingsManager.getInstance().isUseTrueNorth()
                                        ? moonriseEvent.getTrueAzimuth()
                                        : moonriseEvent.getAzimuth());
                        riseIllumination = FormatUtil.formatPercent(moonriseEvent.getIllumination()) + (moonriseEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning? "-" : "+");
                        break;
                    }
                    // Both events exist, so both lookups run. The shared time object is set and
                    // formatted for moonrise before being reused for moonset, and each set must
                    // stay directly before its format call.
                    case StateNormal: {
                        CelestialEvent moonriseEvent = model.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonrise);
                        time.set(moonriseEvent.getTimeMillis());
                        riseTime = FormatUtil.formatTime(getActivity(), time);
                        riseAzimuth = FormatUtil
                                .formatDegrees(SettingsManager.getInstance().isUseTrueNorth()
                                        ? moonriseEvent.getTrueAzimuth()
                                        : moonriseEvent.getAzimuth());
                        riseIllumination = FormatUtil.formatPercent(moonriseEvent.getIllumination()) + (moonriseEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning? "-" : "+");

                        CelestialEvent moonsetEvent = model.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.Moonset);
                        time.set(moonsetEvent.getTimeMillis());
                        setTime = FormatUtil.formatTime(getActivity(), time);
                        setAzimuth = FormatUtil
                                .formatDegrees(SettingsManager.getInstance().isUseTrueNorth()
                                        ? moonsetEvent.getTrueAzimuth()
                                        : moonsetEvent.getAzimuth());
                        setIllumination = FormatUtil.formatPercent(moonsetEvent.getIllumination()) + (moonsetEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning? "-" : "+");
                        break;
                    }
                }

                // Rise and set texts are always written, even when blank, so values from an
                // earlier data change with a different rise/set state do not linger.
                moonriseAzimuthText.setText(riseAzimuth);
                moonriseTimeText.setText(riseTime);
                moonriseIlluminationText.setText(riseIllumination);

                moonsetAzimuthText.setText(setAzimuth);
                moonsetTimeText.setText(setTime);
                moonsetIlluminationText.setText(setIllumination);

                // The current moon event drives the live azimuth, altitude, illumination and phase
                // image, whatever the rise/set state.
                CelestialEvent currentMoonEvent = model.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.CurrentMoon);
                moonAzimuthText.setText(FormatUtil
                        .formatDegrees(SettingsManager.getInstance().isUseTrueNorth()
                                ? currentMoonEvent.getTrueAzimuth()
                                : currentMoonEvent.getAzimuth()));
                moonAltitudeText
                        .setText(FormatUtil.formatSignedDegrees(currentMoonEvent.getDeltaAltitude()));
                // Uses the same suffix rule as the rise and set texts: "-" for waning, "+" for any
                // other state.
                moonIlluminationText.setText(FormatUtil.formatPercent(currentMoonEvent.getIllumination()) + (currentMoonEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waning? "-" : "+"));

                // The waxing flag is true only for the Waxing state, and the last flag is true
                // when the altitude is below .125.
                moonImage.setMoonPhase(currentMoonEvent.getIllumination(), currentMoonEvent.getBrightLimbAngle(), currentMoonEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing, (currentMoonEvent.getDeltaAltitude() < .125F));
            }
        });

        return view;
    }

    @Override public void willChangeExperience(LocationExperience from) {
        // Implementation Unneeded
    }

    /**
     * Logs the experience's panel setting first, then acts only if the view exists. It hides the
     * upgrade overlay when all info panels are enabled, shows it otherwise, and repaints the
     * indicators.
     */
    @Override
    public void didChangeExperience(LocationExperience to) {
        Logger.log("didChangeExperience: " + to.isAllInfoPanelsEnabled());
        View view = getView();
        if (view != null) {
            if (to.isAllInfoPanelsEnabled()) {
                view.findViewById(R.id.upgrade_button_overlay).setVisibility(
                        View.GONE);
            } else {
                view.findViewById(R.id.upgrade_button_overlay).setVisibility(
                        View.VISIBLE);
            }
            updateMoonIndicators(view);
        }
    }

    /**
     * Pairs with onResume so the fragment receives experience changes only while resumed.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocationExperienceManager manager = LocationExperienceManager
                .getInstance();
        manager.removeExperienceObserver(this);
    }

    /**
     * Registers as an observer and refreshes at once. With standard preferences only the
     * indicators are repainted. Otherwise the current experience is replayed through
     * didChangeExperience, which also sets the overlay.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocationExperienceManager manager = LocationExperienceManager
                .getInstance();
        manager.addExperienceObserver(this);

        if (PreferenceManagerProxy.isStandardPreferences()) {
            updateMoonIndicators(getView());
        } else {
            LocationExperience currentExperience = manager.getCurrentExperience();
            didChangeExperience(currentExperience);
        }
    }

    /**
     * Repaints the indicators for any changed key, whichever preference it was.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        updateMoonIndicators(getView());
    }

}
