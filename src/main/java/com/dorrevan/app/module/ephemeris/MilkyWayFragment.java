/*
 * Shows the Milky Way's current position, its visibility window, rise and set, peak altitude and
 * the current moon phase, all from the shared SunMoonDataModel. onCreateView looks up the views
 * and builds a model listener that holds them. onResume attaches that listener and onPause
 * detaches it. Each data change rewrites every view, sets the image's rotation and chooses between
 * a dimmed and an unfiltered image. It then schedules a bearing search on the handler, whose
 * result callback rewrites the peak-altitude text. One Time instance is reused for every formatted
 * time, so each use sets it and formats it before the next set.
 */
package com.dorrevan.app.module.ephemeris;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.RiseSetInfo;
import com.pririlix.sunsurveyorcore.model.SunArcData;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel.DataModelListener;
import com.pririlix.sunsurveyorcore.model.VisibilityState;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;

import java.util.List;
import java.util.Locale;

import app.prefs.SettingsManager;

public class MilkyWayFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener {

    private DataModelListener modelListener;

    /**
     * Shared scratch value. The listener keeps its timezone matched to the model, and every time
     * shown here goes through it.
     */
    private Time time = new Time();

    /**
     * Handler's no-argument constructor binds to the looper of the thread that creates the
     * fragment. That handler runs the delayed bearing search.
     */
    private Handler handler = new Handler();

    /**
     * Example: VISIBLE_DURING_TWILIGHT with start and end times gives "start - end", each
     * formatted as a time. ALWAYS_BELOW gives the always-below string. Every other state gives the
     * details_none string.
     */
    private String formatVisibility(RiseSetInfo riseSetInfo)
    {
        switch (riseSetInfo.getVisibility())
        {
            case VISIBLE_DURING_TWILIGHT:
                time.set(riseSetInfo.getTwilightStartTime());
                String text = FormatUtil.formatTime(getActivity(), time).toString();
                time.set(riseSetInfo.getTwilightEndTime());
                text += " - " + FormatUtil.formatTime(getActivity(), time).toString();
                return text;

            case ALWAYS_BELOW:
                return getString(R.string.sun_state_always_below);
        }

        return getString(R.string.details_none);

    }

    public static MilkyWayFragment newInstance() {
        MilkyWayFragment f = new MilkyWayFragment();
        return f;
   }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View view;

        view = inflater.inflate(R.layout.fragment_ephemeris_milkyway, container, false);


        final TextView dateView = (TextView) view.findViewById(R.id.ephemeris_mw_date);
        final TextView timeView = (TextView) view.findViewById(R.id.ephemeris_mw_time);
        final TextView azimuthView = (TextView) view.findViewById(R.id.ephemeris_mw_azi);
        final TextView altitudeView = (TextView) view.findViewById(R.id.ephemeris_mw_alt);
        final TextView visibilityView = (TextView) view.findViewById(R.id.ephemeris_mw_visibility);

        final TextView riseView = (TextView) view.findViewById(R.id.ephemeris_mw_rise);
        final TextView setView = (TextView) view.findViewById(R.id.ephemeris_mw_set);
        final TextView maxAltitudeView = (TextView) view.findViewById(R.id.ephemeris_mw_max_altitude);

        final TextView visibilityStartView = (TextView) view.findViewById(R.id.ephemeris_mw_visbility_start);
        final TextView visibilityEndView = (TextView) view.findViewById(R.id.ephemeris_mw_visbility_end);

        final ImageView milkyWayImg = (ImageView) view.findViewById(R.id.ephemeris_mw_mw_img);

        final MoonPhaseView moonImg = (MoonPhaseView) view.findViewById(R.id.ephemeris_mw_moon_img);

