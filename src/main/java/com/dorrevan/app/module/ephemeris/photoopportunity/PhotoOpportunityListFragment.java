/*
 * Shows a month of photo opportunities for the shared Sun/Moon data model's location and time, and
 * keeps the list in step with model, filter and config changes. A model change triggers
 * modelListener, which passes the cached typeFilter and configMap to
 * PhotoOpportunityListManager.requestMonthList with this fragment as callback. onStarted shows the
 * spinner; onResult or onUpdated copies the results into the static list, and refreshList rebuilds
 * the adapter, selects the first opportunity after the start of the model's day and updates the
 * title. Listeners are registered in onResume and removed in onPause.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.utility.ViewAnimations;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.services.TimeTickNotifier;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.view.MoonPhaseView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

import logging.Logger;
import dialog.AlertDialogBuilder;

public class PhotoOpportunityListFragment extends Fragment implements
        PhotoOpportunityListManager.ResultCallback,
        PhotoOpportunityListManager.UpdateListener
{

    /**
     * The number of milliseconds for the animation that signals the contents of the list changed.
     */
    private static final int ANIMATION_DURATION_MS = 750;
    /**
     * Built in onCreateView, added to the data model in onResume and removed in onPause;
     * preferenceListener also calls it directly to rerun the request.
     */
    private SunMoonDataModel.DataModelListener modelListener;
    private ListView listView;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Cached in onResume and on every preference change, then passed unchanged to each month
     * request.
     */
    private Set<PhotoOpportunity.OpportunityType> typeFilter;
    private Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> configMap;
    private ImageButton filterButton;
    private ImageButton configureButton;
    private TextView titleView;
    private ProgressBar progressBar;
    /**
     * Reused scratch objects: calendar computes the start of the model's day in refreshList, and
     * time is switched to the model's zone and then used by the adapter to format every row.
     */
    private Calendar calendar = Calendar.getInstance();
    private Time time = new Time();
    /**
     * -1 means no selection; refreshList resets it before each highlight so any match counts as a
     * change.
     */
    private int selectedIndex = -1;
    /**
     * Timestamp of the last model change, used as the reference time of the month request.
     */
    long timeMillis = -1;
    /**
     * Starts at -1 so the first updateTitle call always animates, because a count is never
     * negative.
     */
    private int lastCount = -1;
    /**
     * Static, so it is shared by every instance of this fragment; onResult clears and refills it,
     * and refreshList wraps it in a new adapter.
     */
    private static List<PhotoOpportunity> opportunities = new ArrayList<>();
    /**
     * Stays null unless the host context implements OpportunitySelectionListener; row taps depend
     * on this.
     */
    private OpportunitySelectionListener listener;

    /**
     * Gets string label representing Moon phases in which it is
     * a "Super Moon" (Moon is near perigee)
     * @param context The context
     * @return String representing the "Super Moon" descriptor for a full Moon
     */
    public static String getSuperMoonLabel(Context context) {
        // Any "!" is dropped because the label is joined with " - " into row text, and its length
        // sets the span that colours it in the adapter.
        return context.getResources().getString(R.string.moon_phase_super_moon).replace("!", "");
    }

    /**
     * Gets a short descriptive string for the give photo opportunity, taking into account special
     * cases like Super Moon.
     * @param context The Context
     * @param photoOpportunity The photo opportunity
     * @return A descriptive string
     */
    public static String getOpportunityDescription(Context context, PhotoOpportunity photoOpportunity) {

        // A full Moon counts as a Super Moon when MoonUtil's distance at the start of its time
        // range is at most 360000.0; a full-Moon sunset at distance 358000 gives the Super Moon
        // label + " - " + the sunset string, while 365000 falls back to the plain type label.
        String description = "";

        // Check for Super Moon
        if((photoOpportunity.getOpportunityType() == PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE ||
                photoOpportunity.getOpportunityType() == PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET) &&
            MoonUtil.getMoonDistance(photoOpportunity.getTimeRange().getStart()) <= 360000.0) {
            description = getSuperMoonLabel(context) + " - " +
                    (photoOpportunity.getOpportunityType() == PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET ?
                            context.getResources().getString(R.string.act_details_sun_set) :
                            context.getResources().getString(R.string.act_details_sun_rise));

        } else {
            description = getOpportunityTypeLabel(context, photoOpportunity.getOpportunityType());
        }
        return description;
    }

    /**
     * Gets a descriptive label reflecting the opportunity type.
     * @param context The Context
     * @param opportunityType The opportunity type
     * @return A descriptive string suitable for the list screen entry
     */
    public static String getOpportunityTypeLabel(Context context, PhotoOpportunity.OpportunityType opportunityType) {

        String description = "";

        // Each named case pairs a Moon phase label with sunrise or sunset; any other type,
        // TOTAL_DARKNESS included, reaches the default and gets the total darkness label.
        switch (opportunityType) {
            case FULL_MOON_AT_SUNRISE:
                description = context.getResources().getString(R.string.moon_phase_full_moon) + " - " +
                        context.getResources().getString(R.string.act_details_sun_rise);
                break;
            case FULL_MOON_AT_SUNSET:
                description = context.getResources().getString(R.string.moon_phase_full_moon) + " - " +
                        context.getResources().getString(R.string.act_details_sun_set);
                break;
            case CRESCENT_MOON_AT_SUNRISE:
                description = context.getResources().getString(R.string.crescent_moon) + " - " +
                        context.getResources().getString(R.string.act_details_sun_rise);
                break;
            case CRESCENT_MOON_AT_SUNSET:
                description = context.getResources().getString(R.string.crescent_moon) + " - " +
                        context.getResources().getString(R.string.act_details_sun_set);
                break;
            case MILKY_WAY_CENTER_VISIBILITY:
                description = context.getResources().getString(R.string.milky_way_center_visibility_long);
                break;
            default:
                description = context.getResources().getString(R.string.total_darkness);
                break;
        }

        return description;
    }

    /**
     * Gets a new instance of this fragment that provides a list of photo opportunities.
     */
    public static PhotoOpportunityListFragment newInstance() {
        return new PhotoOpportunityListFragment();
    }

    /**
     * Sets the "highlighted" (selected) entry in the list: the first opportunity after the given time.
     * @param timeMillis The reference time
     */
    private void highlightCurrentOpportunity(long timeMillis) {

        // Scans rows in order and selects the first one whose start lies strictly between the
        // previous row's start and the reference time; for starts 1000, 2000, 3000 and time 2500,
        // rows 0 and 1 fail and row 2 is selected. With rows in ascending start order this is the
        // next upcoming opportunity.
        int count = listView.getAdapter().getCount();

        boolean hasChanged = false;

        long previousTimeMillis = -1;
        for(int i = 0; i < count; i++) {
            PhotoOpportunity opportunity = ((OpportunityAdapter) listView.getAdapter()).getItem(i);
            long currentTimeMillis = AstronomyUtil.julianDayToMillis(opportunity.getTimeRange().getStart());

            // Check to see if we are between the previous event and the current event
            if(timeMillis > previousTimeMillis && timeMillis < currentTimeMillis) {
                // Only a different index marks a change, so an unchanged selection does not redraw
                // or scroll the list.
                if(i != selectedIndex) {
                    hasChanged = true;
                }

                selectedIndex = i;
                break;
            }

            // A time equal to a row's start fails the strict test for that row and is carried into
            // the next row's check; a time after every start leaves selectedIndex unchanged and
            // nothing is refreshed.
            previousTimeMillis = currentTimeMillis;
        }

        // Update the list adapter, if we have a change
        if(hasChanged) {
            ((OpportunityAdapter) listView.getAdapter()).notifyDataSetChanged();

            // Scroll the list, if needed, so that the selected item is visible
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();

            // Jumps only when the selected row lies outside the visible range, so the list does
            // not move when the row is already on screen.
            if(selectedIndex < firstVisiblePosition || selectedIndex > lastVisiblePosition) {
                listView.setSelection(selectedIndex);
            }
        }
    }

    /**
     * Builds the title as "<count>  <opportunities>", plus a filtered note when the shared filter
     * is active, in upper case, and emphasises the count digits. With 12 the spans cover the first
     * two characters; upper-casing leaves digits unchanged, so the span indices still line up.
     * When the count differs from the last shown one, the text colour fades from highlight to
     * secondary.
     */
    public void updateTitle(int numOpportunities) {
        boolean isFiltered = PhotoOpportunityFilter.getInstance().isFiltered();

        // Make part of the string larger compared to the rest
        String title = String.valueOf(numOpportunities) + "  " + getString(R.string.opportunities) +
                (isFiltered ? " (" + getString(R.string.filtered) + ")" : "");

        titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_text_secondary));
        Spannable spanString = new SpannableString(title.toUpperCase(Locale.getDefault()));
        spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.theme_text_primary)), 0, String.valueOf(numOpportunities).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new StyleSpan(Typeface.BOLD), 0, String.valueOf(numOpportunities).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        spanString.setSpan(new RelativeSizeSpan(1.1f), 0, String.valueOf(numOpportunities).length(), Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
        titleView.setText(spanString, TextView.BufferType.SPANNABLE);


        if(numOpportunities != lastCount) {
            ViewAnimations.animateTextColor(titleView, ANIMATION_DURATION_MS,
                    ContextCompat.getColor(getActivity(), R.color.theme_highlight),
                    ContextCompat.getColor(getActivity(), R.color.theme_text_secondary)
            );
        }

        lastCount = numOpportunities;
    }

    public void showFilterDialog(Activity activity) {
        // Checkbox clicks edit this array only; the filter receives it only when the positive
        // button is pressed, so Cancel discards the changes.
        final boolean[] flags = PhotoOpportunityFilter.getInstance().getSelectedFlags(getContext());

        Dialog dialog =
                new AlertDialogBuilder(activity)
                        .setTitle(R.string.dialog_title_show_items)
                        .setMultiChoiceItems(PhotoOpportunityFilter.getInstance().getLabels(activity),
                                PhotoOpportunityFilter.getInstance().getSelectedFlags(getContext()),
                                new DialogInterface.OnMultiChoiceClickListener() {
                                    @Override
                                    public void onClick(DialogInterface dialog, int which, boolean isChecked) {
                                        flags[which] = isChecked;
                                    }
                                })
                        .setPositiveButton(
                                R.string.filter
                                , new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog,
                                            int whichButton) {

                                        // Bumps the manager's config version to the current time,
                                        // stores the new flags, then rebuilds the list from the
                                        // opportunities already held.
                                        PhotoOpportunityListManager.getInstance().setConfigVersion(System.currentTimeMillis());
                                        PhotoOpportunityFilter.getInstance().setSelectedFlags(flags, getContext());
                                        refreshList();
                                    } // onClick() end.
                                } // DialogInterface.OnClickListener() end.
                        )
                        .setNegativeButton(android.R.string.cancel,
                                new DialogInterface.OnClickListener() {
                                    public void onClick(DialogInterface dialog, int whichButton) {
                                        dialog.dismiss();
                                    } // onClick() end.
                                } // Listener end.
                        )
                        .setCancelable(false)
                        .create();
        // With setCancelable(false) as well, only the two buttons can close the dialog.
        dialog.setCanceledOnTouchOutside(false);
        DialogHelper.showDialog(activity, dialog);
    }

    /**
     * Rebuilds the adapter over the shared list and returns early when the view is not created
     * yet. Selects the opportunity after midnight of the model's current day in the model's time
     * zone, then refreshes the title with the adapter's row count.
     */
    public void refreshList() {
        if(getView() == null || opportunities == null) {
            return;
        }
        // Read before the adapter is replaced; an empty list has nothing to highlight.
        boolean wasEmpty = opportunities.isEmpty();

        listView.setAdapter(
                new OpportunityAdapter(
                        getActivity(),
                        R.layout.list_item_photo_opportunity,
                        R.id.photo_opportunity_list_text_1, opportunities)
        );
        ((OpportunityAdapter) listView.getAdapter()).notifyDataSetChanged();

        // If the list has items in it, jump to the current item
        if(!wasEmpty) {
            // highlight the entry for the start of the current day, in the time zone of the data model
            TimeZone currentTimeZone = SunMoonDataModel.getSharedInstance().getTimeZone();
            // Switches the shared Time to the model's zone so the adapter formats row times in
            // that zone.
            time.switchTimezone(currentTimeZone.getID());
            calendar.setTimeZone(currentTimeZone);
            calendar.setTimeInMillis(SunMoonDataModel.getSharedInstance().getTimestamp());
            // Clears the hour, minute and second in the model's zone; a model time of 15:42
            // becomes 00:00 that day, so opportunities already passed earlier today can still be
            // selected.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);

            long currentTimeInMillis = calendar.getTimeInMillis();
            // Reset so highlightCurrentOpportunity treats any match as a change and always
            // notifies and scrolls.
            selectedIndex = -1;
            highlightCurrentOpportunity(currentTimeInMillis);
        }

        updateTitle(listView.getAdapter().getCount());
    }

    /**
     * An update from the manager is treated as a complete result.
     */
    @Override
    public void onUpdated(List<PhotoOpportunity> opportunities) {
        Logger.log("PhotoOpportunityListFragment.onListUpdate()");
        onResult(opportunities, false);
    }

    /**
     * Replaces the shared list's contents with the delivered opportunities, rebuilds the display
     * and swaps the spinner for the list; isPartial does not change the handling.
     */
    @Override
    public void onResult(List<PhotoOpportunity> opportunities, boolean isPartial) {

        // Start with a fresh list
        this.opportunities.clear();
        this.opportunities.addAll(opportunities);

        refreshList();

        // Display the list
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    /**
     * A host that implements OpportunitySelectionListener receives row taps; otherwise taps go to
     * TimeTickNotifier.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        if(context instanceof OpportunitySelectionListener) {
            listener = (OpportunitySelectionListener) context;
        }
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        // Creates the views and listeners only; the listeners take effect once onResume registers
        // them.
        View view = inflater.inflate(R.layout.fragment_photo_opportunity_list, container, false);

        // Store references to some views for later use
        listView = (ListView) view.findViewById(R.id.photo_opportunity_list);
        titleView = (TextView) view.findViewById(R.id.photo_opportunity_list_title);
        progressBar = (ProgressBar) view.findViewById(R.id.ephemeris_progress_bar);

        // Set an event listener so that we know when to update the list
        modelListener = new SunMoonDataModel.DataModelListener() {

            @Override
            public void onDataChanged(SunMoonDataModel model) {
                // Any exception while reading the model or making the request is logged and the
                // request is skipped, so the list keeps what it showed before.
                try {
                    TimeZone timeZone = model.getTimeZone();
                    timeMillis = model.getTimestamp();
                    double latitude = model.getLocation().getLatitude();
                    double longitude = model.getLocation().getLongitude();
                    // Keeps row formatting in the zone of the model that triggered the request.
                    time.switchTimezone(timeZone.getID());

                    // The request is keyed by latitude, longitude, timestamp and zone and uses the
                    // current filter and config; results come back through this fragment's
                    // callbacks.
                    PhotoOpportunityListManager.getInstance().requestMonthList(
                            new PhotoOpportunityListManager.OpportunityRequest(latitude, longitude, timeMillis, timeZone),
                            PhotoOpportunityListFragment.this,
                            typeFilter, configMap);

                } catch (Exception e) {
                    Logger.log("PHotoOpportunityListFragment.onModelChange() exception: " + e);
                }
            }
        };

        // Configure photo opportunities button
        configureButton = (ImageButton) view.findViewById(R.id.ephemeris_photo_times_configure_button);
        configureButton.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // Opens the config screen; changes saved there reach preferenceListener when it is
                // registered.
                startActivity(new Intent(getActivity(), PhotoOpportunityConfigList.class));
            }
        });

        // Filters button
        filterButton = (ImageButton) view.findViewById(R.id.photo_opportunity_list_filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                showFilterDialog(getActivity());
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // Row taps select the opportunity: either the host listener handles it or the
                // start time is published as a time tick.
                PhotoOpportunity opportunity = (PhotoOpportunity) parent.getItemAtPosition(position);

                if(listener == null) {
                    // Get the start time of the currently selected opportunity and notify listeners
                    TimeTickNotifier.getInstance().publishTick(AstronomyUtil.julianDayToMillis(opportunity.getTimeRange().getStart()));
                } else {
                    listener.onOpportunitySelected(opportunity);
                }
            }
        });


        // Initialize our handler for when the preferences/config changes
        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            // Runs on a change to any shared preference key, not only filter keys. It re-reads the
            // filter and config and reruns the request with the shared model's current state.
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                typeFilter = PhotoOpportunityFilter.getInstance().getSelectedOpportunityTypes(getContext());
                configMap = PhotoOpportunityConfig.getConfigMap(getContext());

                modelListener.onDataChanged(SunMoonDataModel.getSharedInstance());
            }
        };

        return view;
    }

    /**
     * Reverses every registration made in onResume, and also removes this fragment as the callback
     * given to requestMonthList.
     */
    @Override
    public void onPause() {
        // Unregister as a listener of data model changes
        SunMoonDataModel.getSharedInstance().removeListener(modelListener);

        // Unregister our preference listener
        PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);

        // Unregister as a listener to receive new results
        PhotoOpportunityListManager.getInstance().removeCallback(this);

        // No longer process updates of the list
        PhotoOpportunityListManager.getInstance().removeUpdateListener(this);

        super.onPause();
    }

    /**
     * Registers the preference and model listeners and the update listener; the filter and config
     * are cached before the model listener is added, since onDataChanged passes them to the
     * request.
     */
    @Override
    public void onResume() {
        super.onResume();

        // Register for preference changes (like applying a filter from the config screen)
        PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);

        // Cache the filter/config
        typeFilter = PhotoOpportunityFilter.getInstance().getSelectedOpportunityTypes(getActivity());
        configMap = PhotoOpportunityConfig.getConfigMap(getActivity());

        // Set an event listener so that we know when to update the list
        SunMoonDataModel.getSharedInstance().addListener(modelListener);

        // Listen for updates to the list
        PhotoOpportunityListManager.getInstance().addUpdateListener(this);
    }

    /**
     * Hides the list without removing its space and shows the spinner until onResult shows the
     * list again.
     */
    @Override
    public void onStarted() {
        // Show the progress spinner, hide the list
        listView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    /**
     * Listener interface for event when an opportunity is selected.
     */
    public interface OpportunitySelectionListener {
        void onOpportunitySelected(PhotoOpportunity opportunity);
    }

    /**
     * Uses the three-id ArrayAdapter constructor so super.getView inflates or reuses the row; the
     * adapter then replaces its text and sets the icon, subtitle, time range and info dialog of
     * each row.
     */
    private class OpportunityAdapter extends ArrayAdapter<PhotoOpportunity> {
        public OpportunityAdapter(Context context, int resource, int textViewResourceId, List<PhotoOpportunity> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            final View view = super.getView(position, convertView, parent);

            final ImageView itemImage = (ImageView) view.findViewById(R.id.photo_opportunity_list_item_img);
            ImageView infoImage = (ImageView) view.findViewById(R.id.photo_opportunity_list_info_img);
            TextView textViewName = (TextView) view.findViewById(R.id.photo_opportunity_list_text_1);
            TextView textViewSubtitle = (TextView) view.findViewById(R.id.photo_opportunity_list_text_2);
            TextView timeTextView = (TextView) view.findViewById(R.id.photo_opportunity_list_text_3);

            final PhotoOpportunity item = getItem(position);
            long startTimeMillis = AstronomyUtil.julianDayToMillis(item.getTimeRange().getStart());
            long endTimeMillis = AstronomyUtil.julianDayToMillis(item.getTimeRange().getEnd());

            // Built by the same rule as isSuperMoon below, so when that flag is set the label
            // starts with the Super Moon label.
            final String label = getOpportunityDescription(getContext(), item);
            String subtitle = "";
            String descriptionText = "";
            String shortDescriptionText = "";

            boolean isSuperMoon = false;

            // Only the full-Moon types can set isSuperMoon; crescent types reach the default and
            // get the same description texts as full Moon.
            switch(item.getOpportunityType()) {
                case FULL_MOON_AT_SUNRISE:
                case FULL_MOON_AT_SUNSET:
                    descriptionText = getString(R.string.description_moon_sunrise_sunset);
                    isSuperMoon = MoonUtil.getMoonDistance(item.getTimeRange().getStart()) <= 360000.0;
                    shortDescriptionText = getString(R.string.short_description_moon_sunrise_sunset);
                    break;
                case TOTAL_DARKNESS:
                    descriptionText = getString(R.string.description_total_darkness);
                    shortDescriptionText = getString(R.string.short_description_total_darkness);
                    break;
                case MILKY_WAY_CENTER_VISIBILITY:
                    descriptionText = getString(R.string.description_mwc_visibility);
                    shortDescriptionText = getString(R.string.short_description_mwc_visibility);
                    break;
                default:
                    descriptionText = getString(R.string.description_moon_sunrise_sunset);
                    shortDescriptionText = getString(R.string.short_description_moon_sunrise_sunset);
                    break;
            }
            // Copied into a final local so the click listener below can use it.
            final String descriptionTextFinal = descriptionText;
            infoImage.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View view) {
                    Logger.log("PhotoOpportunityListFragment.imageView.onClick()");
                    DialogHelper.showMessage(getActivity(), label, descriptionTextFinal);
                }
            });

            // Try to highlight the "Super Moon" as part of the text
            if(isSuperMoon) {
                Spannable spanString = new SpannableString(label);

                spanString.setSpan(new ForegroundColorSpan(ContextCompat.getColor(
                        getActivity(), R.color.accent)
                ), 0, getSuperMoonLabel(getContext()).length(),
                        Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
                textViewName.setText(spanString);
            } else {
                textViewName.setText(label);
            }

            // Create the time range text
            time.set(startTimeMillis);
            subtitle = FormatUtil.formatDate(getActivity(), time) + " " + FormatUtil.formatTime(getActivity(), time);

            time.set(endTimeMillis);
            // When the range's length is below 1, only the end time is shown after the start date
            // and time; otherwise the end date is shown too.
            subtitle = subtitle + " - " + (item.getTimeRange().getLength() < 1 ?
                    FormatUtil.formatTime(getActivity(), time) : FormatUtil.formatDateTime(getActivity(), time));

            // Update the UI with data specific to the type of opportunity
            if(item.getMoonPhaseInfo() != null) {
                // The phase info's altitude field is read as the illuminated fraction and its
                // angle as the position angle.
                double illuminatedFraction = item.getMoonPhaseInfo().altitude;
                double positionAngle = item.getMoonPhaseInfo().angle;
                // Rotation is reset because a reused row may still carry a Milky Way icon's
                // rotation.
                itemImage.setRotation(0);

                // A fraction of 0.5 draws a custom phase image; 0.98 is above 0.97 and uses the
                // plain full Moon image.
                if(illuminatedFraction <= 0.97) {
                    itemImage.setImageDrawable(MoonPhaseView.createMoonDrawable(
                            getContext(),
                            (float) illuminatedFraction,
                            (float) positionAngle,
                            item.getMoonPhaseInfo().flagged,
                            false,
                            R.drawable.moon_full_256));
                } else {
                    // Use a full Moon drawable in cases where the illuminated fraction is within a small
                    // threshold
                    itemImage.setImageResource(R.drawable.moon_full_256);
                }

            } else {
                // Without phase info, the Milky Way icon is rotated to the band's angle and the
                // night sky icon is set upright.
                if(item.getOpportunityType() == PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY) {
                    itemImage.setImageResource(R.drawable.milky_way_icon);
                    itemImage.setRotation((float)item.getMilkyWayBandRotation());
                } else if(item.getOpportunityType() == PhotoOpportunity.OpportunityType.TOTAL_DARKNESS) {
                    itemImage.setImageResource(R.drawable.night_sky_icon);
                    itemImage.setRotation(0);
                }
            }

            // Set the descriptive text and time range
            textViewSubtitle.setText(shortDescriptionText);
            timeTextView.setText(subtitle);
            // Colour is reset on every bind, since rows are reused.
            timeTextView.setTextColor(ContextCompat.getColor(getActivity(),
                    R.color.theme_text_tertiary));

            return view;
        }
    }
}
