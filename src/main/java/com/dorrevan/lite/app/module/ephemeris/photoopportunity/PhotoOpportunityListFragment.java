/*
 * Shows a list of photo opportunities computed for the observer's location and time, and lets the
 * user filter, configure and pick them. When the astronomy engine reports a change, the ephemeris
 * listener sends a calculation request to the shared PhotoOpportunityCalculator, passing the
 * current filter set and config map. The calculator calls back through onLoadingStarted and
 * onListUpdated. Results are copied into a static list, and refreshList rebuilds the adapter,
 * selects the first opportunity after today's local midnight and updates the counted title.
 * Preference changes rerun the calculation. All listeners are attached in onResume and detached in
 * onPause.
 */
package com.dorrevan.lite.app.module.ephemeris.photoopportunity;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.Rect;
import android.graphics.Typeface;
import android.graphics.drawable.ColorDrawable;
import android.os.Build;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.util.TypedValue;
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

import com.pririlix.sunsurveyorcore.model.AstronomyEngine;
import com.pririlix.sunsurveyorcore.model.RiseSetEvent;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorcore.utility.ViewAnimations;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.lite.app.AnalyticsTracker;
import com.dorrevan.lite.app.dialog.DialogUtil;
import com.dorrevan.lite.app.experience.PreferenceManagerProxy;
import com.dorrevan.lite.app.services.TimeService;
import com.dorrevan.lite.app.util.MoonBitmaps;

import dialog.AlertDialogBuilder;
import logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;

/**
 * Acts as both result and state listener of the calculator. It is registered with a single
 * registerListener call and removed with two separate unregister calls.
 */
public class PhotoOpportunityListFragment extends Fragment implements PhotoOpportunityCalculator.CalculationResultListener, PhotoOpportunityCalculator.CalculationStateListener {

    /**
     * Strips every "!" from the super moon string so it can be used as a prefix in list titles.
     * The same prefix length is later used to colour just that part of the title.
     */
    public static String getSuperMoonName(Context context) {
        String superMoonName = context.getResources().getString(R.string.moon_phase_super_moon);
        return superMoonName.replace("!", "");
    };

    public static PhotoOpportunityListFragment newInstance() {
        PhotoOpportunityListFragment fragment = new PhotoOpportunityListFragment();
        return fragment;
    }

    /**
     * Duration of the title flash that runs when the opportunity count changes.
     */
    private static final int HIGHLIGHT_DURATION_MS = 750; // 3/4 of a second
    /**
     * Static, so every instance of this fragment shares one result list. It is never reassigned;
     * onOpportunitiesLoaded clears and refills this same object, and refreshList hands it to each
     * new adapter.
     */
    private static List<PhotoOpportunity> opportunities = new ArrayList<>();

    public interface OnOpportunitySelectedListener {
        /**
         * Notify the caller that the user clicked on an opportunity in the list.
         */
        public void onOpportunitySelected(PhotoOpportunity opportunity);
    }

    /**
     * Extends ArrayAdapter, which fills text view photo_opportunity_list_text_1 with the item's
     * string. getView then replaces that text with a formatted title and fills the icon, subtitle
     * and time range.
     */
    private class PhotoOpportunityAdapter extends ArrayAdapter<PhotoOpportunity> {
        public PhotoOpportunityAdapter(Context context, int resource, int textViewResourceId, List<PhotoOpportunity> objects) {
            super(context, resource, textViewResourceId, objects);
        }

