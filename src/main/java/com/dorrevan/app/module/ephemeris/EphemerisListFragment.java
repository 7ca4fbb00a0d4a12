/*
 * Lists one body's events for the current day, either the sun's or the moon's, taken from the
 * shared SunMoonDataModel. newInstance fixes the body, and onCreateView builds a model listener
 * that filters the day's events into the items list and tells the adapter to redraw.
 * EphemerisAdapter then draws each row with a label, a colour bar, azimuth, altitude and a value.
 * Clicking a row sends that event's timestamp to TimeTickNotifier. The model and preference
 * listeners are created in onCreateView, attached in onResume and detached in onPause, so rows
 * update only while the fragment is resumed.
 */
package com.dorrevan.app.module.ephemeris;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.pririlix.sunsurveyorcore.model.CelestialEvent;
import com.pririlix.sunsurveyorcore.model.DaySchedule;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel.DataModelListener;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.services.TimeTickNotifier;

import java.util.ArrayList;
import java.util.List;

import app.prefs.SettingsManager;

/**
 * The fragment's fields are shared between its own callbacks and the inner adapter, which reads
 * bodyType and time for every row it draws.
 */
public class EphemerisListFragment extends Fragment {

    public enum EphemerisBody {
        SUN, MOON
    }

    /**
     * The same key is used in the arguments bundle and the saved-state bundle, and the stored
     * value is the enum constant's name().
     */
    protected static final String SUBFRAGMENT_TYPE_KEY = "subfragment_type";
    private EphemerisBody bodyType;
    private SharedPreferences.OnSharedPreferenceChangeListener prefsListener;
    private DataModelListener modelListener;
    /**
     * A single Time is shared by the model listener and the adapter. The listener switches its
     * timezone to the model's zone, and each row then sets it to its event's millis and formats it
     * right away. Because of this, every row's time is shown in the model's zone.
     */
    private Time time = new Time();

    /**
     * This list is the adapter's backing list. ArrayAdapter keeps the list it is given, so the
     * listener must clear and refill this same instance. Assigning a new list would leave the
     * adapter drawing the old one.
     */
    private final List<CelestialEvent> items = new ArrayList<>();


    /**
     * Returns the current-day schedule for the chosen body. Both enum constants have a case, so
     * the null default is never reached for a non-null bodyType. A null bodyType throws in the
     * switch itself.
     */
    private static DaySchedule getBodyModel(SunMoonDataModel  model, EphemerisBody bodyType) {
        switch (bodyType) {
            case SUN:
                return model.getResults().getSunCurrentDay();
            case MOON:
                return model.getResults().getMoonCurrentDay();
            default:
                return null;
        }
    }

    /**
     * The SUN column shows the shadow ratio and every other body shows illumination, while the MOON
     * header swaps in the illumination icon; change both together.
     */
    private static CharSequence formatEventValue(CelestialEvent event, EphemerisBody bodyType) {
        if(bodyType == EphemerisBody.SUN) {
            return FormatUtil.formatRatioCompact(event.getShadowRatio());
        } else {
            return FormatUtil.formatPercent(event.getIllumination());
        }
    }

    /**
     * Missing events are always hidden. Rise, set and the astronomical twilight events are
     * always kept, and any other event is kept only when it passes the body's altitude cutoff.
     * Unknown bodies show nothing.
     */
    private static boolean isEventShown(CelestialEvent event, EphemerisBody bodyType) {
        // Starts as true, so any event that is exempt from the altitude test falls through to the
        // final return and is kept.
        boolean shown = true;
        if (event.missing) {
            return false;
        }

        switch (bodyType) {
            case SUN:
                // Example: a sun event at delta altitude -12 is kept because -12 >= -18, while one
                // at -20 is hidden. Sunrise, sunset and the two astronomical twilight events skip
                // this test.
                if (event.getOwner() != CelestialEvent.EventType.Sunrise &&
                    event.getOwner() != CelestialEvent.EventType.Sunset &&
                    event.getOwner() != CelestialEvent.EventType.DawnAstronomical &&
                    event.getOwner() != CelestialEvent.EventType.DuskAstronomical) {
                    // Cut off at astronomical twilight
                    shown = event.getDeltaAltitude() >= -18.f;
                }
                break;
            case MOON:
                if (event.getOwner() != CelestialEvent.EventType.Moonrise &&
                    event.getOwner() != CelestialEvent.EventType.Moonset) {
                    // Example: a moon event at 0.1 is hidden and one at 0.2 is kept. Moonrise and
                    // moonset skip the test.
                    shown = event.getDeltaAltitude() >= .125f;
                }
                break;
            default:
                return false;
        }

        return shown;
    }

