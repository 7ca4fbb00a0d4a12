/*
 * Shows a detail page for the selected location and time: coordinates, altitude, declination, time
 * zone, current sun position, rise and set times, day length, golden and blue hours and the three
 * twilight pairs. The activity registers itself as a SunDataListener on the core view and drives a
 * CompassActivityController that feeds it ChangeEvents. onSunDataChanged keeps the latest location
 * and time in fields and rebuilds every text value from the shared SunCalculator's result only
 * once both are known and the calculator is ready. All event times are formatted through one
 * reusable Time object moved into the calculator's time zone.
 */
package com.pririlix.sunsurveyorlite;

import android.content.Intent;
import android.content.res.Configuration;
import android.content.res.Resources;
import android.location.Location;
import android.os.Build;
import android.os.Bundle;
import android.text.Html;
import android.text.format.Time;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.view.WindowManager;
import android.widget.ImageView;
import android.widget.TextView;

import com.flurry.android.FlurryAgent;
import com.pririlix.sunsurveyorcore.event.ChangeEvent;
import com.pririlix.sunsurveyorcore.model.SunCalculator;
import com.pririlix.sunsurveyorcore.model.SunData;
import com.pririlix.sunsurveyorcore.model.SunEvent;
import com.pririlix.sunsurveyorcore.model.SunEventType;
import com.pririlix.sunsurveyorcore.model.SunState;
import com.pririlix.sunsurveyorcore.preferences.PreferenceUtils;
import com.pririlix.sunsurveyorcore.util.Formats;
import com.pririlix.sunsurveyorcore.view.SunDataListener;
import com.pririlix.sunsurveyorcore.view.ViewEvent;

import java.text.DecimalFormat;
import java.util.Date;
import java.util.Locale;
import java.util.TimeZone;

public class Details extends BaseActivity implements SunDataListener {

  /**
   * Process-wide calculator from SunCalculator.getInstance(); its result and time zone are read on
   * every redraw.
   */
  private SunCalculator sunCalc;
  /**
   * Controller that produces the change events; it is created, configured and started in onCreate.
   */
  private CompassActivityController updater;
  /**
   * Last time received from a change event; null until the first event with a time arrives, and
   * redraws are skipped while it is null.
   */
  private Time time;
  /**
   * Scratch Time reused for every formatted time and for midnight arithmetic, so each use must set
   * it before reading it.
   */
  private Time tempTime = new Time();
  /**
   * Last location received; a redraw is skipped while it is null.
   */
  private Location location;
  /**
   * Chooses between true and magnetic azimuths everywhere a bearing is shown; reread from
   * preferences by loadPreferences.
   */
  boolean useTrueNorth = true;
  
  /**
   * Given a coordinate longitude or latitude, convert it to a readable string,
   * using cardinal directions rather than negative sign.
   * @param r the Resources to be used to fetch strings
   * @param coordinate the coordinate to be formatted.
   * @param latitude whether this is a latitude coordinate, instead of longitude.
   * @return readable coordinate
   */
  private static String formatCoordinate(double coordinate, boolean latitude, Resources r) {
    // Only ±180 and NaN are rejected, so a latitude above 90 still formats rather than throwing.
    if (coordinate < -180.0 || coordinate > 180.0 || Double.isNaN(coordinate)) {
      throw new IllegalArgumentException("coordinate=" + coordinate);
    }

    StringBuilder sb = new StringBuilder();

    // The sign is turned into a hemisphere letter and then dropped, so the arithmetic below only
    // sees non-negative values.
    String dir = null;
    if (coordinate < 0) {
      dir = (latitude)?r.getString(R.string.compass_s_abbrev):r.getString(R.string.compass_w_abbrev);
      coordinate = -coordinate;
    } else {
      dir = (latitude)?r.getString(R.string.compass_n_abbrev):r.getString(R.string.compass_e_abbrev);
    }

    // At most five fractional digits on the seconds, and none when they round to whole seconds.
    DecimalFormat df = new DecimalFormat("###.#####");
    // Degrees, minutes and seconds come from repeatedly taking the floor and scaling the remainder
    // by 60; for longitude -12.5125 the result is 12°, then 0.5125×60 = 30.75 gives 30', then
    // 0.75×60 = 45 gives 45", so "12°30'45"W".
    sb.append((int) Math.floor(coordinate));
    sb.append('\u00B0');
    coordinate -= Math.floor(coordinate);
    coordinate *= 60.0;
    sb.append((int) Math.floor(coordinate));
    sb.append('\'');
    coordinate -= Math.floor(coordinate);
    coordinate *= 60.0;
    sb.append(df.format(coordinate));
    sb.append('"').append(dir);

    return sb.toString();
  }