        @Override
        public View getView(int position, View convertView, ViewGroup parent) {
            View view = super.getView(position, convertView, parent);
            ImageView imageView = (ImageView) view.findViewById(R.id.photo_opportunity_list_item_img);
            ImageView infoImg = (ImageView) view.findViewById(R.id.photo_opportunity_list_info_img);
            TextView title = (TextView) view.findViewById(R.id.photo_opportunity_list_text_1);
            TextView subtitle = (TextView) view.findViewById(R.id.photo_opportunity_list_text_2);
            TextView timeRange = (TextView) view.findViewById(R.id.photo_opportunity_list_text_3);

            // Start and end of the time range are converted to epoch millis once here; both are
            // reused below for the date and time text.
            final PhotoOpportunity item = getItem(position);
            long startTime = AstronomyUtil.julianDayToMillis(item.getTimeRange().getStart());
            long endTime = AstronomyUtil.julianDayToMillis(item.getTimeRange().getEnd());

            String itemName = describeOpportunity(getContext(), item);

            String itemDescription;
            String itemShortDescription;
            boolean highlightTitle = false;

            // Picks the long text for the info dialog and the short subtitle by type. Types
            // without their own case, such as the crescent-moon ones, fall back to the
            // moon-at-sunrise/sunset texts.
            switch (item.getOpportunityType()) {
                case FULL_MOON_AT_SUNRISE:
                case FULL_MOON_AT_SUNSET:
                    itemDescription = getString(R.string.description_moon_sunrise_sunset);
                    itemShortDescription = getString(R.string.short_description_moon_sunrise_sunset);
                    // This uses the same distance threshold as describeOpportunity. So exactly
                    // when the title was built with the super moon prefix, that prefix gets
                    // coloured below.
                    if (MoonUtil.getMoonDistance(item.getTimeRange().getStart()) <= 360000) {
                        highlightTitle = true;
                    }
                    break;
                case MILKY_WAY_CENTER_VISIBILITY:
                    itemDescription = getString(R.string.description_mwc_visibility);
                    itemShortDescription = getString(R.string.short_description_mwc_visibility);
                    break;
                case TOTAL_DARKNESS:
                    itemDescription = getString(R.string.description_total_darkness);
                    itemShortDescription = getString(R.string.short_description_total_darkness);
                    break;
                default:
                    itemDescription = getString(R.string.description_moon_sunrise_sunset);
                    itemShortDescription = getString(R.string.short_description_moon_sunrise_sunset);
            }

            final String finalItemName = itemName;
            final String finalItemDescription = itemDescription;

            // A new click listener is set on each bind, so a recycled row always opens the dialog
            // for its current item rather than for an earlier one.
            infoImg.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    Logger.log("PhotoOpportunityListFragment.imageView.onClick()");
                    DialogUtil.showDescription(getActivity(), finalItemName, finalItemDescription);

                }
            });

            // The accent span covers characters 0 to the label's length. With a label of 10
            // characters, only the first 10 characters of the title take the accent colour and the
            // " - " suffix stays plain.
            if (highlightTitle) {
                String superMoonLabel = getSuperMoonName(getContext());
                SpannableString spannable = new SpannableString(itemName);
                spannable.setSpan(
                        new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.accent)),
                        0, superMoonLabel.length(),
                        Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);

                title.setText(spannable);
            } else {
                title.setText(itemName);
            }

            // time is a field shared with refreshList and the ephemeris callback, which switch its
            // time zone to the engine's. Dates shown here therefore follow the engine's zone, not
            // the device's.
            time.set(startTime);
            String fromDateTime = FormatUtil.formatDate(getActivity(), time) + " " + FormatUtil.formatTime(getActivity(), time);
            time.set(endTime);

            String toDateTime;
            // For a range shorter than one day, only the end clock time is shown, giving for
            // example "date 21:10 - 23:40". Longer ranges use formatDuration on the end time
            // instead.
            if (item.getTimeRange().getDurationDays() < 1) {
                toDateTime = FormatUtil.formatTime(getActivity(), time);
            } else {
                toDateTime = FormatUtil.formatDateTime(getActivity(), time);
            }
            String details = fromDateTime + " - " + toDateTime;

            // Draw the icons.
            if (item.getMoonPhaseInfo() != null) {
                // For moon items, a sprite region is chosen from illumination and waxing state,
                // then a 100x100 crop starting at that region's top-left corner is taken from the
                // shared moon bitmap.
                Bitmap bitmap = MoonBitmaps.getMoonBitmap(getActivity());
                Rect moonRect = new Rect();
                double illumination = item.getMoonPhaseInfo().illumination;
                double rotation = item.getMoonPhaseInfo().rotation;

                MoonUtil.WaxWaneState waxWaneState = item.getMoonPhaseInfo().waxing ? MoonUtil.WaxWaneState.Waxing : MoonUtil.WaxWaneState.Waning;

                RiseSetEvent.fillMoonRect(illumination, waxWaneState, moonRect);
                Bitmap result = Bitmap.createBitmap(bitmap, moonRect.left, moonRect.top, 100, 100, null, true);
                imageView.setImageBitmap(result);
                // Rotation is applied only from API 11 and only when illumination is at most 0.94.
                // For example, 0.5 is rotated by the phase angle and 0.97 is not.
                if (Build.VERSION.SDK_INT >= 11 && illumination <= 0.94) {
                    imageView.setRotation((float)rotation);
                } else if (Build.VERSION.SDK_INT >= 11) {
                    imageView.setRotation(0);
                }
            } else if (item.getOpportunityType() == PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY) {
                imageView.setImageResource(R.drawable.milky_way_icon);
                double rotation = item.getMilkyWayBandRotation();
                imageView.setRotation((float)rotation);
            } else if (item.getOpportunityType() == PhotoOpportunity.OpportunityType.TOTAL_DARKNESS) {
                imageView.setImageResource(R.drawable.night_sky_icon);
                imageView.setRotation(0);
            }


            subtitle.setText(itemShortDescription);
            timeRange.setText(details);
            timeRange.setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_text_tertiary));

            return view;
        }

    }

    /**
     * Set only when the host activity implements the interface. When it is null, item clicks move
     * the app time through TimeService instead.
     */
    private OnOpportunitySelectedListener listener;
    /**
     * Reused by refreshList to find local midnight of the engine's current day.
     */
    private Calendar calendar = Calendar.getInstance();
    private Time time = new Time();
    private ListView listView;
    private ImageButton filterButton;
    private TextView titleView;
    private ProgressBar progressBar;
    /**
     * Index of the opportunity that contains or follows the engine's day. It is -1 when nothing is
     * selected and is reset to -1 on every refresh.
     */
    private int selectedPosition = -1;
    private Set<PhotoOpportunity.OpportunityType> enabledTypes;
    private Map<PhotoOpportunity.OpportunityType, PhotoOpportunityConfig> configMap;
    private ImageButton configureButton;
    private AstronomyEngine.EphemerisListener ephemerisListener;
    /**
     * Last engine time handed to the calculator. It stays -1 until the first ephemeris callback.
     */
    long ephemerisTimeMillis = -1;
    private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
    /**
     * Count shown the last time the title was set. Starting at -1 guarantees that the first
     * updateTitle call always flashes.
     */
    private int lastCount = -1;

    /**
     * Builds a title such as "12  OPPORTUNITIES (FILTERED)", with the filtered suffix only when
     * the filter reports filtering. The text is upper-cased in the default locale.
     */
    public void updateTitle(int count) {
        boolean isFiltered = PhotoOpportunityFilter.getInstance().isFiltered();

        String countStr = String.valueOf(count);
        String title = countStr + "  " + getString(R.string.opportunities)
                + (isFiltered ? (" (" + getString(R.string.filtered)) + ")" : "");

        titleView.setTextColor(ContextCompat.getColor(getActivity(), R.color.theme_text_secondary));
        // Upper-casing leaves digits unchanged, so the spans below that run from 0 to
        // countStr.length() still cover exactly the number, for example 2 characters for "12".
        SpannableString spannable = new SpannableString(title.toUpperCase(Locale.getDefault()));

        // Highlight the number.
        spannable.setSpan(
                new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.theme_text_primary)),
                0, countStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Embolden it.
        spannable.setSpan(new StyleSpan(Typeface.BOLD), 0, countStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
        // Make it a little bigger
        spannable.setSpan(new RelativeSizeSpan(1.1f), 0, countStr.length(),
                Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);


        titleView.setText(spannable, TextView.BufferType.SPANNABLE);

        // Only highlight the title if the number changed.
        if (count != lastCount) {
            // The highlight fades from theme_highlight back to theme_text_secondary, the colour
            // set above, so the title settles on its normal colour.
            ViewAnimations.animateTextColor(titleView, HIGHLIGHT_DURATION_MS, ContextCompat.getColor(getActivity(), R.color.theme_highlight), ContextCompat.getColor(getActivity(), R.color.theme_text_secondary));
        }
        lastCount = count;
    }

    /**
     * Maps types to labels by ordinal: 0 and 1 are full moon at sunrise and sunset, 2 and 3 are
     * crescent moon, 4 is the Milky Way center, and every ordinal from 5 up is total darkness.
     */
    public static String getOpportunityTypeName(Context context, PhotoOpportunity.OpportunityType resultType) {
        // Cases follow the declaration order of OpportunityType.
        switch (resultType.ordinal()) {
            case 0:
                return context.getResources().getString(R.string.moon_phase_full_moon) + " - " + context.getResources().getString(R.string.act_details_sun_rise);
            case 1:
                return context.getResources().getString(R.string.moon_phase_full_moon) + " - " + context.getResources().getString(R.string.act_details_sun_set);
            case 2:
                return context.getResources().getString(R.string.crescent_moon) + " - " + context.getResources().getString(R.string.act_details_sun_rise);
            case 3:
                return context.getResources().getString(R.string.crescent_moon) + " - " + context.getResources().getString(R.string.act_details_sun_set);
            case 4:
                return context.getResources().getString(R.string.milky_way_center_visibility_long);
            default:
                return context.getResources().getString(R.string.total_darkness);
        }
    }

    /**
     * If the opportunity is a full moon at sunrise or sunset, then calculate if it is a super moon, and return a label.
     * Otherwise, return the opportunity type.
     */
    public static String describeOpportunity(Context context, PhotoOpportunity opportunity) {
        // Only full-moon types are checked for super moon status, using the distance at the start
        // of the range. Every other type goes straight to the plain type name.
        if (opportunity.getOpportunityType() == PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE ||
            opportunity.getOpportunityType() == PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET) {
            double fullMoonJDE = opportunity.getTimeRange().getStart();
            double moonDistance = MoonUtil.getMoonDistance(fullMoonJDE);
            boolean isSupermoon = (moonDistance <= 360000);
            if (isSupermoon) {
                // Produces "<super moon label> - <sunset or sunrise>". Any full-moon type other
                // than FULL_MOON_AT_SUNSET gets the sunrise label.
                return getSuperMoonName(context)
                        + " - " + (opportunity.getOpportunityType() == PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET ? context.getResources().getString(R.string.act_details_sun_set) : context.getResources().getString(R.string.act_details_sun_rise));
            } else {
                return getOpportunityTypeName(context, opportunity.getOpportunityType());
            }
        } else {
            return getOpportunityTypeName(context, opportunity.getOpportunityType());
        }
    }

    public PhotoOpportunityListFragment() {
    }

    /**
     * Finds the opportunity at the specified time and selects it.
     */
    private void selectOpportunityAt(long timeMillis) {
        // The adapter must already be set; refreshList does this just before calling in.
        int itemCount = listView.getAdapter().getCount();
        long previousItemTime = -1;
        boolean selectionChanged = false;

        // Find the item that is currently selected.
        for (int i = 0; i < itemCount; i++) {
            PhotoOpportunity element = ((PhotoOpportunityAdapter) listView.getAdapter()).getItem(i);
            // Each item is compared by its start time in millis. The between-test below only forms
            // a sequence when the list is ordered by start.
            long itemTime = AstronomyUtil.julianDayToMillis(element.getTimeRange().getStart());

            // If our time lies between the previous item time (or the start) and the current item time, then it is selected.
            if (timeMillis > previousItemTime && timeMillis < itemTime) {
                if (i != selectedPosition) {
                    selectionChanged = true;
                }
                selectedPosition = i;
                break;
            }
            previousItemTime = itemTime;
        }

        // The list is only scrolled when the found index differs from the previous one. Because
        // refreshList resets the index to -1, any match counts as a change there.
        if (selectionChanged) {
            ((PhotoOpportunityAdapter) listView.getAdapter()).notifyDataSetChanged();
            // Scroll the selection into view.
            int firstVisiblePosition = listView.getFirstVisiblePosition();
            int lastVisiblePosition = listView.getLastVisiblePosition();
            int selectedPosition = this.selectedPosition;
            // Jumps only when the selected row is off screen, so a visible selection does not move
            // the list.
            if (selectedPosition < firstVisiblePosition || selectedPosition > lastVisiblePosition) {
                listView.setSelection(selectedPosition);
            }
        }
    }

    public void showFilterDialog(Activity context) {
        // A separate copy of the enabled states, collected through the multi-choice callback. Only
        // the positive button saves it; cancel discards it.
        final boolean[] checkedItems = PhotoOpportunityFilter.getInstance().getEnabledStates(getContext());

        Dialog dialog = new AlertDialogBuilder(context)
                .setTitle(R.string.dialog_title_show_items)
                .setMultiChoiceItems(PhotoOpportunityFilter.getInstance().getItemLabels(context), PhotoOpportunityFilter.getInstance().getEnabledStates(getContext()), new DialogInterface.OnMultiChoiceClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which,
                                        boolean isChecked) {
                        // Set the toggle value in the filter array.
                        checkedItems[which] = isChecked;
                    }
                })
                .setPositiveButton(R.string.filter, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // The calculator's last-update time is stamped before the new filter is
                        // saved and the list is refreshed.
                        PhotoOpportunityCalculator.getInstance().setLastUpdateMillis(System.currentTimeMillis());
                        PhotoOpportunityFilter.getInstance().saveFilter(checkedItems, getContext());
                        refreshList();
                    }
                })
                .setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        dialog.dismiss();
                    }
                })
                .setCancelable(false)
                .create();

        // Together with setCancelable(false), this means the dialog closes only through its Filter
        // or Cancel buttons.
        dialog.setCanceledOnTouchOutside(false);
        DialogUtil.showDialog(context, dialog);
    }


    public void refreshList() {
        // Returns before the view exists, since listView and titleView are created in
        // onCreateView.
        if (getView() == null) return;
        if (PhotoOpportunityListFragment.opportunities == null) return;
        // When the list is empty, the midnight selection pass below is skipped and only the title
        // is updated, to 0.
        boolean firstUpdate = PhotoOpportunityListFragment.opportunities.isEmpty();

        // A fresh adapter wraps the shared static list, so rows always reflect its current
        // contents.
        listView.setAdapter(new PhotoOpportunityAdapter(getActivity(), R.layout.list_item_photo_opportunity,
                R.id.photo_opportunity_list_text_1, PhotoOpportunityListFragment.opportunities));
        ((PhotoOpportunityAdapter) listView.getAdapter()).notifyDataSetChanged();

        if (!firstUpdate) {
            TimeZone timeZone = AstronomyEngine.getInstance().getTimeZone();

            // Moves the shared formatter and calendar to the engine's time zone, so row dates and
            // the midnight search use the same zone.
            time.switchTimezone(timeZone.getID());
            calendar.setTimeZone(timeZone);
            calendar.setTimeInMillis(AstronomyEngine.getInstance().getTimeMillis());
            // Sets hour, minute and second to zero for the engine's date. An engine time of 14:30
            // on a given day becomes that day's 00:00, so selection targets the first opportunity
            // starting after local midnight.
            calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
            long currentTimeMillis = calendar.getTimeInMillis();

            selectedPosition = -1;
            selectOpportunityAt(currentTimeMillis);
        }

        // The count comes from the adapter, meaning the number of items in the shared list.
        updateTitle(listView.getAdapter().getCount());
    }

    @Override
    public void onOpportunitiesLoaded(List<PhotoOpportunity> opportunities, boolean cancelled) {
        // The incoming list is copied into the shared static list rather than stored, and the
        // cancelled flag is not consulted here.
        PhotoOpportunityListFragment.opportunities.clear();
        PhotoOpportunityListFragment.opportunities.addAll(opportunities);
        refreshList();

        // The list is shown again and the progress bar hidden, reversing onLoadingStarted.
        listView.setVisibility(View.VISIBLE);
        progressBar.setVisibility(View.GONE);
    }

    @Override
    public void onLoadingStarted() {
        // INVISIBLE rather than GONE keeps the list's layout space while the progress bar shows.
        listView.setVisibility(View.INVISIBLE);
        progressBar.setVisibility(View.VISIBLE);
    }

    @Override
    public void onListUpdated(final List<PhotoOpportunity> opportunities) {
        // Update our title, list and hide the progress bar.
        Logger.log("PhotoOpportunityListFragment.onListUpdate()");
        // Updates run the same path as a load: copy, refresh, then show the list.
        onOpportunitiesLoaded(opportunities, false);
    }

    @Override
    public void onAttach(Context context) {
        super.onAttach(context);

        // Hosts that do not implement the interface leave listener null, which falls back to
        // TimeService on clicks.
        if (context instanceof OnOpportunitySelectedListener) {
            listener = (OnOpportunitySelectedListener) context;
        }
    }

    @Override
    public View onCreateView(final LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

        View v = inflater.inflate(R.layout.fragment_photo_opportunity_list, container, false);
        listView = (ListView) v.findViewById(R.id.photo_opportunity_list);
        titleView = (TextView) v.findViewById(R.id.photo_opportunity_list_title);
        progressBar = (ProgressBar) v.findViewById(R.id.ephemeris_progress_bar);

        // Below API 21, the list background, the divider colour and a 1dp divider height are set
        // in code.
        if (Build.VERSION.SDK_INT < 21) {
            listView.setBackgroundColor(ContextCompat.getColor(getContext(), R.color.theme_list_background));
            listView.setDivider(new ColorDrawable(ContextCompat.getColor(getContext(), R.color.theme_list_divider_color)));
            listView.setDividerHeight((int) TypedValue.applyDimension(TypedValue.COMPLEX_UNIT_DIP, 1, getResources().getDisplayMetrics()));
        }

        // Recalculates on every engine change from the engine's time zone, time and location, with
        // the enabledTypes and configMap last loaded in onResume or by the preference listener.
        ephemerisListener =  new AstronomyEngine.EphemerisListener() {
            @Override
            public void onEphemerisChanged(AstronomyEngine engine) {
                TimeZone timeZone = engine.getTimeZone();
                ephemerisTimeMillis = engine.getTimeMillis();
                double observerLatitude = engine.getLocation().getLatitude();
                double observerLongitude = engine.getLocation().getLongitude();
                time.switchTimezone(timeZone.getID());

                PhotoOpportunityCalculator photoOpportunityCalculator = PhotoOpportunityCalculator.getInstance();
                PhotoOpportunityCalculator.CalculationRequest calculationRequest =
                        new PhotoOpportunityCalculator.CalculationRequest(observerLatitude, observerLongitude, ephemerisTimeMillis, timeZone);
                // This fragment is passed as the result target; results come back through
                // onListUpdated or onOpportunitiesLoaded.
                photoOpportunityCalculator.calculate(calculationRequest, PhotoOpportunityListFragment.this, enabledTypes, configMap);
            }
        };

        configureButton = (ImageButton) v.findViewById(R.id.ephemeris_photo_times_configure_button);
        configureButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Intent intent = new Intent(getActivity(), PhotoOpportunityConfigList.class);
                startActivity(intent);
                AnalyticsTracker.track("Action_PhotoOpportunity_Interaction");
            }
        });

        filterButton = (ImageButton) v.findViewById(R.id.photo_opportunity_list_filter_button);
        filterButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                showFilterDialog(getActivity());
                AnalyticsTracker.track("Action_PhotoOpportunity_Interaction");
            }
        });

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                PhotoOpportunity item = (PhotoOpportunity) parent.getItemAtPosition(position);

                // With no host listener, selecting an item jumps the app time to the opportunity's
                // start.
                if (listener == null) {
                    // No opportunity selected listener? Then default to setting the time to the opportunity's start.
                    TimeService.getInstance().setTime(AstronomyUtil.julianDayToMillis(item.getTimeRange().getStart()));
                } else {
                    listener.onOpportunitySelected(item);
                }
                AnalyticsTracker.track("Action_PhotoOpportunity_Interaction");
            }
        });


        preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
            @Override
            public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
                // Any preference change reloads the filter and config, then reruns the ephemeris
                // callback against the engine singleton to start a fresh calculation.
                enabledTypes = PhotoOpportunityFilter.getInstance().getEnabledTypes(getContext());
                configMap = PhotoOpportunityConfig.getConfigMap(getContext());

                ephemerisListener.onEphemerisChanged(AstronomyEngine.getInstance());
            }
        };

        return v;
    }

    @Override
    public void onPause() {
        // Detaches everything onResume attached, so a paused fragment receives no recalculations
        // or results.
        AstronomyEngine.getInstance().removeListener(ephemerisListener);
        PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
        PhotoOpportunityCalculator.getInstance().unregisterResultListener(this);
        PhotoOpportunityCalculator.getInstance().unregisterStateListener(this);
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        PreferenceManagerProxy.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
        // The filter and config are loaded before the ephemeris listener is added, since its
        // callback passes them to the calculator.
        enabledTypes = PhotoOpportunityFilter.getInstance().getEnabledTypes(getActivity());
        configMap = PhotoOpportunityConfig.getConfigMap(getActivity());
        AstronomyEngine.getInstance().addListener(ephemerisListener);
        // Registration comes last, after the ephemeris listener and the calculator request path
        // are in place.
        PhotoOpportunityCalculator.getInstance().registerListener(this);
    }
}
