/*
 * Lets the user edit the thresholds for one photo-opportunity type: a moon illumination percent
 * range, an altitude range, and minutes before and after sunrise and sunset. onCreate reads the
 * type and title from the intent extras and loads the stored config map. initViews then fills the
 * widgets from that type's config before it attaches any listener, so the starting values do not
 * count as edits. Each minutes label and its seek bar mirror each other, and later edits to the
 * inputs or bars enable the save button. Saving checks that no minimum exceeds its maximum, writes
 * one config per affected type, and closes the screen.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import android.annotation.SuppressLint;
import android.os.Bundle;
import android.text.Editable;
import android.text.InputFilter;
import android.text.Spanned;
import android.text.TextWatcher;
import android.view.MenuItem;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.SeekBar;
import android.widget.TextView;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.AppCompatSeekBar;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;

import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.dialog.DialogHelper;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunity.OpportunityType;
import com.dorrevan.app.util.WindowInsetsHelper;

import java.util.Map;

public class PhotoOpportunityConfigActivity extends AppCompatActivity {
    /**
     * Type being edited, read from the intent in onCreate; it picks which groups are shown, which
     * info text appears and which types are written on save.
     */
    private OpportunityType opportunityType;
    /**
     * Stored configs keyed by type, loaded once in onCreate; only the entry for opportunityType is
     * read, to seed the widgets.
     */
    private Map<OpportunityType, PhotoOpportunityConfig> configMap;
    private EditText illuminationMinInput;
    private EditText illuminationMaxInput;
    private EditText altitudeMinInput;
    private EditText altitudeMaxInput;
    /**
     * Minute labels paired with the bars below; each gets a range filter and a text watcher in
     * initViews and stays in step with its bar in both directions.
     */
    private TextView sunriseBeforeInput;
    private TextView sunriseAfterInput;
    private TextView sunsetBeforeInput;
    private TextView sunsetAfterInput;
    private AppCompatSeekBar sunriseBeforeBar;
    private AppCompatSeekBar sunriseAfterBar;
    private AppCompatSeekBar sunsetBeforeBar;
    private AppCompatSeekBar sunsetAfterBar;
    private Button saveButton;
    /**
     * Shared upper bound for the altitude inputs and for all four minutes bars and labels, so
     * minutes are capped at 90 as well.
     */
    public static final int MAX_ANGLE = 90;
    public static final int DEFAULT_STEP = 1;
    /**
     * Label shown in place of the maximum illumination input for the full-moon types.
     */
    private TextView illumination100Text;

    @SuppressLint("WrongConstant")
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Edge-to-edge is turned on before super.onCreate and the layout, so content draws behind
        // the system bars; the insets listener below then pads the toolbar and the save area.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_photo_opportunity_config);

        Toolbar toolbar = findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        // The title and type come from the launching intent's extras, so the caller must supply
        // both keys; getExtras() returns null when the intent carries no extras.
        setTitle((String) getIntent().getExtras().get("title"));
        opportunityType = OpportunityType.getTypeForValue((Integer) getIntent().getExtras().get("opportunityTypeOrdinal"));
        // Must come before initViews, which reads this type's entry from the map.
        configMap = PhotoOpportunityConfig.getConfigMap(this);
        initViews();

        WindowInsetsHelper.applyDefaultBarColors(this);
        View root = findViewById(android.R.id.content);
        // The toolbar takes the top inset and the save button container the bottom one; the insets
        // are returned, not consumed, so other views still receive them.
        ViewCompat.setOnApplyWindowInsetsListener(root, (v, insets) -> {
            WindowInsetsHelper.applyTopInsetToToolbar(toolbar, insets);
            ViewGroup saveButtonContainer = findViewById(R.id.save_button_container);
            WindowInsetsHelper.applyBottomInsetToGroup(saveButtonContainer, insets);
            return insets;
        });
    }

    private void initViews() {
        // The same string is reused as the dialog title for the illumination info icon.
        String illuminationTitle = getString(R.string.act_details_moon_illumination) + " %";
        ((TextView) findViewById(R.id.configure_opportunity_illumination_title)).setText(illuminationTitle);

        illuminationMinInput = findViewById(R.id.configure_opportunity_illumination_value_1);
        illuminationMaxInput = findViewById(R.id.configure_opportunity_illumination_value_2);
        altitudeMinInput = findViewById(R.id.configure_opportunity_altitude_value_1);
        altitudeMaxInput = findViewById(R.id.configure_opportunity_altitude_value_2);
        sunriseBeforeBar = findViewById(R.id.configure_opportunity_minutes_before_sunrise_bar);
        sunriseBeforeInput = findViewById(R.id.configure_opportunity_minutes_before_sunrise_value);
        sunriseAfterBar = findViewById(R.id.configure_opportunity_minutes_after_sunrise_bar);
        sunriseAfterInput = findViewById(R.id.configure_opportunity_minutes_after_sunrise_value);
        sunsetBeforeBar = findViewById(R.id.configure_opportunity_minutes_before_sunset_bar);
        sunsetBeforeInput = findViewById(R.id.configure_opportunity_minutes_before_sunset_value);
        sunsetAfterBar = findViewById(R.id.configure_opportunity_minutes_after_sunset_bar);
        sunsetAfterInput = findViewById(R.id.configure_opportunity_minutes_after_sunset_value);
        saveButton = findViewById(R.id.configure_opportunity_save_button);
        illumination100Text = findViewById(R.id.configure_opportunity_illumination_100_text);

        ImageView illlumination_info = findViewById(R.id.configure_opportunity_illumination_group_info_img);
        ImageView sunAltitude_info = findViewById(R.id.configure_opportunity_altitude_group_info_img);
        ImageView minutesBeforeSunrise_info = findViewById(R.id.configure_opportunity_minutes_before_sunrise_group_info_img);
        ImageView minutesBeforeSunset_info = findViewById(R.id.configure_opportunity_minutes_before_sunset_group_info_img);
        illlumination_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String description = "";
                // Full-moon types get the full-percent text; every other type gets the crescent
                // text, including the Milky Way type, whose illumination group is hidden.
                if (opportunityType == OpportunityType.FULL_MOON_AT_SUNRISE || opportunityType == OpportunityType.FULL_MOON_AT_SUNSET) {
                    description = getString(R.string.description_illumination_full_percent);
                } else {
                    description = getString(R.string.description_illumination_percent_crescent);
                }

                DialogHelper.showMessage(PhotoOpportunityConfigActivity.this, illuminationTitle, description);
            }
        });

        sunAltitude_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                String description = "";
                // The altitude group keeps one title, but the Milky Way type gets its own
                // explanation and every other type shares the object-altitude one.
                if (opportunityType == OpportunityType.MILKY_WAY_CENTER_VISIBILITY) {
                    description = getString(R.string.description_altitude_mwc);
                } else {
                    description = getString(R.string.description_altitude_object);
                }

                DialogHelper.showMessage(PhotoOpportunityConfigActivity.this, getString(R.string.act_details_sun_alt), description);
            }
        });

        // The before-sunrise and before-sunset icons show the same shared title and text.
        minutesBeforeSunrise_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(PhotoOpportunityConfigActivity.this, getString(R.string.title_minutes_sunrise_sunset),
                                         getString(R.string.description_minutes_sunrise_sunset));
            }
        });
        minutesBeforeSunset_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                DialogHelper.showMessage(PhotoOpportunityConfigActivity.this, getString(R.string.title_minutes_sunrise_sunset),
                                         getString(R.string.description_minutes_sunrise_sunset));
            }
        });

        // Full-moon types fix the maximum illumination by hiding its input and showing a label,
        // and move focus from the minimum straight to altitude. The Milky Way type hides
        // illumination and both before-sun groups. The crescent types match no case and keep every
        // group visible.
        switch (opportunityType) {
            case FULL_MOON_AT_SUNRISE:
            case FULL_MOON_AT_SUNSET:
                illumination100Text.setVisibility(View.VISIBLE);
                illuminationMaxInput.setVisibility(View.GONE);
                illuminationMaxInput.setText("100");
                illuminationMinInput.setNextFocusDownId(R.id.configure_opportunity_altitude_value_1);
                break;
            case MILKY_WAY_CENTER_VISIBILITY:
                findViewById(R.id.configure_opportunity_illumination_group).setVisibility(View.GONE);
                findViewById(R.id.configure_opportunity_minutes_before_sunset_group).setVisibility(View.GONE);
                findViewById(R.id.configure_opportunity_minutes_before_sunrise_group).setVisibility(View.GONE);
                break;
        }

        // The map must hold an entry for this type. Its values replace any text set in the switch
        // above, and they are applied before any listener exists, so seeding does not enable save.
        PhotoOpportunityConfig config = configMap.get(opportunityType);

        illuminationMinInput.setText(String.valueOf(config.getIlluminationMin()));
        illuminationMaxInput.setText(String.valueOf(config.getIlluminationMax()));
        altitudeMinInput.setText(String.valueOf(config.getAltitudeMin()));
        altitudeMaxInput.setText(String.valueOf(config.getAltitudeMax()));
        // Progress is set while the bars still have their default maximum, and the labels are then
        // filled from the bars' progress rather than straight from the config.
        sunriseBeforeBar.setProgress(config.getSunriseBeforeMinutes());
        sunriseAfterBar.setProgress(config.getSunriseAfterMinutes());
        sunsetBeforeBar.setProgress(config.getSunsetBeforeMinutes());
        sunsetAfterBar.setProgress(config.getSunsetAfterMinutes());
        sunriseBeforeInput.setText(String.valueOf(sunriseBeforeBar.getProgress()));
        sunriseAfterInput.setText(String.valueOf(sunriseAfterBar.getProgress()));
        sunsetBeforeInput.setText(String.valueOf(sunsetBeforeBar.getProgress()));
        sunsetAfterInput.setText(String.valueOf(sunsetAfterBar.getProgress()));

        // If a bar already holds progress above 90, lowering its maximum here clamps that progress
        // down to 90.
        sunriseBeforeBar.setMax(MAX_ANGLE);
        sunriseAfterBar.setMax(MAX_ANGLE);
        sunsetBeforeBar.setMax(MAX_ANGLE);
        sunsetAfterBar.setMax(MAX_ANGLE);

        // Filters only check later edits; the text already placed in the fields above is not
        // checked again.
        RangeInputFilter percentFilter = new RangeInputFilter(0, 100);
        RangeInputFilter angleFilter = new RangeInputFilter(0, MAX_ANGLE);

        illuminationMinInput.setFilters(new InputFilter[]{percentFilter});
        illuminationMaxInput.setFilters(new InputFilter[]{percentFilter});
        altitudeMinInput.setFilters(new InputFilter[]{angleFilter});
        altitudeMaxInput.setFilters(new InputFilter[]{angleFilter});
        if (config.opportunityType == OpportunityType.MILKY_WAY_CENTER_VISIBILITY) {
            altitudeMaxInput.setNextFocusDownId(View.NO_ID);
        }

        sunriseBeforeInput.setFilters(new InputFilter[]{angleFilter});
        // Typed minutes drive the bar: each change is parsed into progress, and an emptied field
        // sets 0. The range filter keeps the text an integer from 0 to 90 or empty. Setting
        // progress fires the bar listener, which leaves the label alone while it has focus, so
        // typing is not overwritten mid-edit.
        sunriseBeforeInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    sunriseBeforeBar.setProgress(Integer.valueOf(s.toString()));
                } else {
                    sunriseBeforeBar.setProgress(0);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });
        sunriseAfterInput.setFilters(new InputFilter[]{angleFilter});
        // Same text-to-bar mirroring for minutes after sunrise.
        sunriseAfterInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    sunriseAfterBar.setProgress(Integer.valueOf(s.toString()));
                } else {
                    sunriseAfterBar.setProgress(0);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });
        sunsetBeforeInput.setFilters(new InputFilter[]{angleFilter});
        // Same text-to-bar mirroring for minutes before sunset.
        sunsetBeforeInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    sunsetBeforeBar.setProgress(Integer.valueOf(s.toString()));
                } else {
                    sunsetBeforeBar.setProgress(0);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });
        sunsetAfterInput.setFilters(new InputFilter[]{angleFilter});
        // Same text-to-bar mirroring for minutes after sunset.
        sunsetAfterInput.addTextChangedListener(new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {
                if (s.length() != 0) {
                    sunsetAfterBar.setProgress(Integer.valueOf(s.toString()));
                } else {
                    sunsetAfterBar.setProgress(0);
                }
            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {

            }
        });
        // Shared by the four illumination and altitude fields: any finished edit enables save,
        // even one that restores the original value.
        TextWatcher textWatcher = new TextWatcher() {
            public void onTextChanged(CharSequence s, int start, int before, int count) {

            }

            public void beforeTextChanged(CharSequence s, int start, int count, int after) {

            }

            public void afterTextChanged(Editable s) {
                saveButton.setEnabled(true);
            }
        };
        illuminationMinInput.addTextChangedListener(textWatcher);
        illuminationMaxInput.addTextChangedListener(textWatcher);
        altitudeMinInput.addTextChangedListener(textWatcher);
        altitudeMaxInput.addTextChangedListener(textWatcher);
        // Disabled last, after all seeding, so the screen opens with nothing to save until the
        // user changes something.
        saveButton.setEnabled(false);

        // Bar to label: the label follows the bar unless it has focus, so text being typed is not
        // rewritten. Any progress change, including one caused by typing a new number, enables
        // save.
        sunriseBeforeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!sunriseBeforeInput.isFocused()) {
                    sunriseBeforeInput.setText(String.valueOf(progress));
                }

                saveButton.setEnabled(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                // Dropping the label's focus when a drag starts lets the label follow the drag.
                sunriseBeforeInput.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Same bar-to-label mirroring for minutes after sunrise.
        sunriseAfterBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!sunriseAfterInput.isFocused()) {
                    sunriseAfterInput.setText(String.valueOf(progress));
                }

                saveButton.setEnabled(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sunriseAfterInput.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Same bar-to-label mirroring for minutes before sunset.
        sunsetBeforeBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!sunsetBeforeInput.isFocused()) {
                    sunsetBeforeInput.setText(String.valueOf(progress));
                }

                saveButton.setEnabled(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sunsetBeforeInput.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        // Same bar-to-label mirroring for minutes after sunset.
        sunsetAfterBar.setOnSeekBarChangeListener(new SeekBar.OnSeekBarChangeListener() {
            @Override
            public void onProgressChanged(SeekBar seekBar, int progress, boolean fromUser) {
                if (!sunsetAfterInput.isFocused()) {
                    sunsetAfterInput.setText(String.valueOf(progress));
                }

                saveButton.setEnabled(true);
            }

            @Override
            public void onStartTrackingTouch(SeekBar seekBar) {
                sunsetAfterInput.clearFocus();
            }

            @Override
            public void onStopTrackingTouch(SeekBar seekBar) {
            }
        });
        saveButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View v) {
                boolean validInput = true;
                OpportunityType[] opportunityTypes = null;
                OpportunityType[] opportunityTypesMoonFull = new OpportunityType[] {OpportunityType.FULL_MOON_AT_SUNRISE, OpportunityType.FULL_MOON_AT_SUNSET};
                OpportunityType[] opportunityTypesMoonCrescent = new OpportunityType[] {OpportunityType.CRESCENT_MOON_AT_SUNRISE, OpportunityType.CRESCENT_MOON_AT_SUNSET};
                OpportunityType[] opportunityTypesMoon;
                // Default message. It also covers parse failures, including an unparsable
                // illumination field, because only an illumination minimum above its maximum
                // switches it.
                int errorMessageID = R.string.error_invalid_altitude_input;

                // opportunityTypes collects every type that receives these settings; only the
                // Milky Way and the four moon types have cases.
                switch (opportunityType) {
                    case MILKY_WAY_CENTER_VISIBILITY:
                        opportunityTypes = new OpportunityType[] {OpportunityType.MILKY_WAY_CENTER_VISIBILITY};
                        try {
                            // Empty text makes parseInt throw, which is caught and marks the input
                            // invalid. Example: min 30 with max 10 fails, while 10 with 10 passes,
                            // since equal bounds are allowed.
                            int minValue = Integer.parseInt(altitudeMinInput.getText().toString());
                            int maxValue = Integer.parseInt(altitudeMaxInput.getText().toString());

                            if (minValue > maxValue) {
                                validInput = false;
                            }
                        } catch (Exception e) {
                            validInput = false;
                        }
                        break;
                    case FULL_MOON_AT_SUNRISE:
                    case FULL_MOON_AT_SUNSET:
                    case CRESCENT_MOON_AT_SUNRISE:
                    case CRESCENT_MOON_AT_SUNSET:
                        // Sunrise and sunset variants of a moon phase share one configuration
                        opportunityTypesMoon = opportunityType == OpportunityType.FULL_MOON_AT_SUNRISE ||
                                               opportunityType == OpportunityType.FULL_MOON_AT_SUNSET ?
                                opportunityTypesMoonFull : opportunityTypesMoonCrescent;

                        // Both variants are listed, so one save writes the same settings under the
                        // sunrise and the sunset type.
                        opportunityTypes = opportunityTypesMoon;
                        try {
                            int altMinValue = Integer.parseInt(altitudeMinInput.getText().toString());
                            int altMaxValue = Integer.parseInt(altitudeMaxInput.getText().toString());
                            if (altMinValue > altMaxValue) {
                                validInput = false;
                            }

                            // Illumination is compared only if altitude passed, so the altitude
                            // message wins when both ranges are wrong. For full-moon types the
                            // hidden maximum still holds the value loaded from the config.
                            int illuminationMinValue = Integer.parseInt(illuminationMinInput.getText().toString());
                            int illuminationMaxValue = Integer.parseInt(illuminationMaxInput.getText().toString());
                            if (validInput && illuminationMinValue > illuminationMaxValue) {
                                validInput = false;
                                errorMessageID = R.string.error_invalid_illumination_input;
                            }
                        } catch (Exception e) {
                            validInput = false;
                        }
                        break;
                }

                if (validInput) {
                    // Each listed type gets its own config object filled from the same widgets.
                    // The Milky Way type's hidden illumination fields still hold the values loaded
                    // from its config. Minutes come from bar progress, not the labels, so they
                    // always lie between 0 and 90.
                    for (OpportunityType opportunityTypeToSave : opportunityTypes) {
                        PhotoOpportunityConfig config = new PhotoOpportunityConfig();
                        config.setOpportunityType(opportunityTypeToSave);
                        config.setAltitudeMin(Integer.parseInt(altitudeMinInput.getText().toString()));
                        config.setAltitudeMax(Integer.parseInt(altitudeMaxInput.getText().toString()));
                        config.setIlluminationMin(Integer.parseInt(illuminationMinInput.getText().toString()));
                        config.setIlluminationMax(Integer.parseInt(illuminationMaxInput.getText().toString()));
                        config.setSunriseBeforeMinutes(sunriseBeforeBar.getProgress());
                        config.setSunriseAfterMinutes(sunriseAfterBar.getProgress());
                        config.setSunsetBeforeMinutes(sunsetBeforeBar.getProgress());
                        config.setSunsetAfterMinutes(sunsetAfterBar.getProgress());
                        // The list manager's config version is set to the current time before each
                        // type is saved.
                        PhotoOpportunityListManager.getInstance().setConfigVersion(System.currentTimeMillis());
                        PhotoOpportunityConfig.saveOpportunityConfig(PhotoOpportunityConfigActivity.this, config);
                    }

                    // The screen closes only after every listed type has been written; on failure
                    // it stays open and shows the chosen message.
                    finish();
                } else {
                    DialogHelper.showMessage(PhotoOpportunityConfigActivity.this, getString(R.string.gen_error),
                                             getString(errorMessageID));
                }
            }
        });

    }

    /**
     * The up button closes the screen with RESULT_CANCELED and saves nothing; the method returns
     * true for every item.
     */
    @SuppressLint("WrongConstant")
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                setResult(RESULT_CANCELED, null);
                finish();
                break;
        }

        return true;
    }

    /**
     * Input filter that accepts an edit only when the resulting text parses to an integer between
     * min and max, inclusive.
     */
    static public class RangeInputFilter implements InputFilter {
        private int min, max;

        public RangeInputFilter(int min, int max) {
            this.min = min;
            this.max = max;
        }

        /**
         * Inclusive range check that takes the bounds in either order: isInRange(0, 90, 45) and
         * isInRange(90, 0, 45) both return true.
         */
        private boolean isInRange(int a, int b, int c) {
            return b > a ? c >= a && c <= b : c >= b && c <= a;
        }

        // Accepts the edit only if the text it would produce parses to a value in range
        @Override
        public CharSequence filter(CharSequence source, int start, int end, Spanned dest, int dstart, int dend) {
            try {
                // The candidate value is the current text with the replaced range swapped for the
                // new characters. With a 0..90 filter, "9" followed by "5" gives 95, which is
                // rejected, while "9" followed by "0" gives 90, which is accepted.
                String result = dest.subSequence(0, dstart).toString() + source.subSequence(start, end)
                        + dest.subSequence(dend, dest.length());
                // Text that is not an integer, such as a lone "-" or a number beyond int range,
                // throws here and ends in rejection.
                int input = Integer.parseInt(result);
                if (isInRange(min, max, input))
                    return null;
            } catch (NumberFormatException nfe) {
            }
            // The empty string drops the inserted characters. A deletion has an empty source
            // anyway, so it still goes through: clearing "45" leaves an empty field. The minutes
            // watchers map that empty text to 0, and save treats it as invalid input.
            return "";
        }
    }

}
