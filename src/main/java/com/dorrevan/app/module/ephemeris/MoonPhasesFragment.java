/*
 * Lists the day's full moon, new moon and quarter phase events from the shared model and publishes
 * a tapped event's time to TimeTickNotifier. A model listener refills the phases list in place and
 * notifies the adapter, which draws each row's phase image, name, date and distance. onResume
 * attaches the listener and onPause detaches it. The listener and the adapter share one Time
 * object: the listener sets its zone and each row sets its timestamp.
 */
package com.dorrevan.app.module.ephemeris;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.services.TimeTickNotifier;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;
import app.prefs.SettingsManager;

import java.util.ArrayList;
import java.util.List;

public class MoonPhasesFragment extends Fragment implements SharedPreferences.OnSharedPreferenceChangeListener
{
   // Formatter
   private Time time = new Time();
   
   // List Data
   private final List<CelestialEvent> phases = new ArrayList<>();
   
   // Listeners
   private SunMoonDataModel.DataModelListener phaseListener;
   
   /**
    * Inner class so rows can use the fragment's shared formatter and resources.
    */
   class MoonPhaseAdapter extends ArrayAdapter<CelestialEvent>
   {
      public MoonPhaseAdapter(Context context, int layoutResourceId,
            int textViewResourceId, List<CelestialEvent> objects) {
         super(context, layoutResourceId, textViewResourceId, objects);
      }

      @SuppressLint("NewApi")
      @Override
      public View getView(int position, View convertView, ViewGroup parent) {
         // The base adapter inflates or recycles the row and puts the item's toString into the
         // name view, which is overwritten below.
         View rowView =  super.getView(position, convertView, parent);
         
         final MoonPhaseView img = (MoonPhaseView) rowView.findViewById(R.id.ephemeris_moon_phase_item_img);
         final TextView nameLbl = (TextView) rowView.findViewById(R.id.ephemeris_moon_phase_name);
         final TextView dateLbl = (TextView) rowView.findViewById(R.id.ephemeris_moon_phase_date);
         final TextView distanceLbl = (TextView) rowView.findViewById(R.id.ephemeris_moon_phase_distance);
         
         CelestialEvent event = getItem(position);
         // Set per row before formatting, since every row shares this formatter.
         time.set(event.getTimeMillis());
         
         // Determine moon phase
         String phaseName = "";
         // Illumination is fixed by phase: 1.0 for full, 0.5 for either quarter and 0 for new.
         // Only the quarters pass the event's waxing state. The listener adds only these four
         // owners, so the default case is not reached with its data.
         switch (event.getOwner()) {
            case FullMoon:
               phaseName = getResources().getString(R.string.moon_phase_full_moon);
               img.setMoonPhase(1.0f, event.getBrightLimbAngle(), true, false);
               break;
            case LastQuarter:
               phaseName = getResources().getString(R.string.moon_phase_last_quarter);
               img.setMoonPhase(0.5f, event.getBrightLimbAngle(), 
                       event.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing, false);
               break;
            case FirstQuarter:
               phaseName = getResources().getString(R.string.moon_phase_first_quarter);
               img.setMoonPhase(0.5f, event.getBrightLimbAngle(), 
                       event.getWaxWaneState() == MoonUtil.WaxWaneState.Waxing, false);
               break;
            case NewMoon:
               phaseName = getResources().getString(R.string.moon_phase_new_moon);
               // A new moon is drawn with a zero bright limb angle and zero illumination.
               img.setMoonPhase(0.0f, 0.0f, true, false);
               break;
            default:
               break;
         }
         // Determine Supermoon
         if (event.getOwner() == CelestialEvent.EventType.FullMoon
               && event.getDistance() < 360000.0) {
            phaseName = getResources().getString(R.string.moon_phase_super_moon);
            nameLbl.setTextColor( ContextCompat.getColor(getContext(), R.color.theme_highlight));
         }
         else {
            nameLbl.setTextColor(ContextCompat.getColor(getContext(), R.color.theme_text_primary));
            
         }
         nameLbl.setText(phaseName);
         dateLbl.setText(
                 FormatUtil.formatDateLong(getActivity(), time) + " @ " 
               + FormatUtil.formatTime(getActivity(), time));
         distanceLbl.setText(FormatUtil.formatDistance(event.getDistance(), 
               SettingsManager.getInstance().getUnitSystem()));
         return rowView;
      }
   }
   
   public static MoonPhasesFragment newInstance()
   {
      MoonPhasesFragment fragment = new MoonPhasesFragment();
      return fragment;
   }

   @Override
   public void onSharedPreferenceChanged(SharedPreferences prefs, String key) {
   }

   @Override
   public View onCreateView(LayoutInflater inflater, ViewGroup container,
         Bundle savedInstanceState) {
      final View rootView = inflater.inflate(R.layout.fragment_ephemeris_moon_phases, container, false);
      final ListView phasesList = (ListView) rootView.findViewById(R.id.ephemeris_moon_phase_list);
      
      // This listener rebuilds the list on every model change, skips missing events, and keeps
      // schedule order.
      phaseListener = new SunMoonDataModel.DataModelListener() {
         @Override
         public void onDataChanged(SunMoonDataModel model) {
            // The zone is switched on every update, so row times are shown in the model's zone.
            time.switchTimezone(model.getTimeZoneId());
            phases.clear();
            // Events keep schedule order; missing ones and any type other than the four phases are
            // skipped.
            for (CelestialEvent event : model.getResults().getMoonCurrentDay().getEvents()) {
               if (event.missing) {
                  continue;
               }
               switch (event.getOwner()) {
                  case FullMoon:
                  case LastQuarter:
                  case FirstQuarter:
                  case NewMoon:
                     phases.add(event);
                     break;
                  default:
                     break;
               }
            }            
            ((MoonPhaseAdapter)phasesList.getAdapter()).notifyDataSetChanged();
         }
      };
      
      // The adapter wraps the same phases list the listener fills.
      phasesList.setAdapter(new MoonPhaseAdapter(getActivity(), R.layout.list_item_moon_phase, R.id.ephemeris_moon_phase_name, phases));
      phasesList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
         @Override
         public void onItemClick(AdapterView<?> parent, View view, int pos, long id) {
            // Hands the tapped phase's time to TimeTickNotifier as a new tick.
            CelestialEvent event = (CelestialEvent) parent.getItemAtPosition(pos);
            TimeTickNotifier.getInstance().publishTick(event.getTimeMillis());
         }
      });
      return rootView;
   }
   
   @Override
   public void onPause() {
      // Detaches from preferences and the model before the base class pauses, mirroring onResume.
      PreferenceManager.getDefaultSharedPreferences(getActivity())
               .unregisterOnSharedPreferenceChangeListener(this);
      SunMoonDataModel.getSharedInstance().removeListener(phaseListener);
      super.onPause();
   }

   @Override
   public void onResume() {
      super.onResume();
      PreferenceManager.getDefaultSharedPreferences(getActivity())
            .registerOnSharedPreferenceChangeListener(this);
      // Added after the base class has resumed, matching the removal in onPause.
      SunMoonDataModel.getSharedInstance().addListener(phaseListener);
   }
   
   @Override
   public void onSaveInstanceState(Bundle outState) {
      super.onSaveInstanceState(outState);
   }
}
