/*
 * Lets the user set up a position search for the sun, the moon or the Milky Way center, and hands
 * the finished settings to the host activity. When the view is built, it loads the last stored
 * PositionSearchConfig for the chosen type as JSON, or the type's default JSON, and fills the form
 * from it. The date comes from either the stored config or the shared SunMoonDataModel, and the
 * azimuth range may come from a locked map bearing instead. Pressing search reads the form back
 * into a new config, validates it, saves it and calls OnSearchDelegate.onSearchConfigured; if
 * validation fails, an error dialog is shown instead.
 */
package com.dorrevan.lite.app.pane.positionsearch;

import android.content.Context;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.TextWatcher;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.DatePicker;
import android.widget.EditText;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.AppCompatSpinner;
import androidx.appcompat.widget.SwitchCompat;
import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityConfigActivity;
import com.dorrevan.app.pane.positionsearch.PositionSearchConfig;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.experience.PreferenceManagerProxy;
import com.dorrevan.lite.app.module.mapv2.BearingCalculator;
import com.dorrevan.lite.app.module.mapv2.MapViewFragment;

import app.prefs.SettingsManager;

import java.util.Calendar;

import logging.Logger;

public class PositionSearchConfigFragment extends Fragment {

    /**
     * Argument bundle keys written by createWithArguments and read back in onCreate; the two sides
     * must use the same strings.
     */
    private static final String SEARCH_TYPE_KEY = "searchType";
    private static final String DISPLAY_LAST_CONFIG_KEY = "displayLastConfig";

    /**
     * Host activity that receives the finished config, set in onAttach and called only from the
     * search button handler.
     */
    private OnSearchDelegate delegate;

    /**
     * Search type that should be configured by this fragment.
     */
    private PositionSearchConfig.SearchType searchType;
    /**
     * Used when the fragment has no arguments. onCreate also overwrites this static with every
     * argument-supplied type, so a later argument-less instance in the same process starts with
     * the type most recently passed in, not necessarily SUN.
     */
    private static PositionSearchConfig.SearchType DEFAULT_SEARCH_TYPE = PositionSearchConfig.SearchType.SUN;

    /**
     * If the flag is set to true, the date and azimuth are taken from the last stored
     * configuration. Otherwise the date comes from the model and the azimuth may come
     * from a locked map bearing.
     */
    private boolean displayLastConfig = false;

    /**
     * Creates the fragment without arguments, so onCreate falls back to DEFAULT_SEARCH_TYPE and
     * displayLastConfig stays false.
     */
    public static Fragment newInstance() {
        PositionSearchConfigFragment fragment = new PositionSearchConfigFragment();
        return fragment;
    }

    /**
     * Stores the enum by its name() so onCreate can restore it with valueOf; the type passed in
     * must not be null, since name() is called on it.
     */
    public static PositionSearchConfigFragment createWithArguments(PositionSearchConfig.SearchType searchType, boolean displayLastConfig) {
        PositionSearchConfigFragment result = new PositionSearchConfigFragment();

        Bundle args = new Bundle();
        args.putString(SEARCH_TYPE_KEY, searchType.name());
        args.putBoolean(DISPLAY_LAST_CONFIG_KEY, displayLastConfig);

        result.setArguments(args);
        return result;
    }

    /**
     * Fails fast with a RuntimeException when the host context does not implement
     * OnSearchDelegate, so the search handler can call delegate without a null check.
     */
    @Override
    public void onAttach(Context context) {
        super.onAttach(context);
        if (context instanceof OnSearchDelegate) {
            delegate = (OnSearchDelegate)context;
            Logger.log("PositionSearchConfigFragment.onAttach(): OnSearchDelegate attached...");
        }
        else {
            throw new RuntimeException(context.toString()
                    + " must implement OnSearchDelegate");
        }
    }