    /**
     * Sets bodyType directly for the first onCreateView and also stores its name in the arguments.
     * The arguments are not read back anywhere in this file.
     */
    public static EphemerisListFragment newInstance(EphemerisBody whichBody) {
        EphemerisListFragment f = new EphemerisListFragment();
        f.bodyType = whichBody;

        Bundle args = new Bundle();
        args.putString(SUBFRAGMENT_TYPE_KEY, whichBody.name());
        f.setArguments(args);
        return f;
   }


   @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        // On recreation, bodyType is replaced only when the saved name equals SUN or MOON. A
        // missing or unknown name leaves the current value unchanged.
        if (savedInstanceState != null)
        {
            String bodyName = savedInstanceState.getString(SUBFRAGMENT_TYPE_KEY);
            if(EphemerisBody.SUN.name().equals(bodyName)) {
                bodyType = EphemerisBody.SUN;
            }
            else if(EphemerisBody.MOON.name().equals(bodyName)) {
                bodyType = EphemerisBody.MOON;
            }
        }

        View view = inflater.inflate(R.layout.fragment_ephemeris_list, container, false);

        final ListView listView = (ListView) view.findViewById(R.id.ephemeris_item_list);
        // The fourth header column normally shows what the layout defines. For the moon it is
        // swapped to the illumination icon to match the value that formatEventValue puts in that
        // column.
        ImageView moonIllumination = (ImageView) view.findViewById(R.id.ephemeris_list_head_4);
        if( bodyType == EphemerisBody.MOON ) {
            moonIllumination.setImageResource(R.drawable.ic_illumination);
        }

        // Runs on each model change and rebuilds the whole list. Events pass two filters:
        // isEventShown for altitude, then the switch below for event type.
        modelListener = new DataModelListener() {
            @Override
            public void onDataChanged(SunMoonDataModel model) {
                // Switching the shared Time's zone here, before the redraw, is what makes getView
                // format every row's time in the model's zone.
                time.switchTimezone(model.getTimeZoneId());
                // The list is cleared even if no events pass, so an empty schedule leaves an empty
                // list on screen.
                items.clear();
                DaySchedule modelBody = getBodyModel(model, bodyType);
                for(CelestialEvent event : modelBody.getEvents()) {
                    if (isEventShown(event, bodyType)) {
                        // Moon phases, perigee, apogee and the current-position markers are always
                        // left out, even when they pass the altitude filter. Every other type that
                        // passes is added in schedule order.
                        switch (event.getOwner()) {
                            case FullMoon:
                            case LastQuarter:
                            case FirstQuarter:
                            case NewMoon:
                            case Perigee:
                            case Apogee:
                            case CurrentSun:
                            case CurrentMoon:
                                // Not listed
                                break;
                            default:
                                items.add(event);
                                break;
                        }
                    }
                }

                // The list item contents will change, so force a redraw.
                ((EphemerisAdapter)listView.getAdapter()).notifyDataSetChanged();
            }
        };