  /**
   * Load the preferences for this activity.
   */
  private void loadPreferences() {
    // Defaults to true north when the preference has never been set.
    this.useTrueNorth = PreferenceUtils.getBoolean(this, "gen_use_true_north", true);
  }

  /**
   * Built once by getStateIndexMap and then reused.
   */
  private static int[] stateIndexMap;

  // Maps each sun state to the case number used in the switches below
  private static int[] getStateIndexMap() {
    // Lazily filled on first call and kept for every later switch.
    if (stateIndexMap != null) {
      return stateIndexMap;
    }
    // Slots start at 0, so a state left without an entry falls into the default branch of every
    // switch that uses the map.
    int[] map = new int[SunState.values().length];
    // Each entry is guarded on its own so that a constant missing at run time only leaves its slot
    // at 0 instead of failing the whole table.
    try {
      map[SunState.StateAlwaysAbove.ordinal()] = 3;
    } catch (NoSuchFieldError e) {}
    try {
      map[SunState.StateAlwaysBelow.ordinal()] = 4;
    } catch (NoSuchFieldError e) {}
    try {
      map[SunState.StateNoRise.ordinal()] = 1;
    } catch (NoSuchFieldError e) {}
    try {
      map[SunState.StateNoSet.ordinal()] = 2;
    } catch (NoSuchFieldError e) {}
    try {
      map[SunState.StateNormal.ordinal()] = 5;
    } catch (NoSuchFieldError e) {}
    stateIndexMap = map;
    return map;
  }
  