    /**
     * Resolves searchType before onCreateView runs, because the view setup switches on it and
     * builds the preference key from it.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        if (getArguments() != null) {
            // valueOf throws IllegalArgumentException if the stored name matches no SearchType
            // constant, and the chained assignment also updates the static default.
            searchType = DEFAULT_SEARCH_TYPE = PositionSearchConfig.SearchType.valueOf(getArguments().getString(SEARCH_TYPE_KEY));
            displayLastConfig = getArguments().getBoolean(DISPLAY_LAST_CONFIG_KEY, false);
        } else {
            searchType = DEFAULT_SEARCH_TYPE;
        }
    }

    /**
     * Wires every form control, restores the saved values, and installs the search handler; all
     * listeners capture the local view references declared here.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        // Inflate the layout for this fragment
        final View view = inflater.inflate(R.layout.fragment_position_search_config, container, false);

        Logger.log("PositionSearchTypeFragment.onCreateView(): searchType: " + searchType);

        View illuminationGroup = view.findViewById(R.id.configure_search_illumination_group);
        View sunriseGroup = view.findViewById(R.id.configure_search_sunrise_group);
        View sunsetGroup = view.findViewById(R.id.configure_search_sunset_group);
        View twilightGroup = view.findViewById(R.id.configure_search_twilight_group);
        View moonVisibilityGroup = view.findViewById(R.id.configure_search_moon_visibility_group);

        TextView azimuthNorthText = view.findViewById(R.id.configure_search_azimuth_north_text);

        final SwitchCompat azimuthCheckBoxView = view.findViewById(R.id.configure_search_azimuth_check_box);
        final SwitchCompat illuminationCheckBoxView = view.findViewById(R.id.configure_search_illumination_check_box);
        final SwitchCompat sunriseCheckBoxView = view.findViewById(R.id.configure_search_sunrise_check_box);
        final SwitchCompat sunsetCheckBoxView = view.findViewById(R.id.configure_search_sunset_check_box);
        final SwitchCompat moonVisibilityCheckBoxView = view.findViewById(R.id.configure_search_moon_visibility_check_box);
        final SwitchCompat twilightCheckBoxView = view.findViewById(R.id.configure_search_twilight_check_box);

        final EditText illuminationMinView = view.findViewById(R.id.configure_search_illumination_value_1);
        final EditText illuminationMaxView = view.findViewById(R.id.configure_search_illumination_value_2);
        // These extra finals only alias the switches found above; both names point to the same
        // view objects.
        final SwitchCompat sunsetCheckBox = sunsetCheckBoxView;

        final EditText altitudeMinView = view.findViewById(R.id.configure_search_altitude_value_1);
        final SwitchCompat sunriseCheckBox = sunriseCheckBoxView;

        final EditText altitudeMaxView = view.findViewById(R.id.configure_search_altitude_value_2);
        final SwitchCompat moonVisibilityCheckBox = moonVisibilityCheckBoxView;

        final EditText azimuthMinView = view.findViewById(R.id.configure_search_azimuth_value_1);
        final SwitchCompat twilightCheckBox = twilightCheckBoxView;

        final EditText azimuthMaxView = view.findViewById(R.id.configure_search_azimuth_value_2);
        final SwitchCompat azimuthCheckBox = azimuthCheckBoxView;

        final DatePicker datePickerView = view.findViewById(R.id.configure_search_date_picker);
        final SwitchCompat illuminationCheckBox = illuminationCheckBoxView;

        final AppCompatSpinner timePeriodSpinner = view.findViewById(R.id.configure_search_time_period);

        final AppCompatSeekBar sunriseBeforeBar = view.findViewById(R.id.configure_search_minutes_before_sunrise_bar);
        final EditText sunriseBeforeInput = view.findViewById(R.id.configure_search_minutes_before_sunrise_value);

        final AppCompatSeekBar sunriseAfterBar = view.findViewById(R.id.configure_search_minutes_after_sunrise_bar);
        final EditText sunriseAfterInput = view.findViewById(R.id.configure_search_minutes_after_sunrise_value);

        final AppCompatSeekBar sunsetBeforeBar = view.findViewById(R.id.configure_search_minutes_before_sunset_bar);
        final EditText sunsetBeforeInput = view.findViewById(R.id.configure_search_minutes_before_sunset_value);

        final AppCompatSeekBar sunsetAfterBar = view.findViewById(R.id.configure_search_minutes_after_sunset_bar);
        final EditText sunsetAfterInput = view.findViewById(R.id.configure_search_minutes_after_sunset_value);

        // Each info icon opens a dialog with a title and explanation string for the matching
        // field.
        View altitudeInfoImg = view.findViewById(R.id.configure_search_altitude_group_info_img);
        altitudeInfoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(getActivity(), getString(R.string.act_details_sun_alt), getString(R.string.description_altitude_object));
            }
        });

        View azimuthInfoImg = view.findViewById(R.id.configure_search_azimuth_group_info_img);
        azimuthInfoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(getActivity(), getString(R.string.act_details_sun_azi), getString(R.string.description_azimuth_object));
            }
        });

        View noMoonVisibleInfoImg = view.findViewById(R.id.configure_search_moon_visibility_info_img);
        noMoonVisibleInfoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(getActivity(), getString(R.string.position_search_no_visible_moon), getString(R.string.description_no_visible_moon));
            }
        });

        View duringDawnDuskInfoImg = view.findViewById(R.id.configure_search_a_dusk_dawn_info_img);
        duringDawnDuskInfoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(getActivity(), getString(R.string.position_search_between_a_dusk_dawn),
                        getString(R.string.description_between_a_dusk_dawn));
            }
        });

        View illuminationInfoImg = view.findViewById(R.id.configure_search_illumination_group_info_img);
        illuminationInfoImg.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(getActivity(), getString(R.string.act_details_moon_illumination), getString(R.string.description_illumination_general));
            }
        });

        // One listener is shared by both the before-sunrise and before-sunset info icons, so both
        // show the same text.
        View.OnClickListener minutesBeforeInfoListener = new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(getActivity(), getString(R.string.title_minutes_sunrise_sunset), getString(R.string.description_minutes_sunrise_sunset));
            }
        };
        View minutesBeforeSunriseInfoImg = view.findViewById(R.id.configure_search_minutes_before_sunrise_group_info_img);
        minutesBeforeSunriseInfoImg.setOnClickListener(minutesBeforeInfoListener);

        View minutesBeforeSunsetInfoImg = view.findViewById(R.id.configure_search_minutes_before_sunset_group_info_img);
        minutesBeforeSunsetInfoImg.setOnClickListener(minutesBeforeInfoListener);



        // Hides the groups that do not apply to the type. MOON keeps illumination, sunrise and
        // sunset visible; any type not listed falls through to default and leaves the layout's own
        // visibility unchanged.
        switch (searchType) {
            case SUN:
                illuminationGroup.setVisibility(View.GONE);
                sunriseGroup.setVisibility(View.GONE);
                sunsetGroup.setVisibility(View.GONE);
                twilightGroup.setVisibility(View.GONE);
                moonVisibilityGroup.setVisibility(View.GONE);
                break;

            case MOON:
                twilightGroup.setVisibility(View.GONE);
                moonVisibilityGroup.setVisibility(View.GONE);
                break;

            case MILKY_WAY_CENTER:
                illuminationGroup.setVisibility(View.GONE);
                sunriseGroup.setVisibility(View.GONE);
                sunsetGroup.setVisibility(View.GONE);
                twilightGroup.setVisibility(View.VISIBLE);
                moonVisibilityGroup.setVisibility(View.VISIBLE);
                break;

            default:
                break;
        }

        // Filters are built with bounds 0–100 for illumination percent, 0–90 for altitude and
        // minute offsets, and 0–360 for azimuth; each filter object is shared by the fields with
        // the same range.
        PhotoOpportunityConfigActivity.RangeInputFilter range100Filter = new PhotoOpportunityConfigActivity.RangeInputFilter(0, 100);
        PhotoOpportunityConfigActivity.RangeInputFilter range90Filter = new PhotoOpportunityConfigActivity.RangeInputFilter(0, 90);
        PhotoOpportunityConfigActivity.RangeInputFilter range360Filter = new PhotoOpportunityConfigActivity.RangeInputFilter(0, 360);

        illuminationMinView.setFilters(new InputFilter[] { range100Filter });
        illuminationMaxView.setFilters(new InputFilter[] { range100Filter });
        altitudeMinView.setFilters(new InputFilter[] { range90Filter });
        altitudeMaxView.setFilters(new InputFilter[] { range90Filter });
        azimuthMinView.setFilters(new InputFilter[] { range360Filter });
        azimuthMaxView.setFilters(new InputFilter[] { range360Filter });
        sunriseBeforeInput.setFilters(new InputFilter[] { range90Filter });
        // Keeps the seek bar in step while the user types: non-empty text is parsed and pushed to
        // the bar, and empty text sets it to 0. For example, typing "45" sets the bar to 45.
        sunriseBeforeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                // Integer.valueOf relies on the filter letting only digit strings through; any
                // non-numeric text would throw here.
                if (s.length() != 0) {
                    sunriseBeforeBar.setProgress(Integer.valueOf(s.toString()));
                } else {
                    sunriseBeforeBar.setProgress(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same text-to-bar sync as above, for minutes after sunrise.
        sunriseAfterInput.setFilters(new InputFilter[] { range90Filter });
        sunriseAfterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    sunriseAfterBar.setProgress(Integer.valueOf(s.toString()));
                } else {
                    sunriseAfterBar.setProgress(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same text-to-bar sync, for minutes before sunset.
        sunsetBeforeInput.setFilters(new InputFilter[] { range90Filter });
        sunsetBeforeInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    sunsetBeforeBar.setProgress(Integer.valueOf(s.toString()));
                } else {
                    sunsetBeforeBar.setProgress(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Same text-to-bar sync, for minutes after sunset.
        sunsetAfterInput.setFilters(new InputFilter[] { range90Filter });
        sunsetAfterInput.addTextChangedListener(new TextWatcher() {
            @Override
            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            @Override
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    sunsetAfterBar.setProgress(Integer.valueOf(s.toString()));
                } else {
                    sunsetAfterBar.setProgress(0);
                }
            }

            @Override
            public void afterTextChanged(Editable s) {

            }
        });

        // Maxima are set before the stored progress is restored below, so restored values are
        // limited to the 0–90 range instead of the seek bar's default maximum.
        sunriseBeforeBar.setMax(90);
        sunriseAfterBar.setMax(90);
        sunsetBeforeBar.setMax(90);
        sunsetAfterBar.setMax(90);

        // Stored configs are keyed per type, e.g. "position_search_config_MOON", so each search
        // type remembers its own settings.
        SharedPreferences preferences = PreferenceManagerProxy.getDefaultSharedPreferences(getActivity());
        String configJson = preferences.getString("position_search_config_" + searchType.name(), PositionSearchConfig.getDefaultConfigJson(searchType));
        // Gson fills a PositionSearchConfig straight from the stored or default JSON; the logged
        // re-serialization shows what the parse kept.
        PositionSearchConfig config = new Gson().fromJson(configJson, PositionSearchConfig.class);

        Logger.log("stored config json: " + configJson + " new json: " + new Gson().toJson(config));

        // Both branches read the calendar in the model's time zone, so the picker shows the same
        // calendar day the model uses. Calendar.MONTH is zero-based, like DatePicker's month
        // argument.
        if (displayLastConfig) {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(SunMoonDataModel.getSharedInstance().getTimeZone());
            calendar.setTimeInMillis(config.getStartDateMillis());

            Logger.log("got date based on last config: " + calendar.getTime() + " year: " + calendar.get(Calendar.YEAR)
                + " month: " + calendar.get(Calendar.MONTH) + " date: " + calendar.get(Calendar.DAY_OF_MONTH));

            // Restores the start date the user last searched from, taken from its stored
            // millisecond timestamp.
            datePickerView.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        } else {
            Calendar calendar = Calendar.getInstance();
            calendar.setTimeZone(SunMoonDataModel.getSharedInstance().getTimeZone());

            // Without the last-config flag, the picker starts on the day of the model's current
            // timestamp.
            calendar.setTimeInMillis(SunMoonDataModel.getSharedInstance().getTimestamp());

            Logger.log("got date based on model: " + calendar.getTime() + " year: " + calendar.get(Calendar.YEAR)
                    + " month: " + calendar.get(Calendar.MONTH) + " date: " + calendar.get(Calendar.DAY_OF_MONTH));

            datePickerView.updateDate(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH));
        }

        // The label shows whether azimuth values are read against true or magnetic north; the same
        // setting decides the declination offset below.
        azimuthNorthText.setText("(" + (SettingsManager.getInstance().isUseTrueNorth()? getString(R.string.position_search_north_true_north) : getString(R.string.position_search_north_magnetic_north)) + ")");

        // Bars are set first and the texts are then copied from the bars. The text watchers
        // installed above fire again on setText and write the same value back, so bar and text
        // agree.
        sunriseBeforeBar.setProgress(config.getSunriseBeforeMinutes());
        sunriseAfterBar.setProgress(config.getSunriseAfterMinutes());
        sunsetBeforeBar.setProgress(config.getSunsetBeforeMinutes());
        sunsetAfterBar.setProgress(config.getSunsetAfterMinutes());

        sunriseBeforeInput.setText(String.valueOf(sunriseBeforeBar.getProgress()));
        sunriseAfterInput.setText(String.valueOf(sunriseAfterBar.getProgress()));
        sunsetBeforeInput.setText(String.valueOf(sunsetBeforeBar.getProgress()));
        sunsetAfterInput.setText(String.valueOf(sunsetAfterBar.getProgress()));

        // Altitude and illumination are always restored from the config; azimuth may be taken from
        // the map instead.
        altitudeMinView.setText(String.valueOf(config.getAltitudeMin()));
        altitudeMaxView.setText(String.valueOf(config.getAltitudeMax()));

        // If a bearing is locked on the map, the azimuth limits are set around that bearing.
        // Otherwise the values saved in the config object are used.
        BearingCalculator locationState = MapViewFragment.getLocationState();
        // The map bearing is used only when not showing the last config and when the shared map
        // state has both points, a fixed start, a locked bearing and a Dx value; any missing
        // condition falls back to the stored range.
        if (!displayLastConfig && locationState != null && locationState.hasPointA() && locationState.hasPointB() && locationState.isStartFixed() && locationState.isBearingLocked() && locationState.hasDx()) {
            double magneticDeclination;

            // With magnetic north, the model's declination is subtracted from the map bearing;
            // with true north, the bearing is used as-is.
            if (SettingsManager.getInstance().isUseTrueNorth()) {
                magneticDeclination = 0f;
            } else {
                magneticDeclination = SunMoonDataModel.getSharedInstance().getResults().getMagneticDeclination();
            }

            // Builds a 2° window around the rounded bearing, normalized by
            // AstronomyUtil.normalizeDegrees. For example, Dy 120.4 with declination 10 rounds to
            // 110, giving min 109 and max 111.
            int azimuthMin = (int)AstronomyUtil.normalizeDegrees(Math.round(locationState.getDy() - magneticDeclination) - 1);
            int azimuthMax = (int)AstronomyUtil.normalizeDegrees(Math.round(locationState.getDy() - magneticDeclination) + 1);

            azimuthMinView.setText(String.valueOf(azimuthMin));
            azimuthMaxView.setText(String.valueOf(azimuthMax));
        } else {
            azimuthMinView.setText(String.valueOf(config.getAzimuthMin()));
            azimuthMaxView.setText(String.valueOf(config.getAzimuthMax()));
        }

        // SUN and MILKY_WAY_CENTER hide the illumination group, so for non-MOON stored types -1
        // (View.NO_ID) removes the explicit next-focus target after the azimuth maximum.
        if (config.searchType != PositionSearchConfig.SearchType.MOON) {
            azimuthMaxView.setNextFocusDownId(-1);
        }

        illuminationMinView.setText(String.valueOf(config.getIlluminationMin()));
        illuminationMaxView.setText(String.valueOf(config.getIlluminationMax()));

        // Spinner positions match SearchPeriod values; the save path maps the position back with
        // getTypeForValue.
        timePeriodSpinner.setSelection(config.getSearchPeriod().getValue());
        illuminationCheckBox.setChecked(config.isIlluminationSearched());
        azimuthCheckBox.setChecked(config.isAzimuthSearched());
        twilightCheckBox.setChecked(config.isDuringAstronomicalDuskDawn());
        moonVisibilityCheckBox.setChecked(config.isNoMoonVisible());
        sunriseCheckBox.setChecked(config.isSunriseSearched());
        sunsetCheckBox.setChecked(config.isSunsetSearched());

        // Writes the bar value into the text only while the text field is unfocused. This prevents
        // a loop with the text watcher and does not overwrite what the user is typing.
        sunriseBeforeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                // While the user types, the watcher moves the bar, and this check stops the bar's
                // callback from resetting the field's text and cursor.
                if (!sunriseBeforeInput.isFocused()) {
                    sunriseBeforeInput.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Clearing focus when a drag starts lets the drag's progress flow into the text
                // field through the check above.
                sunriseBeforeInput.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Same bar-to-text sync, for minutes after sunrise.
        sunriseAfterBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!sunriseAfterInput.isFocused()) {
                    sunriseAfterInput.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sunriseAfterInput.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Same bar-to-text sync, for minutes before sunset.
        sunsetBeforeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!sunsetBeforeInput.isFocused()) {
                    sunsetBeforeInput.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sunsetBeforeInput.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });

        // Same bar-to-text sync, for minutes after sunset.
        sunsetAfterBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!sunsetAfterInput.isFocused()) {
                    sunsetAfterInput.setText(String.valueOf(progress));
                }
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sunsetAfterInput.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {

            }
        });



        // Reads the whole form into a new config, validates it, then either saves it and notifies
        // the delegate or shows an error dialog.
        Button searchButton = view.findViewById(R.id.configure_search_search_button);
        searchButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

                // Hides the soft keyboard first, so the result screen or error dialog is not
                // covered by it.
                InputMethodManager imm = (InputMethodManager) v.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
                imm.hideSoftInputFromWindow(v.getWindowToken(), 0);

                PositionSearchConfig.SearchPeriod searchPeriod = null;

                // Positions 0–3 map to the four periods; any other position leaves searchPeriod
                // null for the constructor. setSearchPeriod later overwrites it from the same
                // spinner position.
                switch (timePeriodSpinner.getSelectedItemPosition()) {
                    case 0:
                        searchPeriod = PositionSearchConfig.SearchPeriod.NINETY_DAYS; break;
                    case 1:
                        searchPeriod = PositionSearchConfig.SearchPeriod.SIX_MONTHS; break;
                    case 2:
                        searchPeriod = PositionSearchConfig.SearchPeriod.ONE_YEAR; break;
                    case 3:
                        searchPeriod = PositionSearchConfig.SearchPeriod.THREE_YEARS; break;

                }

                final PositionSearchConfig config = new PositionSearchConfig(searchType, searchPeriod);

                boolean valuesValid = true;
                int altitudeMin = 0;
                int altitudeMax = 0;
                int azimuthMin = 0;
                int azimuthMax = 0;
                int illuminationMin = 0;
                int illuminationMax = 0;

                // The six ints are parsed in order, and any exception, such as from an empty
                // field, marks the input invalid. Fields parsed before the failure keep their
                // values; the rest stay 0.
                try {
                    altitudeMin = Integer.parseInt(altitudeMinView.getText().toString());
                    altitudeMax = Integer.parseInt(altitudeMaxView.getText().toString());

                    azimuthMin = Integer.parseInt(azimuthMinView.getText().toString());
                    azimuthMax = Integer.parseInt(azimuthMaxView.getText().toString());

                    illuminationMin = Integer.parseInt(illuminationMinView.getText().toString());
                    illuminationMax = Integer.parseInt(illuminationMaxView.getText().toString());
                }
                catch (Exception e) {
                    valuesValid = false;
                }

                // The config is filled even when parsing failed, but it is saved only if
                // validation passes below.
                config.setSearchType(searchType);
                config.setAltitudeMin(altitudeMin);
                config.setAltitudeMax(altitudeMax);
                config.setAzimuthMin(azimuthMin);
                config.setAzimuthMax(azimuthMax);
                config.setIlluminationMin(illuminationMin);
                config.setIlluminationMax(illuminationMax);
                // Altitude is always part of the search; the other criteria follow their switches.
                config.setAltitudeSearched(true);
                config.setIlluminationSearched(illuminationCheckBox.isChecked());
                config.setAzimuthSearched(azimuthCheckBox.isChecked());
                config.setNoMoonVisible(moonVisibilityCheckBox.isChecked());
                config.setDuringAstronomicalTwilight(twilightCheckBox.isChecked());

                config.setSunriseSearched(sunriseCheckBox.isChecked());
                config.setSunriseBeforeMinutes(sunriseBeforeBar.getProgress());
                config.setSunriseAfterMinutes(sunriseAfterBar.getProgress());

                config.setSunsetSearched(sunsetCheckBox.isChecked());

                config.setSunsetBeforeMinutes(sunsetBeforeBar.getProgress());
                config.setSunsetAfterMinutes(sunsetAfterBar.getProgress());

                config.setSearchPeriod(PositionSearchConfig.SearchPeriod.getTypeForValue(timePeriodSpinner.getSelectedItemPosition()));
                // Observer position, declination and north setting are copied from the model at
                // press time, so the saved config does not depend on later model changes.
                config.setObserverLatitude(SunMoonDataModel.getSharedInstance().getLocation().getLatitude());
                config.setObserverLongitudE(SunMoonDataModel.getSharedInstance().getLocation().getLongitude());
                config.setMagneticDeclination(SunMoonDataModel.getSharedInstance().getResults().getMagneticDeclination());
                config.setUsingTrueNorth(SettingsManager.getInstance().isUseTrueNorth());

                Logger.log("PositionSearchConfigFragment.onClick(): datepicker values: " + datePickerView.getYear() + " " + datePickerView.getMonth() + " day of month: " + datePickerView.getDayOfMonth());

                // The start is midnight of the picked day in the model's time zone, with
                // milliseconds cleared. It is stored both as a Julian day and as millis; the
                // millis are what the last-config branch reads back.
                Calendar calendar = Calendar.getInstance();
                calendar.setTimeZone(SunMoonDataModel.getSharedInstance().getTimeZone());
                calendar.set(datePickerView.getYear(), datePickerView.getMonth(), datePickerView.getDayOfMonth(), 0, 0, 0);
                calendar.set(Calendar.MILLISECOND, 0);
                config.setStartDate(AstronomyUtil.millisToJulianDay(calendar.getTimeInMillis()));
                config.setStartDateMillis(calendar.getTimeInMillis());

                // Finally, we do additional validation of the input values. If they seem wrong,
                // we show a message with explanation and do not save the configuration.

                String invalidInputMessage = getString(R.string.error_invalid_numerical_input);

                // Second-stage checks run only if every field parsed. They re-read the text fields
                // rather than the parsed locals.
                if (valuesValid) {
                    // Check if altitude boundaries make sense.
                    try {
                        // Equal bounds pass; only min > max is rejected, e.g. 30 to 10.
                        if (Integer.parseInt(altitudeMinView.getText().toString()) > Integer.parseInt(altitudeMaxView.getText().toString())) {
                            valuesValid = false;
                            invalidInputMessage = getString(R.string.error_invalid_altitude_input);
                        }

                        // The illumination order is checked only for MOON with illumination
                        // enabled. The valuesValid guard keeps the altitude message if that check
                        // already failed.
                        if (searchType == PositionSearchConfig.SearchType.MOON && config.isIlluminationSearched()) {
                            int minIllumination = Integer.parseInt(illuminationMinView.getText().toString());
                            int maxIllumination = Integer.parseInt(illuminationMaxView.getText().toString());

                            if (valuesValid && minIllumination > maxIllumination) {
                                valuesValid = false;
                                invalidInputMessage = getString(R.string.error_invalid_illumination_input);
                            }
                        }
                    }
                    catch (Exception e) {
                        valuesValid = false;
                    }

                }

                // Only a config that passed every check is saved under its type's key and then
                // handed to the host.
                if (valuesValid) {
                    Logger.log("PositionSearchConfigFragment.onClick(): config:\n\n" + new Gson().toJson(config) + "\n\n");

                    PositionSearchConfig.saveSearchConfig(getActivity(), config);

                    // Finally inform delegate that search was configured
                    delegate.onSearchConfigured(config);
                }
                else {
                    // Shows either the generic numerical-input message or the more specific
                    // altitude or illumination message chosen above.
                    DialogHelper.showMessage(getActivity(), getString(R.string.gen_error), invalidInputMessage);
                }
            }
        });

        return view;
    }

    /**
     * Only calls the superclass; the delegate reference is not cleared here.
     */
    @Override
    public void onDetach() {
        super.onDetach();
    }

    /**
     * Implemented by the host activity, which receives the config that was just validated and
     * saved.
     */
    public interface OnSearchDelegate {
        void onSearchConfigured(PositionSearchConfig config);
    }
}