        // The adapter gets the items list itself. The text view id is where ArrayAdapter writes
        // each item's toString, and getView overwrites that text.
        listView.setAdapter(new EphemerisAdapter(this.getActivity(), R.layout.list_item_ephemeris, R.id.ephemeris_item_1, items));

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                CelestialEvent item = (CelestialEvent) parent.getItemAtPosition(position);
                // Only the event's timestamp is passed on, through the shared TimeTickNotifier
                // instance.
                TimeTickNotifier.getInstance().publishTick(item.getTimeMillis());
            }
        });

        // Any preference change, whatever the key, redraws the rows. This is needed because
        // getView reads the true-north setting on every draw.
        prefsListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(
                    SharedPreferences sharedPreferences, String key) {
                ((EphemerisAdapter)listView.getAdapter()).notifyDataSetChanged();
            }
        };

        return view;
    }


    @Override
    public void onPause() {
        // Removing the listeners here mirrors adding them in onResume, so neither one fires while
        // the fragment is paused. Both are created in onCreateView, which the fragment lifecycle
        // runs before onResume.
        SunMoonDataModel.getSharedInstance().removeListener(modelListener);
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(prefsListener);
        super.onPause();
    }


    @Override
    public void onResume() {
        super.onResume();
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(prefsListener);
        SunMoonDataModel.getSharedInstance().addListener(modelListener);
    }

    @Override
    public void onSaveInstanceState(Bundle bundle) {
        super.onSaveInstanceState(bundle);
        // Only the body's name is saved. onCreateView reads it back under the same key.
        bundle.putString(SUBFRAGMENT_TYPE_KEY, bodyType.name());
    }


    /**
     * An inner, non-static class, because each row uses the fragment's time, bodyType, getString
     * and getActivity.
     */
    class EphemerisAdapter extends  ArrayAdapter<CelestialEvent>{

        public EphemerisAdapter(Context context, int resourceId,
                int textViewResourceId, List<CelestialEvent> objects) {
            super(context, resourceId, textViewResourceId, objects);
        }

        @Override
        public View getView (int position, View convertView, ViewGroup parent) {

            // super.getView inflates or reuses the row and writes the event's toString into item
            // 1. That text is replaced below.
            View view = super.getView(position, convertView, parent);

            View itemBar = view.findViewById(R.id.ephemeris_item_bar);

            TextView item1 = (TextView) view.findViewById(R.id.ephemeris_item_1);
            TextView item2 = (TextView) view.findViewById(R.id.ephemeris_item_2);
            TextView item3 = (TextView) view.findViewById(R.id.ephemeris_item_3);
            TextView item4 = (TextView) view.findViewById(R.id.ephemeris_item_4);


            CelestialEvent event = this.getItem(position);


            // The shared Time is set and then formatted immediately, because the next row's call
            // overwrites it.
            time.set(event.getTimeMillis());

            String label = FormatUtil.formatTime(getActivity(), time).toString();
            // Defaults for any type not named in the switch: the time alone as the label, the
            // darker list background as the bar colour, and secondary text colour because hasLabel
            // becomes false.
            int barColor = ContextCompat.getColor(this.getContext(), R.color.theme_text_primary);
            int labelColor = ContextCompat.getColor(this.getContext(), R.color.theme_text_secondary);
            int color = ContextCompat.getColor(this.getContext(), R.color.theme_list_item_background_darker);
            boolean hasLabel = true;

            // Each named type puts its localized name on a line above the time and picks a bar
            // colour. Morning and evening blue hour share one begin string and one end string.
            // Example: a Sunset row reads the sunset label, a newline, then the time, with the
            // sun_set colour.
            switch (event.getOwner()) {
                case BlueHourEveningBegin:
                case BlueHourMorningBegin:
                    label = getString(R.string.act_details_blue_hour_begin) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.blue_hour);
                    break;
                case BlueHourEveningEnd:
                case BlueHourMorningEnd:
                    label = getString(R.string.act_details_blue_hour_end) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.blue_hour);
                    break;
                case DawnAstronomical:
                    label = getString(R.string.act_details_twi_dawn_a_abbrev) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.twi_dawn);
                    break;
                case DawnCivil:
                    label = getString(R.string.act_details_twi_dawn_c_abbrev) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.twi_dawn);
                    break;
                case DawnNautical:
                    label = getString(R.string.act_details_twi_dawn_n_abbrev) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.twi_dawn);
                    break;
                case DuskAstronomical:
                    label = getString(R.string.act_details_twi_dusk_a_abbrev) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.twi_dusk);
                    break;
                case DuskCivil:
                    label = getString(R.string.act_details_twi_dusk_c_abbrev) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.twi_dusk);
                    break;
                case DuskNautical:
                    label = getString(R.string.act_details_twi_dusk_n_abbrev) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.twi_dusk);
                    break;
                case GoldenHourEveningBegin:
                    label = getString(R.string.act_details_golden_hour_begin) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.golden_hour);
                    break;
                case GoldenHourMorningEnd:
                    label = getString(R.string.act_details_golden_hour_end) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.golden_hour);
                    break;
                case Moonrise:
                    label = getString(R.string.act_details_moon_rise) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.moon_rise);
                    break;
                case Moonset:
                    label = getString(R.string.act_details_moon_set) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.moon_set);
                    break;
                case SolarNoon:
                    label = getString(R.string.act_details_sun_noon) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.sun_noon);
                    break;
                case Sunrise:
                    label = getString(R.string.act_details_sun_rise) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.sun_rise);
                    break;
                case Sunset:
                    label = getString(R.string.act_details_sun_set) + "\n" + label;
                    color = ContextCompat.getColor(this.getContext(), R.color.sun_set);
                    break;
                default:
                    hasLabel = false;
                    break;
            }

            itemBar.setBackgroundColor(color);

            // Set the event label
            item1.setText(label);
            // Despite the names, labelled rows use the primary text colour (barColor) and
            // unlabelled rows use the secondary one (labelColor).
            item1.setTextColor(hasLabel ? barColor : labelColor);

            // Set the event azimuth
            item2.setText(FormatUtil.formatDegrees(SettingsManager.getInstance().isUseTrueNorth() ? event.getTrueAzimuth() : event.getAzimuth()));

            // Setting the delta altitude
            item3.setText(FormatUtil.formatSignedDegrees(event.getDeltaAltitude()));

            // Setting the event value
            item4.setText(formatEventValue(event, bodyType));


            // Azimuth, altitude and value are written for every row, and the true-north choice is
            // read again on each draw.
            return view;
        }
    }
}