  /**
   * Handles change events by their numeric property code: 0 stores the location, 2 and 7 store the
   * time, 6 reloads preferences, 5 does all three and then redraws, and 3 only redraws. Events
   * storing only a location or a time don't touch the screen; the page is redrawn only by codes 3
   * and 5.
   */
  @Override
  public final void onSunDataChanged(ChangeEvent event) {
    int property = event.property;
    switch (property) {
      case 0: {
        this.location = event.location;
        break;
      }
      case 2: {
        this.time = event.time;
        break;
      }
      // A full update has no break, so after storing the new preferences, location and time it
      // runs the redraw of the next case with them.
      case 5: {
        this.loadPreferences();
        this.location = event.location;
        this.time = event.time;
        // Yes, this is trickling down to the next level
      }
      case 3: {
        
        // Done first so that every time formatted below is shown in the calculator's zone rather
        // than the device zone.
        this.tempTime.switchTimezone(this.sunCalc.getTimeZone().getID());
        // Nothing is drawn until both a location and a time have arrived and the calculator has a
        // result; the earlier fields keep their old text.
        if (this.time == null || this.location == null || !this.sunCalc.isReady()) {
          return;
        }

        ((TextView) findViewById(R.id.location_lat_val)).setText(Formats.formatDecimalDegrees(this.location.getLatitude())+" ("+formatCoordinate(this.location.getLatitude(), true, getResources())+")");
        ((TextView) findViewById(R.id.location_lon_val)).setText(Formats.formatDecimalDegrees(this.location.getLongitude())+" ("+formatCoordinate(this.location.getLongitude(), false, getResources())+")");
        ((TextView) findViewById(R.id.location_alt_val)).setText(Formats.formatAltitude(this.location.getAltitude()));
        
        ((TextView) findViewById(R.id.location_mag_val)).setText(Formats.formatDegrees(sunCalc.getResult().getDeclination()));
        
        // The offset is taken at the selected time, so it includes any daylight saving in effect
        // then; an offset of -18000000 ms gives -5.0 hours.
        TimeZone tz = sunCalc.getTimeZone();
        boolean dst = tz.inDaylightTime(new Date(this.time.toMillis(false)));
        ((TextView) findViewById(R.id.location_tz_val)).setText(
            "("+Formats.formatOffsetHours(tz.getOffset(this.time.toMillis(false))/3600000f)+
            ((dst) ? " DST) " : ") ")+
            tz.getDisplayName(dst, TimeZone.LONG, Locale.getDefault()));
        
        ((TextView) findViewById(R.id.location_tz_head)).setText(R.string.act_details_location_tz);
        
        ((TextView) findViewById(R.id.details_azimuth_disclaimer)).setText((useTrueNorth)?R.string.azimuth_disclaimer_true:R.string.azimuth_disclaimer_magnetic);

        // Only the current sun position follows the true/magnetic preference among these three
        // values; altitude and shadow ratio don't.
        SunData sunData = this.sunCalc.getResult().getSunData();
        SunEvent sunPosition = sunData.getEvent(SunEventType.CurrentSun);
        ((TextView) findViewById(R.id.sun_azimuth_val)).setText((useTrueNorth)?Formats.formatDegrees(sunPosition.getTrueAzimuth()):Formats.formatDegrees(sunPosition.getMagneticAzimuth()));
        ((TextView) findViewById(R.id.sun_altitude_val)).setText(Formats.formatDegrees(sunPosition.getAltitude()));
        ((TextView) findViewById(R.id.sun_shadow_ratio_val)).setText(Formats.formatRatio(sunPosition.getShadowRatio()));

        // An event flagged as none has no usable time, so its row shows the reason from the day's
        // sun state instead.
        SunEvent sunrise = sunData.getEvent(SunEventType.Sunrise);
        if (!sunrise.none) {
          this.tempTime.set(sunrise.getTime());
          ((TextView) findViewById(R.id.sun_rise_time_val)).setText(Formats.formatTime(this, this.tempTime) + ((useTrueNorth)?" (@ "+Formats.formatDegrees(sunrise.getTrueAzimuth())+")":" (@ "+Formats.formatDegrees(sunrise.getMagneticAzimuth())+")"));
        } else {
          // For a state mapped to 2 or 5 no text is set here, so the sunrise row keeps what it
          // showed before.
          switch (getStateIndexMap()[sunData.getState().ordinal()]) {
            case 1 : ((TextView) findViewById(R.id.sun_rise_time_val)).setText(R.string.sun_state_no_rise);break;
            case 3 : ((TextView) findViewById(R.id.sun_rise_time_val)).setText(R.string.sun_state_always_above);break;
            case 4 : ((TextView) findViewById(R.id.sun_rise_time_val)).setText(R.string.sun_state_always_below);break;
            default: break;
          }
        }

        // Mirrors sunrise, except that the no-set state (2) rather than no-rise (1) has its own
        // text.
        SunEvent sunset = sunData.getEvent(SunEventType.Sunset);
        if (!sunset.none) {
          this.tempTime.set(sunset.getTime());
          ((TextView) findViewById(R.id.sun_set_time_val)).setText(Formats.formatTime(this, this.tempTime) + ((useTrueNorth)?" (@ "+Formats.formatDegrees(sunset.getTrueAzimuth())+")":" (@ "+Formats.formatDegrees(sunset.getMagneticAzimuth())+")"));
        } else {
          switch (getStateIndexMap()[sunData.getState().ordinal()]) {
            case 2 : ((TextView) findViewById(R.id.sun_set_time_val)).setText(R.string.sun_state_no_set);break;
            case 3 : ((TextView) findViewById(R.id.sun_set_time_val)).setText(R.string.sun_state_always_above);break;
            case 4 : ((TextView) findViewById(R.id.sun_set_time_val)).setText(R.string.sun_state_always_below);break;
            default: break;
          }
        }

        // With both events the day length is simply sunset minus sunrise as formatted by Formats.
        if (!sunrise.none && !sunset.none) {
          ((TextView) findViewById(R.id.sun_day_length_val)).setText(Formats.formatDayLength(sunrise.getTime(), sunset.getTime(), sunData.getState()));
        } else {
          switch (getStateIndexMap()[sunData.getState().ordinal()]) {
            // Only a sunset exists, so the day is counted from the local midnight that starts the
            // sunset's date up to sunset.
            case 1 : // Polar night
              this.tempTime.set(sunset.getTime());
              // Resets the clock fields to 00:00:00 while keeping the date; toMillis(true) then
              // lets Time work out daylight saving itself.
              this.tempTime.set(0, 0, 0, this.tempTime.monthDay, this.tempTime.month, this.tempTime.year); // set midnight
              ((TextView) findViewById(R.id.sun_day_length_val)).setText(Formats.formatDayLength(this.tempTime.toMillis(true), sunset.getTime(), sunData.getState()));
              break;
            case 2 : // Polar Day
              // Only a sunrise exists, so the day runs to the next local midnight: for a sunrise
              // at 04:10 on the 21st, adding 86400000 ms gives 04:10 on the 22nd, truncating gives
              // 00:00 on the 22nd, and the length is 19 h 50 min.
              this.tempTime.set(sunrise.getTime()+86400000L);
              this.tempTime.set(0, 0, 0, this.tempTime.monthDay, this.tempTime.month, this.tempTime.year); // set midnight
              ((TextView) findViewById(R.id.sun_day_length_val)).setText(Formats.formatDayLength(sunrise.getTime(), this.tempTime.toMillis(true), sunData.getState()));
              break;
            // Always-above, always-below and any other case pass zero times and leave the wording
            // to Formats based on the state.
            default:
              ((TextView) findViewById(R.id.sun_day_length_val)).setText(Formats.formatDayLength(0L, 0L, sunData.getState()));
              break;
          }
        }

        // Noon shows its time with both azimuth and altitude inside one pair of parentheses.
        SunEvent solarNoon = sunData.getEvent(SunEventType.SolarNoon);
        if (!solarNoon.none) {
          this.tempTime.set(solarNoon.getTime());
          ((TextView) findViewById(R.id.sun_noon_val)).setText(Formats.formatTime(this, this.tempTime) + ((useTrueNorth)?" (@ "+Formats.formatDegrees(solarNoon.getTrueAzimuth()):" (@ "+Formats.formatDegrees(solarNoon.getMagneticAzimuth()))+", "+Formats.formatDegrees(solarNoon.getAltitude())+")");
        } else {
          ((TextView) findViewById(R.id.sun_noon_val)).setText(R.string.details_none);
        }

        // Golden hour rows show only the morning end and the evening start, each as a single time.
        SunEvent goldenMorningEnd = sunData.getEvent(SunEventType.GoldenHourMorningEnd);
        if (!goldenMorningEnd.none) {
          this.tempTime.set(goldenMorningEnd.getTime());
          ((TextView) findViewById(R.id.sun_golden_hour_end_val)).setText(Formats.formatTime(this, this.tempTime));
        } else {
          ((TextView) findViewById(R.id.sun_golden_hour_end_val)).setText(R.string.details_none);
        }

        SunEvent goldenEveningBegin = sunData.getEvent(SunEventType.GoldenHourEveningBegin);
        if (!goldenEveningBegin.none) {
          this.tempTime.set(goldenEveningBegin.getTime());
          ((TextView) findViewById(R.id.sun_golden_hour_begin_val)).setText(Formats.formatTime(this, this.tempTime));
        } else {
          ((TextView) findViewById(R.id.sun_golden_hour_begin_val)).setText(R.string.details_none);
        }

        // A blue-hour range is shown only when both its ends exist; one missing end shows the none
        // text for the whole range.
        SunEvent blueMorningBegin = sunData.getEvent(SunEventType.BlueHourMorningBegin);
        SunEvent blueMorningEnd = sunData.getEvent(SunEventType.BlueHourMorningEnd);

        if (blueMorningBegin.none || blueMorningEnd.none) {
          ((TextView) findViewById(R.id.sun_blue_hour_low_first_val)).setText(R.string.details_none);
        } else {
          this.tempTime.set(blueMorningBegin.getTime());
          // Each end is formatted before tempTime is overwritten for the other end.
          CharSequence mbs = Formats.formatTime(this, this.tempTime);
          this.tempTime.set(blueMorningEnd.getTime());
          CharSequence mbe = Formats.formatTime(this, this.tempTime);
          ((TextView) findViewById(R.id.sun_blue_hour_low_first_val)).setText(mbs+" - "+mbe);
        }

        // Same pattern as the morning range, written to the second blue-hour row.
        SunEvent blueEveningBegin = sunData.getEvent(SunEventType.BlueHourEveningBegin);
        SunEvent blueEveningEnd = sunData.getEvent(SunEventType.BlueHourEveningEnd);

        if (blueEveningBegin.none || blueEveningEnd.none) {
          ((TextView) findViewById(R.id.sun_blue_hour_high_second_val)).setText(R.string.details_none);
        } else {
          this.tempTime.set(blueEveningBegin.getTime());
          CharSequence ebs = Formats.formatTime(this, this.tempTime);
          this.tempTime.set(blueEveningEnd.getTime());
          CharSequence ebe = Formats.formatTime(this, this.tempTime);
          ((TextView) findViewById(R.id.sun_blue_hour_high_second_val)).setText(ebs+" - "+ebe);
        }

        // Each twilight time is shown on its own, so a missing dawn doesn't hide the matching
        // dusk.
        SunEvent twilightDawnCivil = sunData.getEvent(SunEventType.DawnCivil);
        if (!twilightDawnCivil.none) {
          this.tempTime.set(twilightDawnCivil.getTime());
          ((TextView) findViewById(R.id.twi_civil_dawn_time_val)).setText(Formats.formatTime(this, this.tempTime));
        } else {
          ((TextView) findViewById(R.id.twi_civil_dawn_time_val)).setText(R.string.details_none);
        }

        SunEvent twilightDawnNautical = sunData.getEvent(SunEventType.DawnNautical);
        if (!twilightDawnNautical.none) {
          this.tempTime.set(twilightDawnNautical.getTime());
          ((TextView) findViewById(R.id.twi_nautical_dawn_time_val)).setText(Formats.formatTime(this, this.tempTime));
        } else {
          ((TextView) findViewById(R.id.twi_nautical_dawn_time_val)).setText(R.string.details_none);
        }

        SunEvent twilightDawnAstro = sunData.getEvent(SunEventType.DawnAstronomical);
        if (!twilightDawnAstro.none) {
          this.tempTime.set(twilightDawnAstro.getTime());
          ((TextView) findViewById(R.id.twi_astronomical_dawn_time_val)).setText(Formats.formatTime(this, this.tempTime));
        } else {
          ((TextView) findViewById(R.id.twi_astronomical_dawn_time_val)).setText(R.string.details_none);
        }

        SunEvent twilightDuskCivil = sunData.getEvent(SunEventType.DuskCivil);
        if (!twilightDuskCivil.none) {
          this.tempTime.set(twilightDuskCivil.getTime());
          ((TextView) findViewById(R.id.twi_civil_dusk_time_val)).setText(Formats.formatTime(this, this.tempTime));
        } else {
          ((TextView) findViewById(R.id.twi_civil_dusk_time_val)).setText(R.string.details_none);
        }

        SunEvent twilightDuskNautical = sunData.getEvent(SunEventType.DuskNautical);
        if (!twilightDuskNautical.none) {
          this.tempTime.set(twilightDuskNautical.getTime());
          ((TextView) findViewById(R.id.twi_nautical_dusk_time_val)).setText(Formats.formatTime(this, this.tempTime));
        } else {
          ((TextView) findViewById(R.id.twi_nautical_dusk_time_val)).setText(R.string.details_none);
        }

        SunEvent twilightDuskAstro = sunData.getEvent(SunEventType.DuskAstronomical);
        if (!twilightDuskAstro.none) {
          this.tempTime.set(twilightDuskAstro.getTime());
          ((TextView) findViewById(R.id.twi_astronomical_dusk_time_val)).setText(Formats.formatTime(this, this.tempTime));
        } else {
          ((TextView) findViewById(R.id.twi_astronomical_dusk_time_val)).setText(R.string.details_none);
        }

        // Ends the redraw that both the full-update and redraw codes share.
        break;
      }
      // Preferences are reread here, but the screen is redrawn only when a later code 3 or 5 event
      // arrives.
      case 6: {
        this.loadPreferences();
        break;
      }
      case 7: {
        this.time = event.time;
        break;
      }
    }
  }
  
