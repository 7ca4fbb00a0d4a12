/*
 * Shows the moon's current position, illumination, age, distance and phase, plus the day's
 * moonrise, moonset, apogee and perigee, in text labels and an OpenGL moon view. onCreateView
 * looks up every label and builds a listener that captures them. onResume attaches that listener
 * to the shared SunMoonDataModel and onPause removes it, so updates arrive only while the fragment
 * is resumed. Each update reads the current-day moon schedule, formats its events into the labels
 * and orders the rise/set and apogee/perigee slots by time. One Time object does all the
 * formatting, so each format call depends on the time.set made just before it.
 */
package com.dorrevan.app.module.ephemeris;

import android.content.SharedPreferences;
import android.graphics.Rect;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.util.MoonPhaseNames;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.scene.view.MoonGLSurfaceView;
import app.prefs.SettingsManager;

import java.util.Locale;

public class MoonDetailsFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
   /**
    * Shared formatter for every timestamp on screen: the listener switches it to the model's time
    * zone, then sets it again for each event. After an update it holds the last value set, the
    * perigee time.
    */
   private Time time = new Time();
   
   /**
    * Built in onCreateView; onResume adds it to the shared model and onPause removes it, so the
    * same instance must be used for both calls.
    */
   private SunMoonDataModel.DataModelListener moonListener;
   
   /**
    * Checked for null before each use, both in the listener and in the onPause and onResume hooks.
    */
   private MoonGLSurfaceView moonView;
   
   /**
    * Creates a new MoonDetailsFragment.
    */
   public static MoonDetailsFragment newInstance()
   {
      MoonDetailsFragment fragment = new MoonDetailsFragment();
      return fragment;
   }
   
   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      View view = inflater.inflate(R.layout.fragment_ephemeris_moon, container, 
            false);
      
      // Get all the text views we need to update
      final TextView dateLbl = (TextView) view.findViewById(R.id.ephemeris_moon_date);
      final TextView timeLbl = (TextView) view.findViewById(R.id.ephemeris_moon_time);
      final TextView aziLbl = (TextView) view.findViewById(R.id.ephemeris_moon_azi);
      final TextView altLbl = (TextView) view.findViewById(R.id.ephemeris_moon_alt);
      final TextView illuminationLbl = (TextView) view.findViewById(R.id.ephemeris_moon_illumination);
      final TextView ageLbl = (TextView) view.findViewById(R.id.ephemeris_moon_age);
      final TextView distanceLbl = (TextView) view.findViewById(R.id.ephemeris_moon_distance);
      
      // Setup the moon view
      moonView = (MoonGLSurfaceView)view.findViewById(R.id.ephemeris_moon_moon_img);
      // Sets the GL clear colour from the theme's darkest background so the area around the moon
      // matches the surrounding layout.
      moonView.setClearColor(getResources().getColor(R.color.theme_darkest_background));
      
      // Interval Event Labels
      final TextView intervalPhaseLbl = (TextView) view.findViewById(R.id.ephemeris_moon_phase);
      
      final TextView intervalAp1TimeLbl = (TextView) view.findViewById(R.id.ephemeris_moon_ap_1);
      final TextView intervalAp2TimeLbl = (TextView) view.findViewById(R.id.ephemeris_moon_ap_2);
      
      final TextView intervalAp1TitleLbl = (TextView) view.findViewById(R.id.ephemeris_moon_ap_1_head);
      final TextView intervalAp2TitleLbl = (TextView) view.findViewById(R.id.ephemeris_moon_ap_2_head);
      
      final TextView intervalRiseSet1TimeLbl = (TextView) view.findViewById(R.id.ephemeris_moon_rise_set_1);
      final TextView intervalRiseSet2TimeLbl = (TextView) view.findViewById(R.id.ephemeris_moon_rise_set_2);
      
      final TextView intervalRiseSet1TitleLbl = (TextView) view.findViewById(R.id.ephemeris_moon_rise_set_head_1);
      final TextView intervalRiseSet2TitleLbl = (TextView) view.findViewById(R.id.ephemeris_moon_rise_set_head_2);
      
      final View riseSet1Container = view.findViewById(R.id.ephemeris_moon_rise_set_container_1);
      final View riseSet2Container = view.findViewById(R.id.ephemeris_moon_rise_set_container_2);
      
      // Hook up our listener
      moonListener = new SunMoonDataModel.DataModelListener() {
         private Rect bounds = new Rect(0,0,0,0);
         private Rect boundsEmpty = new Rect(-1,-1,-1,-1);
         @Override
         public void onDataChanged(SunMoonDataModel model) {
            // The time zone is switched only when the model's zone differs from the one the
            // formatter already uses; each time.set that follows is then shown in that zone.
            if (!time.timezone.equals(model.getTimeZoneId())) {
               time.switchTimezone(model.getTimeZoneId());
            }
            SettingsManager settings = SettingsManager.getInstance();
            // Read once per update and used for all three azimuths: current, rise and set.
            boolean useTrueNorth = settings.isUseTrueNorth();
            
            DaySchedule ds = model.getResults().getMoonCurrentDay();
            // The CurrentMoon event supplies the live azimuth, altitude, illumination, distance,
            // phase and bright limb angle; the rise and set events are looked up separately below.
            CelestialEvent event = ds.getEventByType(CelestialEvent.EventType.CurrentMoon);
            time.set(model.getTimestamp());
            dateLbl.setText(FormatUtil.formatDateLong(getActivity(), time).toString().toUpperCase(Locale.getDefault()));
            timeLbl.setText(FormatUtil.formatTime(getActivity(), time));
            if (useTrueNorth) {
               aziLbl.setText(FormatUtil.formatDegrees(event.getTrueAzimuth()));
            } else {
               aziLbl.setText(FormatUtil.formatDegrees(event.getAzimuth()));
            }
            // Signed formatting, so a moon below the horizon shows a negative altitude.
            altLbl.setText(FormatUtil.formatSignedDegrees(event.getDeltaAltitude()));
            illuminationLbl.setText(FormatUtil.formatPercent(event.getIllumination()));
            distanceLbl.setText(FormatUtil.formatDistance(event.getDistance(), settings.getUnitSystem()));
            // Age is shown with one fixed decimal followed by the localized days suffix, for
            // example 12.3 days.
            ageLbl.setText(FormatUtil.formatOneDecimalFixed(ds.getMoonAge()) + " " + getResources().getString(R.string.act_details_moon_age_days));
            intervalPhaseLbl.setText(MoonPhaseNames.getMoonPhaseName(event.getMoonPhase()));
            
            CelestialEvent eventRise = ds.getEventByType(CelestialEvent.EventType.Moonrise);
            CelestialEvent eventSet = ds.getEventByType(CelestialEvent.EventType.Moonset);
            
            // Update the moon animation
            if (moonView != null) {
               // The fifth argument is true when the delta altitude is under 0.125. The last
               // argument converts the event's millisecond time to a Julian day for the renderer.
               moonView.updateCamera(
                     event.getIllumination(),
                     event.getBrightLimbAngle(),
                     event.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing,
                     event.getDistance(),
                     event.getDeltaAltitude() < 0.125F,
                     AstronomyUtil.millisToJulianDay(event.getTimeMillis()));
            }
            
            // Default layout puts moonrise in slot 1 and moonset in slot 2. The check below swaps
            // them only when both events exist and the rise comes later, so the earlier event sits
            // on top. For example, set at 08:10 and rise at 20:45 puts the set in slot 1. If
            // either event is missing, the default order stays.
            View rise = riseSet1Container;
            View setter = riseSet2Container;
            
            TextView upLbl = intervalRiseSet1TitleLbl; 
            TextView downLbl = intervalRiseSet2TitleLbl;
            
            TextView upTimeLbl = intervalRiseSet1TimeLbl;
            TextView downTimeLbl = intervalRiseSet2TimeLbl; 
            
            // Determine which of the moon rise or moon set events should be in the upper slot 
            if (!eventRise.missing && !eventSet.missing 
                  && eventRise.getTimeMillis() > eventSet.getTimeMillis()) {
               rise = riseSet2Container;
               setter = riseSet1Container;
               
               upLbl = intervalRiseSet2TitleLbl;
               downLbl = intervalRiseSet1TitleLbl;
               
               upTimeLbl = intervalRiseSet2TimeLbl;
               downTimeLbl = intervalRiseSet1TimeLbl;   
            }
            
            // Backgrounds are assigned on every update because the containers may have been
            // swapped on the previous update.
            rise.setBackgroundResource(R.drawable.background_rect_moonrise);
            setter.setBackgroundResource(R.drawable.background_rect_moonset);
            
            // upLbl always holds the rise title and downLbl the set title; they name events, not
            // screen positions.
            upLbl.setText(R.string.act_details_moon_rise);
            downLbl.setText(R.string.act_details_moon_set);
            
            // Moonrise
            if (!eventRise.missing) {
               // Illumination at moonrise is formatted as a percentage signed by whether the moon
               // is waxing.
               String moonriseDir = FormatUtil.formatSignedPercent(
                  eventRise.getIllumination(), 
                  eventRise.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing);
               // Reuses the shared formatter; this replaces the model timestamp set earlier.
               time.set(eventRise.getTimeMillis());
               String msg = FormatUtil.formatTime(getActivity(), time) 
                     + " (@ " + 
                     (useTrueNorth 
                           ? FormatUtil.formatDegrees(eventRise.getTrueAzimuth()) 
                           : FormatUtil.formatDegrees(eventRise.getAzimuth()))
                     + ", " + moonriseDir + ")";
               upTimeLbl.setText(msg);
            } else {
               // With no rise event, the day's rise/set state picks the message. Any state not
               // listed leaves the label's text unchanged from the previous update.
               switch(ds.getMoonRiseSetState()) {
                  case StateAlwaysAbove:
                     upTimeLbl.setText(R.string.moon_state_always_above);
                     break;
                  case StateAlwaysBelow:
                     upTimeLbl.setText(R.string.moon_state_always_below);
                     break;
                  case StateNoRise:
                     upTimeLbl.setText(R.string.moon_state_no_rise);
                     break;
                  default:
                     break;
               }
            }
            
            // Moonset
            if (!eventSet.missing) {
               // Same formatting as moonrise: time, azimuth by the north setting, and signed
               // illumination.
               String moonsetDir = FormatUtil.formatSignedPercent(
                  eventSet.getIllumination(), 
                  eventSet.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing);
               time.set(eventSet.getTimeMillis());
               String msg = FormatUtil.formatTime(getActivity(), time) 
                     + " (@ " + 
                     (useTrueNorth 
                           ? FormatUtil.formatDegrees(eventSet.getTrueAzimuth()) 
                           : FormatUtil.formatDegrees(eventSet.getAzimuth()))
                     + ", " + moonsetDir + ")";
               
               downTimeLbl.setText(msg);
            } else {
               // Mirrors the moonrise branch, but checks StateNoSet in place of StateNoRise.
               switch(ds.getMoonRiseSetState()) {
                  case StateAlwaysAbove:
                     downTimeLbl.setText(R.string.moon_state_always_above);
                     break;
                  case StateAlwaysBelow:
                     downTimeLbl.setText(R.string.moon_state_always_below);
                     break;
                  case StateNoSet:
                     downTimeLbl.setText(R.string.moon_state_no_set);
                     break;
                  default:
                     break;
               }
            }
            
            // Apogee goes to slot 1 and perigee to slot 2 unless the apogee time is later, so the
            // earlier event is on top. Equal times keep apogee first.
            TextView topAp = intervalAp1TimeLbl;
            TextView bottomAp = intervalAp2TimeLbl;
            
            TextView topApLbl = intervalAp1TitleLbl; 
            TextView bottomApLbl = intervalAp2TitleLbl;
            
            // Determine which apogee perigee event comes first in the day
            CelestialEvent apogee = ds.getEventByType(CelestialEvent.EventType.Apogee);
            CelestialEvent perigee = ds.getEventByType(CelestialEvent.EventType.Perigee);
            if (apogee.getTimeMillis() > perigee.getTimeMillis()) {
               topAp = intervalAp2TimeLbl;
               bottomAp = intervalAp1TimeLbl;
               topApLbl = intervalAp2TitleLbl;
               bottomApLbl = intervalAp1TitleLbl;
            }
            // Titles follow the swapped TextViews, so each title stays next to its own date and
            // distance.
            topApLbl.setText(R.string.act_details_moon_apogee);
            bottomApLbl.setText(R.string.act_details_moon_perigee);
            
            time.set(apogee.getTimeMillis());
            // Each apogee/perigee cell shows the short month and day, the time, then the distance
            // on a second line in the user's unit system.
            topAp.setText(FormatUtil.formatMonthDayShort(getActivity(), time) 
                          + " @ " + FormatUtil.formatTime(getActivity(), time) 
                          + "\n" + FormatUtil.formatDistance(apogee.getDistance(), 
                                                             settings.getUnitSystem()));
            
            time.set(perigee.getTimeMillis());
            bottomAp.setText(FormatUtil.formatMonthDayShort(getActivity(), time) 
                          + " @ " + FormatUtil.formatTime(getActivity(), time) 
                          + "\n" + FormatUtil.formatDistance(perigee.getDistance(), 
                                                             settings.getUnitSystem()));
         }
         
      };
      
      return view;
   }

   /**
    * Does nothing: the listener reads SettingsManager on every update, so a changed setting shows
    * at the next model change.
    */
   @Override
   public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
   }   

   @Override
   public void onPause() {
      // Pauses the GL view and detaches from the model and preferences before the base class
      // pauses, so no update reaches the views once the fragment has paused.
      if (moonView != null) {
         moonView.onPause();
      }
      SunMoonDataModel.getSharedInstance().removeListener(moonListener);
      PreferenceManager.getDefaultSharedPreferences(getActivity())
               .unregisterOnSharedPreferenceChangeListener(this);
      super.onPause();
   }

   @Override
   public void onResume() {
      // The base class resumes first; the listener is added last, once the GL view is running
      // again.
      super.onResume();
      if (moonView != null) {
         moonView.onResume();
      }
      PreferenceManager.getDefaultSharedPreferences(getActivity())
            .registerOnSharedPreferenceChangeListener(this);
      SunMoonDataModel.getSharedInstance().addListener(moonListener);
   }

   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }
}
