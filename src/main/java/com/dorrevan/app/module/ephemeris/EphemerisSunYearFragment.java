/*
 * Shows one calendar year of daily sunrise, sunset, day length and day-to-day change for the
 * model's location and time zone, and marks solstice and equinox days. A model change works out
 * the local day and a key built from latitude, longitude, year and zone id. If the key matches the
 * static cache, the list is reused and only the selected row moves. Otherwise a YearDataTask
 * builds every day on a worker thread through computeSunTimes, and onPostExecute installs the
 * list, the cache and the selection. Tapping a row's date, rise or set column publishes that
 * instant through TimeTickNotifier. onCreateView creates the views and listeners that onResume
 * attaches and onPause removes, so it must run first.
 */
package com.dorrevan.app.module.ephemeris;

import android.content.Context;
import android.content.SharedPreferences;
import android.content.SharedPreferences.OnSharedPreferenceChangeListener;
import android.graphics.Typeface;
import android.graphics.drawable.Drawable;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.AdapterView.OnItemClickListener;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;
import android.widget.TextView.BufferType;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel.DataModelListener;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.services.TimeTickNotifier;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.AstronomyUtil.RiseSetState;
import com.dorrevan.astronomy.SunUtil;
import com.dorrevan.astronomy.SunUtil.SolsticeEquinoxMonth;
import com.dorrevan.proprietary.astronomy.provider.AstroProvider;
import com.dorrevan.proprietary.astronomy.provider.SunProvider;
import logging.Logger;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.TimeZone;

/**
 * A fragment listing sunrise, sunset and day length for each day of a year at a given location
 */
public class EphemerisSunYearFragment extends Fragment {

	/**
	 * Re-runs the model listener when any shared preference changes; it is registered only between
	 * onResume and onPause.
	 */
	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;
	/**
	 * Built in onCreateView; it drives all loading and selection logic when the shared
	 * SunMoonDataModel changes.
	 */
	private DataModelListener modelListener;

	/**
	 * Reused value for formatting every date and time shown in rows; onDataChanged switches its
	 * zone to the model's, so formatted times are local to the location.
	 */
	private Time time = new Time();
	/**
	 * Scratch calendar used only by onDataChanged, to truncate the model time to local midnight
	 * and to find January 1 of that year.
	 */
	private Calendar calendar = Calendar.getInstance();
	private final AstroProvider astronomyProvider = new SunProvider();

	private ProgressBar progressBar;

	/**
	 * Held statically so it outlives the fragment view; with lastCacheKey it lets a recreated view
	 * reuse the last computed year without recomputing. It is replaced only in onPostExecute.
	 */
	private static List<YearDayEntry> cachedYearData;
	/**
	 * Key of cachedYearData in the form latitude_longitude_year_zoneId; it is empty until the
	 * first task finishes, so no model key matches it before then.
	 */
	private static String lastCacheKey = "";

	/**
	 * Most recently started background task; onDataChanged uses it to choose between starting,
	 * replacing or updating a task.
	 */
	private YearDataTask yearTask = null;

	/**
	 * Binds one YearDayEntry per row, filling the text views by id and applying striped or
	 * highlighted backgrounds plus solstice and equinox colouring.
	 */
	private class YearListAdapter extends ArrayAdapter<YearDayEntry> {
		public YearListAdapter(Context context, int layout, int itemViewResourceId, List<YearDayEntry> values) {
			super(context, layout, itemViewResourceId, values);
		}