        modelListener = new DataModelListener() {
            // One task per listener. Keeping the same instance lets removeCallbacks cancel a run
            // that is still pending. Its callback writes its own peak and reads the true-north
            // setting at the moment it fires.
            final SunArcData.BearingSearchTask bearingSearch = new SunArcData.BearingSearchTask(new SunArcData.BearingSearchTask.BestResultListener() {
                @Override
                public void onBestResult(float peakAltitude, float peakAzimuth, float peakTrueAzimuth) {
                    maxAltitudeView.setText(FormatUtil.formatSignedDegrees(peakAltitude) + " @ " +
                            FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? peakTrueAzimuth : peakAzimuth));
                }
            });

            @Override
            public void onDataChanged(SunMoonDataModel model) {
                // The timezone is switched only when the zone id string differs from the current
                // one.
                if(!time.timezone.equals(model.getTimeZoneId())) {
                    time.switchTimezone(model.getTimeZoneId());
                }
                boolean useTrueNorth = SettingsManager.getInstance().isUseTrueNorth();

                final List<CelestialEvent> setState = model.getResults().getMilkyWayData().getEvents();
                // The first event is taken as the current position. An empty event list makes
                // get(0) throw before any view is updated.
                CelestialEvent currentSet = setState.get(0);
                RiseSetInfo sunInfo = model.getResults().getMilkyWayData().getRiseSetInfo();

                time.set(model.getTimestamp());
                // The date is upper-cased using the device's default locale.
                dateView.setText(FormatUtil.formatDate(getActivity(), time).toString().toUpperCase(Locale.getDefault()));
                timeView.setText(FormatUtil.formatTime(getActivity(), time));

                azimuthView.setText(FormatUtil.formatDegrees(useTrueNorth ? currentSet.getTrueAzimuth() : currentSet.getAzimuth()));
                altitudeView.setText(FormatUtil.formatSignedDegrees(currentSet.getDeltaAltitude()));

                visibilityView.setText(formatVisibility(sunInfo));

                // Starting at -Float.MAX_VALUE lets the first event always win. The strict < keeps
                // the earliest of equal maxima. Example: altitudes 5, 30, 30, 12 give a peak of 30
                // with the second event's azimuth. The azimuth is already chosen for the north
                // setting, so it is formatted as it is.
                float peakMWAltitude = -Float.MAX_VALUE;
                float peakMWAzimuth = 0.0f;
                for(CelestialEvent setEvent : setState) {
                    if(peakMWAltitude < setEvent.getDeltaAltitude()) {
                        peakMWAltitude = setEvent.getDeltaAltitude();
                        peakMWAzimuth = SettingsManager.getInstance().isUseTrueNorth() ? setEvent.getTrueAzimuth() : setEvent.getAzimuth();
                    }
                }

                maxAltitudeView.setText(FormatUtil.formatSignedDegrees(peakMWAltitude) + " @ " +
                        FormatUtil.formatDegrees(peakMWAzimuth));


                CelestialEvent moonData = model.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.CurrentMoon);
                // The last argument is true when the moon's delta altitude is below 0.125, the
                // same cutoff the list fragment uses for moon events.
                moonImg.setMoonPhase(moonData.getIllumination(), moonData.getBrightLimbAngle(), moonData.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing, moonData.getDeltaAltitude() < .125f);

                milkyWayImg.setRotation(sunInfo.getOrientation());

                // Unfiltered only while in the visibility window, above the horizon and without the moon up
                CelestialEvent moonNowData = model.getResults().getMoonCurrentDay().getEventByType(CelestialEvent.EventType.CurrentMoon);
                // The image is unfiltered only when the time lies inside the twilight window, the
                // core is at or above -0.56666666 altitude, and the moon is not up with illumination
                // over 0.035. In every other case it is dimmed.
                if(sunInfo.getVisibility() == VisibilityState.VISIBLE_DURING_TWILIGHT &&
                        model.getTimestamp() >= sunInfo.getTwilightStartTime() && model.getTimestamp() <= sunInfo.getTwilightEndTime() &&
                        !(currentSet.getDeltaAltitude() < -.56666666f || (moonNowData.getDeltaAltitude() > 0.0f && moonNowData.getIllumination() > 0.035))) {
                    // Example: inside the window, with the core at -0.3 and the moon at +10 with
                    // illumination 0.02, the image stays unfiltered. The same moon at illumination
                    // 0.5 sends it to the dimmed branch.
                    milkyWayImg.setColorFilter(null);
                } else {
                    // Dims the image with a partly transparent black colour filter.
                    milkyWayImg.setColorFilter(0xaa000000);
                }