  /**
   * View events and refresh calls need no work on this screen.
   */
  @Override
  public final void onViewEvent(ViewEvent viewEvent) {
  }
  
  @Override
  public final void onRefresh() {
  }
  
  @Override
  protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);

    // Before Honeycomb, landscape hides the status bar to give the page more room.
    if (Build.VERSION.SDK_INT < Build.VERSION_CODES.HONEYCOMB && getResources().getConfiguration().orientation == Configuration.ORIENTATION_LANDSCAPE) {
      getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
    }

    this.sunCalc = SunCalculator.getInstance();
    this.updater = new CompassActivityController(this);

    // The controller is attached, set to refresh mode 5 and made non-interactive before the layout
    // is inflated.
    this.setController(this.updater);
    this.updater.setRefreshMode(5);
    this.updater.setInteractive(false);

    setContentView(R.layout.act_details);

    // The listener is registered before the controller is started and refreshed, so any change
    // events those calls send reach onSunDataChanged.
    this.getCoreView().addListener(this);
    this.updater.start();
    this.updater.refresh();

    // The info icon opens Help on tab index 1, the tips tab in the order Help adds its tabs.
    final ImageView lockIcon = (ImageView) findViewById(R.id.info_icon);
    lockIcon.setOnClickListener(new View.OnClickListener() {

      @Override
      public void onClick(View arg0) {
        Intent actHelp = new Intent(getBaseContext(), Help.class);
        actHelp.putExtra("tabNumber", 1);
        startActivity(actHelp);
      }});

    ((TextView) findViewById(R.id.moon_phase_val)).setText(Html.fromHtml("<a href=\""+getResources().getString(R.string.link_market_full)+"\"><b>"+getResources().getString(R.string.upgrade_detail_screen_text)+"</b></a>"));
    ((TextView) findViewById(R.id.moon_phase_val)).setLinksClickable(true);
    ((TextView) findViewById(R.id.moon_phase_val)).setMovementMethod(LinkMovementMethod.getInstance());
  }

  /**
   * Each started analytics session is closed in onStop, keeping the two calls paired over the
   * visible lifetime.
   */
  @Override
  protected void onStart() {
    super.onStart();

    FlurryAgent.onStartSession(this, getResources().getString(R.string.flurry_api_key));
    FlurryAgent.onEvent("Activity_Details");
  }

  @Override
  protected void onStop() {
    super.onStop();

    FlurryAgent.onEndSession(this);
  }
}