		@Override
		public View getView(final int position, View convertView, final ViewGroup parent){
			View view = super.getView(position, convertView, parent);

			final View dayBackground = view.findViewById(R.id.ephemeris_item_bar);
			TextView dateTextView = view.findViewById(R.id.ephemeris_item_1);
			TextView riseTextView = view.findViewById(R.id.ephemeris_item_2);
			TextView setTextView = view.findViewById(R.id.ephemeris_item_3);
			TextView lengthTextView = view.findViewById(R.id.ephemeris_item_4);
			TextView changeTextView = view.findViewById(R.id.ephemeris_item_5);

			// Row styling reads the fragment's selectedPosition, so a new selection only shows
			// after notifyDataSetChanged or a new adapter.
			boolean selected = position == selectedPosition;
			// Even positions use the plain selector and odd ones the darker one, giving
			// alternating stripes; the selected row overrides both.
			boolean darkBackground = (position % 2 == 0);
			int background;
			if (selected) {
				background = R.drawable.selector_list_item_background_highlighted;
			} else {
				if (darkBackground) {
					background = R.drawable.selector_list_item_background;
				} else {
					background = R.drawable.selector_list_item_background_darker;
				}
			}

			Drawable selectedBackground = ContextCompat.getDrawable(getActivity(), background);
			view.setBackground(selectedBackground);

			YearDayEntry day = getItem(position);

			int defaultColor = ContextCompat.getColor(getContext(),
					darkBackground ? R.color.theme_list_item_background : R.color.theme_list_item_background_darker);
			int highlightedColor = ContextCompat.getColor(getContext(),
					R.color.theme_list_item_pressed);

			// The narrow bar follows the row stripe or highlight; a solstice or equinox below
			// paints over it with its own colour.
			dayBackground.setBackgroundColor(selected ? highlightedColor : defaultColor);

			String solsticeEquinoxName = "";
			int textColor = 0;
			// At most one branch applies; for ordinary days textColor stays 0 and the label stays
			// empty, which skips the span path.
			if (day.getSolsticeMonth() == SolsticeEquinoxMonth.JUNE) {
				textColor = R.color.june_solstice;
				dayBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.june_solstice));
				solsticeEquinoxName = getString(R.string.solstice) + "\n";
			} else if (day.getSolsticeMonth() == SolsticeEquinoxMonth.DECEMBER) {
				textColor = R.color.december_solstice;
				dayBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.december_solstice));
				solsticeEquinoxName = getString(R.string.solstice) + "\n";
			} else if (day.getSolsticeMonth() == SolsticeEquinoxMonth.MARCH) {
				textColor = R.color.march_equinox;
				dayBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.march_equinox));
				solsticeEquinoxName = getString(R.string.equinox) + "\n";
			} else if (day.getSolsticeMonth() == SolsticeEquinoxMonth.SEPTEMBER) {
				textColor = R.color.september_equinox;
				dayBackground.setBackgroundColor(ContextCompat.getColor(getActivity(), R.color.september_equinox));
				solsticeEquinoxName = getString(R.string.equinox) + "\n";
			}

			// dayStart is local midnight of the row's day, so the date is formatted in the zone
			// that onDataChanged set on time.
			time.set(day.getDayStart());
			String dateText = FormatUtil.formatDate(getActivity(), time).toString().toUpperCase(Locale.getDefault());
			if (solsticeEquinoxName.length() > 0) {
				// Label and date share one string; the spans end at length minus one so the
				// trailing newline is not coloured, bolded or enlarged.
				final Spannable sb = new SpannableString(solsticeEquinoxName + dateText);
				sb.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), textColor)), 0, solsticeEquinoxName.length() - 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new StyleSpan(Typeface.BOLD), 0, solsticeEquinoxName.length() - 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				sb.setSpan(new RelativeSizeSpan(1.1F), 0, solsticeEquinoxName.length() - 1,
						Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
				dateTextView.setText(sb, BufferType.SPANNABLE);
			} else {
				dateTextView.setText(dateText);
			}

			String riseText = "";
			String setText = "";

			// Rows without a rise or a set show a state string in that column; the stored rise or
			// set millis are not shown for those states.
			switch (day.getState()) {
				case StateNormal: {
					time.set(day.getRiseTime());
					riseText = FormatUtil.formatTime(getActivity(), time).toString();
					time.set(day.getSetTime());
					setText = FormatUtil.formatTime(getActivity(), time).toString();
					break;
				}
				case StateNoSet: {
					setText = getString(R.string.sun_state_no_set);
					time.set(day.getRiseTime());
					riseText = FormatUtil.formatTime(getActivity(), time).toString();
					break;
				}
				case StateNoRise: {
					riseText = getString(R.string.sun_state_no_rise);
					time.set(day.getSetTime());
					setText = FormatUtil.formatTime(getActivity(), time).toString();
					break;
				}
				case StateAlwaysAbove: {
					riseText = getString(R.string.sun_state_always_above);
					setText = getString(R.string.sun_state_always_above);
					break;
				}
				case StateAlwaysBelow: {
					riseText = getString(R.string.sun_state_always_below);
					setText = getString(R.string.sun_state_always_below);
					break;
				}
			}
			riseTextView.setText(riseText);
			setTextView.setText(setText);

			lengthTextView.setText(formatDuration(day.getDayLength()));
			changeTextView.setText(formatSignedOffset(day.getDayLengthChange()));

			// Each text view forwards a tap with itself as the view, so onItemClick can tell by
			// view id which column was tapped; the length and change columns have no such
			// listener.
			dateTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					((ListView)parent).performItemClick(view, position, 0);
				}
			});
			riseTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					((ListView)parent).performItemClick(view, position, 0);
				}
			});
			setTextView.setOnClickListener(new OnClickListener() {
				@Override
				public void onClick(View view) {
					((ListView)parent).performItemClick(view, position, 0);
				}
			});
			return view;
		}
	}

	/**
	 * Inputs for one YearDataTask run: the location, local January 1 midnight, the local midnight
	 * to select, and the zone used for stepping days.
	 */
	class YearTaskParams {

		private long yearStart;
		private long selectedTime;
		private TimeZone timeZone;
		private double latitude;
		private double longitude;

		public YearTaskParams(double lat, double lon, long yearStart, long selectedTime, TimeZone timeZone) {
			this.latitude = lat;
			this.longitude = lon;
			this.yearStart = yearStart;
			this.selectedTime = selectedTime;
			this.timeZone = timeZone;
		}

		public long getYearStart() { return yearStart; }
		public long getSelectedTime() { return selectedTime; }
		public double getLatitude() { return latitude; }
		public double getLongitude() { return longitude; }
		public TimeZone getTimeZone() { return timeZone; }

	}

	/**
	 * Builds a year of rows off the main thread, then on the main thread updates the static cache,
	 * the selection and the list adapter.
	 */
	class YearDataTask extends AsyncTask<YearTaskParams, Void, List<YearDayEntry>> {

		/**
		 * selectedTime stays -1 unless setSelectedTime is called while the task runs;
		 * foundPosition and resultKey carry results from doInBackground to onPostExecute.
		 */
		private long requestedTime = -1L;
		private long selectedTime = -1L;
		private boolean selectionMoved = false;
		private int foundPosition = 0;
		private String resultKey = "";

		@Override
		protected void onPreExecute() {
			super.onPreExecute();
			// The progress bar stays visible until onPostExecute hides it.
			progressBar.setVisibility(View.VISIBLE);
		};

		@Override
		protected List<YearDayEntry> doInBackground(YearTaskParams... params) {
			Logger.log("SunYearTask: doInBackground...");
			List<YearDayEntry> list = new ArrayList<>();
			YearTaskParams p = params[0];
			TimeZone tz = p.getTimeZone();
			double lat = p.getLatitude();
			double lon = p.getLongitude();
			long selected = p.getSelectedTime();
			requestedTime = p.getYearStart();
			long day = requestedTime;
			long lastDayLength = -1L;

			Calendar calendarForCache = Calendar.getInstance();
			calendarForCache.setTimeZone(tz);
			calendarForCache.setTimeInMillis(requestedTime);
			// Same format as the key built in onDataChanged, so a finished result can be matched
			// against later model changes; latitude and longitude enter as Java's double-to-string
			// text.
			String cacheKey = lat + "_" + lon + "_" + calendarForCache.get(Calendar.YEAR) + "_" + tz.getID();

			// Fill the SolsticeEquinox lookup table for this year and next year
			int yearStart = calendarForCache.get(Calendar.YEAR);
			// Maps a year_month_day key, taken in the target zone with Calendar's zero-based
			// month, to the event whose instant falls on that local day; two years of four events
			// give up to eight entries.
			Map<String, SolsticeEquinoxMonth> solsticeEquinoxLookup = new HashMap<>();
			for (int year = yearStart ; year < yearStart + 2 ; year++) {
				SolsticeEquinoxMonth solsticeEquinoxMonth = SolsticeEquinoxMonth.JUNE;
				// The event instant is placed on a local calendar day through calendarForCache,
				// which carries the target zone, so the key can differ from the UTC date.
				calendarForCache.setTimeInMillis(SunUtil.getSolsticeEquinoxMillis(solsticeEquinoxMonth, year));
				solsticeEquinoxLookup.put(calendarForCache.get(Calendar.YEAR) + "_" + calendarForCache.get(Calendar.MONTH) + "_" + calendarForCache.get(Calendar.DAY_OF_MONTH), solsticeEquinoxMonth);
				solsticeEquinoxMonth = SolsticeEquinoxMonth.DECEMBER;
				calendarForCache.setTimeInMillis(SunUtil.getSolsticeEquinoxMillis(solsticeEquinoxMonth, year));
				solsticeEquinoxLookup.put(calendarForCache.get(Calendar.YEAR) + "_" + calendarForCache.get(Calendar.MONTH) + "_" + calendarForCache.get(Calendar.DAY_OF_MONTH), solsticeEquinoxMonth);
				solsticeEquinoxMonth = SolsticeEquinoxMonth.MARCH;
				calendarForCache.setTimeInMillis(SunUtil.getSolsticeEquinoxMillis(solsticeEquinoxMonth, year));
				solsticeEquinoxLookup.put(calendarForCache.get(Calendar.YEAR) + "_" + calendarForCache.get(Calendar.MONTH) + "_" + calendarForCache.get(Calendar.DAY_OF_MONTH), solsticeEquinoxMonth);
				solsticeEquinoxMonth = SolsticeEquinoxMonth.SEPTEMBER;
				calendarForCache.setTimeInMillis(SunUtil.getSolsticeEquinoxMillis(solsticeEquinoxMonth, year));
				solsticeEquinoxLookup.put(calendarForCache.get(Calendar.YEAR) + "_" + calendarForCache.get(Calendar.MONTH) + "_" + calendarForCache.get(Calendar.DAY_OF_MONTH), solsticeEquinoxMonth);
			}

			// Reset because the lookup loop moved the calendar; the row loop below steps this same
			// calendar one local day at a time.
			calendarForCache.setTimeInMillis(requestedTime);
			// 365 or 366 depending on the year, so every day of the requested year gets exactly
			// one row.
			int daysInYear = calendarForCache.getActualMaximum(Calendar.DAY_OF_YEAR);
			int dayOfInterest = 0;

			for (int i=0 ; i < daysInYear ; i++) {

				// On the first iteration lastDayLength is still -1, so the day before January 1 is
				// computed to give the first row's change a base; without it the first change
				// would stay -1.
				if (lastDayLength == -1) {
					Logger.log("EphemerisSunYearFragment.onModelChange(): cache miss: creating previous");
					// calculate the previous day length in order to calculate the lengthening/shortening on the first day
					calendarForCache.add(Calendar.DAY_OF_YEAR, -1);
					long previousYearDay = calendarForCache.getTimeInMillis();
					YearDayEntry previousDay = computeSunTimes(previousYearDay, lastDayLength, lat, lon, tz);
					lastDayLength = previousDay.getDayLength();
					// Steps back to January 1 so the lookup key and day stay on the same local
					// day.
					calendarForCache.add(Calendar.DAY_OF_YEAR, 1);
				}

				YearDayEntry newD = computeSunTimes(day, lastDayLength, lat, lon, tz);
				// Read before the calendar advances, so the key names the same local day as day.
				String lookupKey = calendarForCache.get(Calendar.YEAR) + "_" + calendarForCache.get(Calendar.MONTH) + "_" + calendarForCache.get(Calendar.DAY_OF_MONTH);
				if (solsticeEquinoxLookup.containsKey(lookupKey)) {
					newD.setSolsticeMonth(solsticeEquinoxLookup.get(lookupKey));
				}
				// Exact equality works because both values are local midnights built in the same
				// zone; if no row matches, dayOfInterest stays 0 and the first row becomes
				// selected.
				if (selected == day) {
					dayOfInterest = i;
				}
				list.add(newD);
				lastDayLength = newD.getDayLength();
				// Calendar.add steps by local calendar day, so days of 23 or 25 hours around a
				// daylight-saving change still land on midnight.
				calendarForCache.add(Calendar.DAY_OF_YEAR, 1);
				day = calendarForCache.getTimeInMillis();
			}

			// Written from the worker thread; onPostExecute applies it to selectionMoved and
			// selectedPosition.
			foundPosition = dayOfInterest;

			// The cache key is kept here; onPostExecute records it together with the list in
			// cachedYearData.
			resultKey = cacheKey;

			return list;
		}

		/**
		 * Called on the main thread when a model change for the same key arrives while the task
		 * runs; onPostExecute then searches for this day instead of relying on foundPosition.
		 */
		public void setSelectedTime(long time) {
			selectedTime = time;
		}

		@Override
		protected void onPostExecute(List<YearDayEntry> result) {
			super.onPostExecute(result);

			Logger.log("SunYearTask: onPostExecute: " + result.size());

			// The previous cached list is emptied before the new list replaces it in the static
			// cache.
			if (cachedYearData != null) {
				cachedYearData.clear();
			}
			cachedYearData = result;
			lastCacheKey = resultKey;
			// Records whether the selected row changed, which decides below whether to scroll.
			selectionMoved = selectedPosition != foundPosition;
			selectedPosition = foundPosition;

			progressBar.setVisibility(View.GONE);

			try {
				// A fresh adapter is set for every result, so rows are rebuilt with the new
				// selectedPosition.
				listView.setAdapter(new YearListAdapter(getActivity(), R.layout.list_item_ephemeris_year_sun, R.id.ephemeris_item_1, result));

				((YearListAdapter)listView.getAdapter()).notifyDataSetChanged();

				// For example, a task starts for one day and, while it runs, the model moves to a
				// later day of the same year; setSelectedTime stored that midnight, so the loop
				// selects its row instead of foundPosition.
				if (selectedTime != -1L) {
					// something has moved, try to find the moved item again
					int itemCount = listView.getAdapter().getCount();
					for (int i = 0 ; i < itemCount ; i++) {
						if (((YearDayEntry)listView.getAdapter().getItem(i)).getDayStart() == selectedTime) {
							selectedPosition = i;
							break;
						}
					}
					selectionMoved = true;
					Logger.log("SunYearTask: onPostExecute: finding latest position: " + selectedPosition + " " + selectionMoved);
				}

				// Scrolls only when the selected row is off screen, so a visible row does not
				// jump.
				if (selectionMoved) {
					int start = listView.getFirstVisiblePosition();
					int end = listView.getLastVisiblePosition();
					if (selectedPosition < start || selectedPosition > end) {
						listView.setSelection(selectedPosition);
					}
				}

			} catch (NullPointerException e) {
			}

		}
	}

	/**
	 * Computes one row from the provider's event array: index 0 is the rise, index 1 the set and
	 * index 2 a rise/set state code; day length and the change from lastDayLength come from these.
	 */
	private YearDayEntry computeSunTimes(long dayStartMillis, long lastDayLength, double latitude, double longitude, TimeZone tz) {
		long day = dayStartMillis;
		double dayJD = AstronomyUtil.millisToJulianDay(day);

		double [] eventTimes = astronomyProvider.calcEventTimes(dayJD, latitude, longitude);

		RiseSetState state = AstronomyUtil.toRiseSetState((int) eventTimes[2]);
		long dayLength = -1;
		long previousOffset = -1;
		switch (state) {
			case StateNormal:
				double rise, set;
				// When rise comes before set, the length is the plain difference; rise at 06:00
				// and set at 18:00 give 43,200,000 ms, or 12 h.
				if (eventTimes[0] < eventTimes[1]) {
					rise = eventTimes[0];
					set = eventTimes[1];
					dayLength = AstronomyUtil.julianDayToMillis(set) - AstronomyUtil.julianDayToMillis(rise);
				} else {
					rise = eventTimes[0];
					set = eventTimes[1];
					// Set comes before rise within the day, so the lit time wraps around midnight
					// and equals 24 h minus the dark gap; set at 02:00 and rise at 20:00 give
					// 86,400,000 − 64,800,000 = 21,600,000 ms, or 6 h.
					dayLength = 86400000L - (AstronomyUtil.julianDayToMillis(rise) - AstronomyUtil.julianDayToMillis(set));
				}
				break;
			case StateNoSet:
				// The sun rises but does not set this day, so the day counts as lit from rise
				// until dayJD plus one day.
				dayLength = AstronomyUtil.julianDayToMillis(dayJD + 1.0) - AstronomyUtil.julianDayToMillis(eventTimes[0]);
				break;
			case StateNoRise:
				// The sun sets without rising, so the day counts as lit from the day start until
				// set.
				dayLength = AstronomyUtil.julianDayToMillis(eventTimes[1]) - day;
				break;
			case StateAlwaysAbove:
				// 86,400,000 ms is 24 h; formatDuration prints this value and 0 as "24h" and "0h".
				dayLength = 86400000L;
				break;
			case StateAlwaysBelow:
				dayLength = 0;
				break;
		}
		// -1 means no previous day, and the change then stays -1; otherwise 43,200,000 after
		// 43,080,000 gives +120,000, shown as "+2m 0s".
		if (lastDayLength != -1) {
			previousOffset = dayLength - lastDayLength;
		}
		// Rise and set millis are converted even for states without those events; getView and
		// onItemClick check the state before using them.
		return new YearDayEntry(state, day, AstronomyUtil.julianDayToMillis(eventTimes[0]), AstronomyUtil.julianDayToMillis(eventTimes[1]), dayLength, previousOffset);
	}

	/**
	 * Per-day row that is fixed after construction except solsticeMonth, which doInBackground sets
	 * only on event days and leaves null otherwise.
	 */
	private static class YearDayEntry {

		private AstronomyUtil.RiseSetState state;
		private long dayLengthChange;

		public long getDayLengthChange() {
			return dayLengthChange;
		}

		private long dayLength;
		public long getDayLength() {
			return dayLength;
		}

		private long dayStart;
		public long getDayStart() {
			return this.dayStart;
		}

		private long riseTime;
		public long getRiseTime() {
			return this.riseTime;
		}

		public AstronomyUtil.RiseSetState getState() {
			return this.state;
		}

		private long setTime;
		public long getSetTime() {
			return setTime;
		}

		private SolsticeEquinoxMonth solsticeMonth;
		public SolsticeEquinoxMonth getSolsticeMonth() {
			return solsticeMonth;
		}
		public void setSolsticeMonth(SolsticeEquinoxMonth m) {
			solsticeMonth = m;
		}

		public YearDayEntry(AstronomyUtil.RiseSetState state, long dayStart, long riseTime, long setTime, long dayLength,
							long previousDayDiff) {
			this.state = state;
			this.dayStart = dayStart;
			this.riseTime = riseTime;
			this.setTime = setTime;
			this.dayLength = dayLength;
			this.dayLengthChange = previousDayDiff;
		}
	}

	/**
	 * Index of the highlighted row, -1 for none; getView reads it, and onPostExecute and
	 * onDataChanged write it on the main thread.
	 */
	private int selectedPosition = -1;
	private ListView listView;

	/**
	 * Splits the absolute milliseconds into hours, minutes and whole seconds, leaving out the
	 * hours when they are zero; positive values get a plus sign and others a minus sign. For
	 * example -3,725,000 gives "-1h 2m 5s" and 125,000 gives "+2m 5s".
	 */
	public static String formatSignedOffset(long offset) {

		StringBuilder sb = new StringBuilder();

		sb.append(offset > 0 ? "+" : "-");
		long absOffset = Math.abs(offset);
		int hrs = (int) (absOffset / 3600000);
		absOffset = absOffset % 3600000;
		int min = (int) (absOffset / 60000);
		absOffset = absOffset % 60000;
		int sec = (int) (Math.floor(absOffset / 1000.0));

		if (hrs > 0) {
			sb.append(hrs).append("h ");
		}
		sb.append(min).append("m ").append(sec).append('s');

		return sb.toString();
	}

	/**
	 * Same split as formatSignedOffset without a sign and with hours always shown; 45,296,789 ms
	 * gives "12h 34m 56s", and the leftover 789 ms is dropped.
	 */
	public static String formatDuration(long length) {

		if (length == 0) {
			// Special case for 0 hr days
			return "0h";
		}

		if (length == 86400000L) {
			return "24h";
		}

		long diff = length;
		int hrs = (int) (diff / 3600000);
		diff = diff % 3600000;
		int min = (int) (diff / 60000);
		diff = diff % 60000;
		int sec = (int) (Math.floor(diff / 1000.0));

		return hrs + "h " + min + "m " + sec + "s";
	}

	public static EphemerisSunYearFragment newInstance() {
		EphemerisSunYearFragment fragment = new EphemerisSunYearFragment();
		return fragment;
	}

	public EphemerisSunYearFragment() {
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {

		View rootView = inflater.inflate(R.layout.fragment_ephemeris_sun_year, container, false);
		// The listeners and the task use the views found here, so they must exist before onResume
		// attaches the model listener.
		listView = (ListView) rootView.findViewById(R.id.ephemeris_sun_times_item_list);

		progressBar = (ProgressBar)rootView.findViewById(R.id.ephemeris_progress_bar);

		modelListener = new DataModelListener() {
			// Key of the task this listener last started; it is separate from the static
			// lastCacheKey, which is set only when a task finishes.
			private String lastKey = "";

			@Override
			public void onDataChanged(final SunMoonDataModel model) {

				TimeZone tz = model.getTimeZone();
				// Keeps the shared formatter in the model's zone so row dates and times read as
				// local to the location.
				time.switchTimezone(tz.getID());
				calendar.setTimeZone(tz);
				calendar.setTimeInMillis(model.getTimestamp());
				// Truncates the model time to local midnight so it matches a row's dayStart
				// exactly.
				calendar.set(calendar.get(Calendar.YEAR), calendar.get(Calendar.MONTH), calendar.get(Calendar.DAY_OF_MONTH), 0, 0, 0);
				// Calendar.set with six fields leaves milliseconds unchanged, so they are zeroed
				// separately for the exact match against dayStart.
				calendar.set(Calendar.MILLISECOND, 0);
				long selectedTime = calendar.getTimeInMillis();

				// Moves the same calendar to January 1 midnight of that year; milliseconds are
				// already zero from the step above.
				calendar.set(calendar.get(Calendar.YEAR), Calendar.JANUARY, 1, 0, 0, 0);

				double latitude = model.getLocation().getLatitude();
				double longitude = model.getLocation().getLongitude();

				long yearStart = calendar.getTimeInMillis();

				// Must match the key format in doInBackground, or cached data would never be
				// reused.
				String newKey = latitude + "_" + longitude + "_" + calendar.get(Calendar.YEAR) + "_" + tz.getID();
				// A recreated view has no adapter while the static cache may still hold this key's
				// year; the cache is reattached at once and the selection reset to -1, so the
				// block below finds the row again and scrolls to it.
				if (newKey.equals(lastCacheKey) && listView.getAdapter() == null && EphemerisSunYearFragment.this.cachedYearData != null) {
					Logger.log("EphemerisSunYearFragment.onModelChange(): getting new adapter from cache");
					progressBar.setVisibility(View.GONE);
					listView.setAdapter(new YearListAdapter(getActivity(), R.layout.list_item_ephemeris_year_sun, R.id.ephemeris_item_1, EphemerisSunYearFragment.this.cachedYearData));
					selectedPosition = -1;
				}

				// The same year and place are already shown, so only the selected row is looked up
				// and moved; moved is true only when the matching row differs from the current
				// selection.
				if (newKey.equals(lastCacheKey) && listView.getAdapter() != null) {
					boolean moved = false;
					int itemCount = listView.getAdapter().getCount();
					for (int i = 0 ; i < itemCount ; i++) {
						if (((YearDayEntry)listView.getAdapter().getItem(i)).getDayStart() == selectedTime) {
							moved = i != selectedPosition;
							selectedPosition = i;
							break;
						}
					}
					if (moved) {
						((YearListAdapter)listView.getAdapter()).notifyDataSetChanged();
						int start = listView.getFirstVisiblePosition();
						int end = listView.getLastVisiblePosition();
						if (selectedPosition < start || selectedPosition > end) {
							listView.setSelection(selectedPosition);
						}
					}
				} else if (yearTask == null) {
					// No task has been started yet, so one is started for this key.
					Logger.log("EphemerisSunYearFragment.onModelChange(): new task: generating new yearly data ...");
					lastKey = newKey;
					// Fire off a background task that calculates event times for each day
					yearTask = (YearDataTask) new YearDataTask().execute(new YearTaskParams[]{new YearTaskParams(latitude, longitude, yearStart, selectedTime, tz)});
				} else {
					// A different key cancels the existing task and starts a new one; the same key
					// only passes the newest selected day to the existing task.
					if (!newKey.equals(lastKey)) {
						Logger.log("EphemerisSunYearFragment.onModelChange(): cancelling task: generating new yearly data ...");
						yearTask.cancel(true);
						lastKey = newKey;
						yearTask = (YearDataTask) new YearDataTask().execute(new YearTaskParams[]{new YearTaskParams(latitude, longitude, yearStart, selectedTime, tz)});
					} else {
						Logger.log("EphemerisSunYearFragment.onModelChange(): waiting for existing task to finish, updating latest...");
						yearTask.setSelectedTime(selectedTime);
					}
				}
			}
		};

		// Publishes a time for the tapped cell; taps reach here from rows and also from their text
		// views through performItemClick in getView.
		listView.setOnItemClickListener(new OnItemClickListener() {
			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
									long id) {
				Logger.log("EphemerisSunYearFragment.click(): " + view.getId());
				YearDayEntry day = (YearDayEntry) parent.getItemAtPosition(position);
				long timeToPublish;

				// The rise column publishes only when a rise exists (normal or no-set days) and
				// the set column only when a set exists; any other view publishes the day's local
				// midnight.
				if (view.getId() == R.id.ephemeris_item_2) {
					// rise time selected
					if (day.getState() == RiseSetState.StateNormal || day.getState() == RiseSetState.StateNoSet) {
						timeToPublish = day.getRiseTime();
					} else {
						return;
					}
				} else if (view.getId() == R.id.ephemeris_item_3) {
					// set time selected
					if (day.getState() == RiseSetState.StateNormal || day.getState() == RiseSetState.StateNoRise) {
						timeToPublish = day.getSetTime();
					} else {
						return;
					}
				} else {
					// day start time selected
					timeToPublish = day.getDayStart();
				}
				TimeTickNotifier.getInstance().publishTick(timeToPublish);
			}
		});

		// Re-runs onDataChanged with the shared model so a preference change goes through the same
		// path as a model change.
		preferenceListener = new OnSharedPreferenceChangeListener() {

			@Override
			public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
				Logger.log("EphemerisSunYearFragment.onSharedPreferenceChanged()");
				EphemerisSunYearFragment.this.modelListener.onDataChanged(SunMoonDataModel.getSharedInstance());
			}
		};

		return rootView;
	}

	@Override
	public void onPause() {
		// Both listeners are detached here, so model and preference changes stop reaching the
		// fragment while it is paused.
		SunMoonDataModel.getSharedInstance().removeListener(modelListener);
		PreferenceManager.getDefaultSharedPreferences(getActivity()).unregisterOnSharedPreferenceChangeListener(preferenceListener);
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();
		// Mirrors onPause, so each listener is registered once per resume.
		PreferenceManager.getDefaultSharedPreferences(getActivity()).registerOnSharedPreferenceChangeListener(preferenceListener);
		SunMoonDataModel.getSharedInstance().addListener(modelListener);
	}
}