                // Visibility start
                if(sunInfo.getTwilightStartTime() == -1) {
                    // A start time of -1 means there is no start, and the details_none string is
                    // shown instead of a time.
                    visibilityStartView.setText(getResources().getString(R.string.details_none));
                } else {
                    time.set(sunInfo.getTwilightStartTime());
                    visibilityStartView.setText(FormatUtil.formatTime(getActivity(), time) +
                        "\n(" + FormatUtil.formatSignedDegrees(sunInfo.getTwilightStartAltitude()) + " @ " +
                        FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunInfo.getTwilightStartTrueAzimuth() : sunInfo.getTwilightStartAzimuth()) + ")");
                }

                // Visibility end
                if(sunInfo.getTwilightEndTime() == -1) {
                    visibilityEndView.setText(getResources().getString(R.string.details_none));
                } else {

                    time.set(sunInfo.getTwilightEndTime());
                    visibilityEndView.setText(FormatUtil.formatTime(getActivity(), time) +
                        "\n(" + FormatUtil.formatSignedDegrees(sunInfo.getTwilightEndAltitude()) + " @ " +
                        FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunInfo.getTwilightEndTrueAzimuth() : sunInfo.getTwilightEndAzimuth()) + ")");
                }

                // Rise
                if(sunInfo.getVisibility() == VisibilityState.ALWAYS_BELOW || sunInfo.getRiseTime() == -1) {
                    // Rise time codes: ALWAYS_BELOW or -1 shows no rise (always below), and 1
                    // shows no rise (always above). Any other value is treated as a timestamp and
                    // shown with the rise azimuth. The set block below uses the same codes.
                    riseView.setText(getResources().getString(R.string.sun_state_no_rise) + " (" + getResources().getString(R.string.sun_state_always_below) + ")");
                } else if(sunInfo.getRiseTime() == 1) {
                    riseView.setText(getResources().getString(R.string.sun_state_no_rise) + " (" + getResources().getString(R.string.sun_state_always_above) + ")");
                } else {
                    time.set(sunInfo.getRiseTime());
                    riseView.setText(FormatUtil.formatTime(getActivity(), time)  + " @ " +
                        FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunInfo.getRiseTrueAzimuth() : sunInfo.getRiseAzimuth()));

                }

                // Set
                if(sunInfo.getVisibility() == VisibilityState.ALWAYS_BELOW || sunInfo.getSetTime() == -1) {
                    setView.setText(getResources().getString(R.string.sun_state_no_set) + " (" + getResources().getString(R.string.sun_state_always_below) + ")");
                } else if(sunInfo.getSetTime() == 1) {
                    setView.setText(getResources().getString(R.string.sun_state_no_set) + " (" + getResources().getString(R.string.sun_state_always_above) + ")");
                } else {
                    time.set(sunInfo.getSetTime());
                    setView.setText(FormatUtil.formatTime(getActivity(), time) + " @ " +
                        FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? sunInfo.getSetTrueAzimuth() : sunInfo.getSetAzimuth()));
                }

                // Removing the pending run before posting again merges bursts of data changes.
                // Only one search runs, 32 ms after the latest change, and until then the peak
                // text from the loop above stays visible.
                handler.removeCallbacks(bearingSearch);
                handler.postDelayed(bearingSearch, 32);
            }
        };

        return view;
    }

    @Override
    public void onPause() {
        // Detaching here keeps model updates from reaching views that are not visible. onResume
        // attaches the listener again.
        SunMoonDataModel.getSharedInstance().removeListener(modelListener);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(this);
        SunMoonDataModel.getSharedInstance().addListener(modelListener);
    }


    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
    }
}
