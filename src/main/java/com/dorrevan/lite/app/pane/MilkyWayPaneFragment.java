/*
 * Shows the galactic center of the Milky Way from the current model data: its live azimuth and
 * altitude, its twilight visibility window, the highest altitude reached among the model's Milky
 * Way events, and the moon phase. The image is dimmed when viewing conditions fail. createPaneView
 * inflates the layout and installs the click handlers and a model listener. Each data change
 * refreshes the texts and then queues a bearing search whose result overwrites the highest-point
 * text. The indicator color follows the Milky Way display setting and is repainted on resume, on
 * location experience changes and on preference changes, with experience changes observed only
 * between onResume and onPause.
 */
package com.dorrevan.lite.app.pane;

import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.RiseSetInfo;
import com.pririlix.sunsurveyorcore.model.SunArcData;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.VisibilityState;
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

import java.util.List;

public class MilkyWayPaneFragment extends BasePaneFragment implements
        LocationExperienceManager.LocationExperienceChangeObserver {
    /**
     * Shared settings singleton, read for the Milky Way display flag and for whether azimuths use
     * true north.
     */
    private final SettingsManager settings = SettingsManager.getInstance();
    /**
     * The no-argument constructor binds to the looper of the thread that constructs the fragment;
     * it is used only to delay and coalesce the bearing search posted from onDataChanged.
     */
    private Handler handler = new Handler();

    /**
     * Kept as a field because both the model listener and the bearing search callback write it.
     * The search is posted at the end of the listener, so its value replaces the listener's
     * interim text.
     */
    private TextView maxAltitudeText;

    /**
     * Turns a rise/set result into the visibility text, using the inherited time object as
     * scratch. VISIBLE_DURING_TWILIGHT formats the twilight start and end joined as "start - end",
     * for example "21:40 - 04:10" depending on the time format. ALWAYS_BELOW yields its own
     * message, and every other state yields the "none" text.
     */
    private String formatSunTimes(RiseSetInfo result) {
        switch (result.getVisibility()) {
            case VISIBLE_DURING_TWILIGHT: {
                // The shared time object must be set immediately before each formatTime call,
                // because both calls read the same instance.
                time.set(result.getTwilightStartTime());
                String start = FormatUtil.formatTime(getActivity(), time).toString();
                time.set(result.getTwilightEndTime());
                String end = FormatUtil.formatTime(getActivity(), time).toString();
                return start + " - " + end;
            }
            case ALWAYS_BELOW:
                return getString(R.string.sun_state_always_below);
            default:
                return getString(R.string.details_none);
        }
    }

    /**
     * Sets the indicator color straight from the stored flag without animation, so it can be
     * called whenever the view exists to bring the color back in line with the setting.
     */
    private void updateMilkyWayIndicator(View view) {
        int milkyWayCenterColor = ContextCompat
                .getColor(getContext(), R.color.milky_way_center);
        int grayTransparent = ContextCompat
                .getColor(getContext(), R.color.view_pane_indicator_background);
        view.findViewById(R.id.pane_milky_way_indicator).setBackgroundColor(
                settings.isDisplayMilkyWay() ? milkyWayCenterColor
                        : grayTransparent);
    }

    /**
     * Colors are resolved once and captured as finals because the anonymous click listener
     * animates between them.
     */
    @Override
    protected View createPaneView(LayoutInflater inflater, ViewGroup container,
            Bundle savedInstanceState) {
        final int milkyWayCenterColor = ContextCompat
                .getColor(getContext(), R.color.milky_way_center);
        final int grayTransparent = ContextCompat
                .getColor(getContext(), R.color.view_pane_indicator_background);
        View view = inflater.inflate(R.layout.pane_milky_way, container, false);
        // The unlock button opens the full-version store link from resources through an
        // ACTION_VIEW intent.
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

        View milkyWayPanel = view.findViewById(R.id.pane_milky_way_img_panel);
        final View indicatorView = view.findViewById(R.id.pane_milky_way_indicator);
        // Tapping the image panel flips the display setting. The branch is picked from the current
        // flag, and the indicator animates over 200 ms from the old color to the new one. Both the
        // display flag and the any-non-sun-pane flag are then written with commit, which saves
        // synchronously.
        milkyWayPanel.setOnClickListener(new View.OnClickListener() {
            @Override public void onClick(View v) {
                if (!settings.isDisplayMilkyWay()) {
                    ViewAnimations.animateBackgroundColor(indicatorView,
                            grayTransparent, milkyWayCenterColor,
                            200);
                    PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("display_milky_way", true)
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .commit();
                } else {
                    ViewAnimations.animateBackgroundColor(indicatorView,
                            milkyWayCenterColor, grayTransparent,
                            200);
                    PreferenceManagerProxy.getDefaultSharedPreferences(getActivity())
                            .edit()
                            .putBoolean("display_milky_way", false)
                            .putBoolean("pref_any_non_sun_pane_toggle", true)
                            .commit();
                }
            }
        });

       final TextView azimuthText = (TextView) view.findViewById(R.id.milky_way_center_azimuth);
       final TextView altitudeText = (TextView) view.findViewById(R.id.milky_way_center_altitude);
       final ImageView image = (ImageView) view.findViewById(R.id.milky_way_img);
       final MoonPhaseView moonImage = (MoonPhaseView) view.findViewById(R.id.milky_way_moon_img);
       final TextView visibilityTimeText = (TextView) view.findViewById(R.id.milky_way_center_visibility_time);
       maxAltitudeText = (TextView) view.findViewById(R.id.milky_way_max_altitude);

        // Built once per view and reused by every data change. Its callback shows the best
        // altitude and its azimuth, choosing true or magnetic azimuth at the moment the result
        // arrives.
        final SunArcData.BearingSearchTask bestBearingTask = new SunArcData.BearingSearchTask(new SunArcData.BearingSearchTask.BestResultListener() {
            @Override
            public void onBestResult(float deltaAltitude, float azimuth, float trueAzimuth) {
                maxAltitudeText
                        .setText(FormatUtil.formatSignedDegrees(deltaAltitude)
                                + " @ "
                                + FormatUtil.formatDegrees(
                                SettingsManager.getInstance().isUseTrueNorth() ? trueAzimuth : azimuth));

            }
        });

        setModelListener(new SunMoonDataModel.DataModelListener() {
            @Override
            public void onDataChanged(SunMoonDataModel model) {
                RiseSetInfo riseSetInfo = model.getResults().getMilkyWayData().getRiseSetInfo();
                List<CelestialEvent> milkWayEvents = model.getResults().getMilkyWayData().getEvents();
                // Starting at -Float.MAX_VALUE lets the first event win the comparison, and strict
                // less-than keeps the earliest event on ties. Example: altitudes -5, 12, 12 give
                // 12 with the second event's azimuth.
                float maxAltitude = -Float.MAX_VALUE;
                float bestAzimuth = 0f;
                for (CelestialEvent event : milkWayEvents) {
                    if (maxAltitude < event.getDeltaAltitude()) {
                        maxAltitude = event.getDeltaAltitude();
                        bestAzimuth = SettingsManager.getInstance().isUseTrueNorth() ? event.getTrueAzimuth() : event.getAzimuth();
                    }
                }

                // The first event serves as the galactic center's current position for the live
                // azimuth, the altitude and the dimming test.
                CelestialEvent currentGalacticCenter = milkWayEvents.get(0);
                // Rotates the image by the orientation reported with the rise/set info.
                image.setRotation(riseSetInfo.getOrientation());
                azimuthText.setText(FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? currentGalacticCenter.getTrueAzimuth() : currentGalacticCenter.getAzimuth()));
                altitudeText.setText(FormatUtil.formatSignedDegrees(currentGalacticCenter.getDeltaAltitude()));
                visibilityTimeText.setText(formatSunTimes(riseSetInfo));

                DaySchedule daySchedule = model.getResults().getMoonCurrentDay();
                CelestialEvent moonData = daySchedule.getEventByType(CelestialEvent.EventType.CurrentMoon);
                // Interim value from the loop above; the bearing search posted at the end of this
                // method replaces it.
                maxAltitudeText.setText(FormatUtil.formatSignedDegrees(maxAltitude) + " @ " + FormatUtil.formatDegrees(bestAzimuth));
                CelestialEvent currentMoonEvent = model.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.CurrentMoon);
                // The waxing flag is true only for the Waxing state, and the last flag is true
                // when the moon's altitude is below .125.
                moonImage.setMoonPhase(currentMoonEvent.getIllumination(), currentMoonEvent.getBrightLimbAngle(), currentMoonEvent.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing, currentMoonEvent.getDeltaAltitude() < .125F);

                // Dim the image unless the galactic center is up during twilight and the moon is not bright in the sky
                if (riseSetInfo.getVisibility() != VisibilityState.VISIBLE_DURING_TWILIGHT || model.getTimestamp() < riseSetInfo.getTwilightStartTime() || model.getTimestamp() > riseSetInfo.getTwilightEndTime() ||
                        (currentGalacticCenter.getDeltaAltitude() < -(17f / 30f)) || (moonData.getDeltaAltitude() > 0f && moonData.getIllumination() > 0.035)) {
                    // Example: the center is visible in twilight, the timestamp is inside the
                    // window and the center is at 10 degrees, but the moon is at 20 degrees with
                    // illumination 0.5. The last clause holds, so the filter is applied. With
                    // illumination 0.02 the filter is cleared.
                    image.setColorFilter(0xCC000000);
                } else {
                    image.setColorFilter(null);
                }


                // Removing before posting means a burst of data changes arriving within 32 ms runs
                // the search once, after the last change.
                handler.removeCallbacks(bestBearingTask);
                handler.postDelayed(bestBearingTask, 32 );
            }
        });

        return view;
    }

    @Override public void willChangeExperience(LocationExperience from) {
        // Implementation Unneeded
    }

    /**
     * The view may not exist when the experience changes, so all work is skipped until it does.
     * Once it exists, the upgrade overlay is hidden only if the experience enables all info
     * panels, and the indicator is repainted.
     */
    @Override
    public void didChangeExperience(LocationExperience to) {
        View view = getView();
        if (view != null) {
            Logger.log("MilkyWayPaneFragment.didChangeExperience: " + to.isAllInfoPanelsEnabled());
            if (to.isAllInfoPanelsEnabled()) {
                view.findViewById(R.id.upgrade_button_overlay).setVisibility(
                        View.GONE);
            } else {
                view.findViewById(R.id.upgrade_button_overlay).setVisibility(
                        View.VISIBLE);
            }
            updateMilkyWayIndicator(view);
        }
    }

    /**
     * Stops experience notifications while paused, pairing with the registration in onResume.
     */
    @Override
    public void onPause() {
        super.onPause();
        LocationExperienceManager manager = LocationExperienceManager
                .getInstance();
        manager.removeExperienceObserver(this);
    }

    /**
     * Registers for experience changes and refreshes at once. With standard preferences only the
     * indicator is repainted. Otherwise the current experience is replayed through
     * didChangeExperience, which also sets the overlay.
     */
    @Override
    public void onResume() {
        super.onResume();
        LocationExperienceManager manager = LocationExperienceManager
                .getInstance();
        manager.addExperienceObserver(this);

        if (PreferenceManagerProxy.isStandardPreferences()) {
            updateMilkyWayIndicator(getView());
        } else {
            LocationExperience currentExperience = manager.getCurrentExperience();
            didChangeExperience(currentExperience);
        }
    }

    /**
     * Repaints the indicator for any changed key, whichever setting it was.
     */
    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences,
            String key) {
        updateMilkyWayIndicator(getView());
    }

}
