/*
 * Shows one row per day of a whole year with moonrise, moonset, phase events and illumination for
 * the shared model's location and time zone. The model listener turns the model timestamp into a
 * local-midnight day and a January 1 start and builds a key from location, year and zone. With
 * that key it reuses the static cached list, re-selects a day in the current list, or starts a
 * MoonYearTask on the thread pool. The task calls computeMoonDay once per day and attaches any
 * principal phase falling in that day; on the UI thread it then installs a MoonYearAdapter and
 * stores the list and key in the static cache. Row and column taps publish a time through
 * TimeTickNotifier, listeners are attached in onResume and removed in onPause, and a running task
 * is cancelled when the view is destroyed.
 */
package com.dorrevan.app.module.ephemeris;

import android.content.Context;
import android.content.SharedPreferences;
import android.graphics.Typeface;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.Spanned;
import android.text.format.DateUtils;
import android.text.format.Time;
import android.text.style.ForegroundColorSpan;
import android.text.style.RelativeSizeSpan;
import android.text.style.StyleSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.ProgressBar;
import android.widget.TextView;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;
import androidx.preference.PreferenceManager;

import com.pririlix.sunsurveyorcore.model.MoonPhaseTable;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.services.TimeTickNotifier;
import com.dorrevan.astronomy.AstronomyUtil;
import com.dorrevan.astronomy.MoonUtil;
import com.dorrevan.proprietary.astronomy.provider.AstroProvider;
import com.dorrevan.proprietary.astronomy.provider.MoonProvider;
import com.dorrevan.view.MoonPhaseView;

import java.util.ArrayList;
import java.util.Calendar;
import java.util.List;
import java.util.Locale;
import java.util.TimeZone;

import logging.Logger;

public class EphemerisMoonYearFragment extends Fragment {

	/**
	 * Static, so the computed year outlives this fragment's view and instance; the model listener
	 * restores it only when cacheKey matches the new key and the list has no adapter yet, as on a
	 * freshly created view.
	 */
	static private List<MoonDayEntry> cachedEntries = null;
	/**
	 * Key of cachedEntries, built as latitude, longitude, year and time-zone ID joined with
	 * underscores; empty until the first task completes, so no computed key matches it before
	 * then.
	 */
	static private String cacheKey = "";

	private ListView listView;
	private ProgressBar progressBar;

	/**
	 * Reused by the model listener to derive the day start and the year start; it is switched to
	 * the model's time zone before each use.
	 */
	private Calendar calendar = Calendar.getInstance();
	private final AstroProvider astronomyProvider = new MoonProvider();

	private SunMoonDataModel.DataModelListener modelListener;

	private SharedPreferences.OnSharedPreferenceChangeListener preferenceListener;

	/**
	 * Shared formatter state for getView; onDataChanged switches it to the model's time zone, so
	 * rows are formatted in that zone rather than the device's.
	 */
	private Time time = new Time();

	/**
	 * Row index of the highlighted day, or -1 for none; written by the task and the model
	 * listener, read by getView on every row.
	 */
	private int selectedPosition = -1;

	/**
	 * Set back to null only in onDestroyView, so after a task finishes it stays non-null and a
	 * later key change goes through the cancel-and-restart branch, where cancelling a finished
	 * task has no effect.
	 */
	private MoonYearTask currentTask = null;

	private static class MoonDayEntry {
		private AstronomyUtil.RiseSetState state;
		private long dayStart, riseTime, setTime;

		private boolean waning;
		private double age, illumination;

		/**
		 * Null unless doInBackground found a principal phase inside this day; getView treats null
		 * as "no phase heading".
		 */
		private MoonPhaseTable.PhaseEntry phaseInfo;

		public double getIllumination() {
			return illumination;
		}

		public MoonDayEntry(AstronomyUtil.RiseSetState state, long dayStart,
							long riseTime, long setTime, boolean waning, double age,
							double illumination) {
			this.state = state;
			this.dayStart = dayStart;
			this.riseTime = riseTime;
			this.setTime = setTime;
			this.waning = waning;
			this.age = age;
			this.illumination = illumination;
		}

		public long getDayStart() {
			return dayStart;
		}

		public double getAge() {
			return age;
		}

		public MoonPhaseTable.PhaseEntry getPhase() {
			return phaseInfo;
		}

		public long getRiseTime() {
			return riseTime;
		}

		public AstronomyUtil.RiseSetState getState() {
			return state;
		}

		public long getSetTime() {
			return setTime;
		}

		public boolean isWaning() {
			return waning;
		}

		public void setPhase(MoonPhaseTable.PhaseEntry phase) {
			this.phaseInfo = phase;
		}
	}

	/**
	 * One task run's input: startMillis is local midnight of January 1 and endMillis is local
	 * midnight of the day to select, both in timeZone.
	 */
	class MoonTaskParams {
		private long startMillis;
		private long endMillis;
		private double latitude;
		private double longitude;
		private TimeZone timeZone;

		public long getStartMillis() {
			return startMillis;
		}

		public long getEndMillis() {
			return endMillis;
		}

		public double getLatitude() {
			return latitude;
		}

		public double getLongitude() {
			return longitude;
		}

		public TimeZone getTimeZone() {
			return timeZone;
		}

		public MoonTaskParams(double latitude, double longitude, long startMillis, long endMillis, TimeZone timeZone) {
			this.latitude = latitude;
			this.longitude = longitude;
			this.startMillis = startMillis;
			this.endMillis = endMillis;
			this.timeZone = timeZone;
		}
	}

	/**
	 * Fields written in doInBackground are read in onPostExecute, which AsyncTask runs on the UI
	 * thread only after the background work has returned.
	 */
	class MoonYearTask extends AsyncTask<MoonTaskParams, Void, List<MoonDayEntry>> {

		/**
		 * startTime is the year start recorded by doInBackground; latestTime stays -1 unless
		 * updateLatestTime is called while the task runs.
		 */
		private long startTime = -1, latestTime = -1;
		private boolean positionChanged = false;
		private int resultIndex = 0;
		private String resultKey = "";

		@Override
		protected List<MoonDayEntry> doInBackground(MoonTaskParams... params) {

			Logger.log("MoonYearTask: doInBackground...");
			List<MoonDayEntry> items = new ArrayList<>();

			MoonTaskParams p = params[0];

			TimeZone timezone = p.getTimeZone();
			double tLat = p.getLatitude();
			double tLon = p.getLongitude();
			long time = p.getStartMillis();
			startTime = time;

			int latestIndex = 0;

			long latest = p.getEndMillis();

			Calendar cal = Calendar.getInstance();
			cal.setTimeZone(timezone);
			cal.setTimeInMillis(time);

			// Gives 365 or 366, because cal is positioned inside the year being built.
			int numDays = cal
					.getActualMaximum(Calendar.DAY_OF_YEAR);

			// Same format as the model listener's key, so once onPostExecute stores it as
			// cacheKey, a later model change with the same place, year and zone re-selects a day
			// instead of recomputing.
			String checkHash = tLat + "_" + tLon + "_"
					+ cal.get(Calendar.YEAR) + "_" + timezone.getID();

			List<MoonPhaseTable.PhaseEntry> phaseRegister = MoonPhaseTable.buildPhaseList(cal.get(Calendar.YEAR));
			for (int i = 0; i < numDays; i++) {
				MoonDayEntry entry = computeMoonDay(time, tLat, tLon, timezone);
				// find if there's a phase for this day
				for (MoonPhaseTable.PhaseEntry phase : phaseRegister) {
					// A phase counts for a day when it lies within [dayStart, dayStart + 24 h],
					// both ends included, so a phase exactly at the next midnight is attached to
					// both days; each day keeps only the first match because of the break.
					if (phase.timeMillis >= entry.getDayStart() && phase.timeMillis <= entry.getDayStart() + DateUtils.DAY_IN_MILLIS) {
						entry.setPhase(phase);
						break;
					}
				}

				items.add(entry);

				// Exact equality works because the listener derives latest from a calendar in the
				// same zone truncated to midnight; if no day matches, latestIndex stays 0 and the
				// first day is selected.
				if (latest == time) {
					latestIndex = i;
				}

				// Adding a calendar day rather than DAY_IN_MILLIS keeps every step at local
				// midnight across daylight-saving changes, which the equality check above depends
				// on.
				cal.add(Calendar.DAY_OF_YEAR, 1);
				time = cal.getTimeInMillis();
			}

			// Kept on the task; onPostExecute applies the selection and the key on the UI thread.
			resultIndex = latestIndex;
			resultKey = checkHash;

			return items;
		}

		@Override
		protected void onPostExecute(List<MoonDayEntry> moonDayEntries) {
			super.onPostExecute(moonDayEntries);

			Logger.log("MoonYearTask: onPostExecute: " + moonDayEntries.size());

			// True when the task's chosen row differs from the highlighted one, e.g.
			// selectedPosition 10 and resultIndex 42.
			positionChanged = (selectedPosition != resultIndex);
			selectedPosition = resultIndex;
			cacheKey = resultKey;

			// release the previously cached entries
			if (cachedEntries != null) {
				// Empties the previous year's list in place; that list is replaced as the view's
				// data a few lines below.
				cachedEntries.clear();
			}

			progressBar.setVisibility(View.GONE);
			listView.setAdapter(new MoonYearAdapter(getActivity(),
					R.layout.list_item_ephemeris_year_moon,
					R.id.ephemeris_item_1,
					moonDayEntries));
			((MoonYearAdapter) listView.getAdapter()).notifyDataSetChanged();

			// Position the list.
			if (latestTime != startTime) {

				// Reached when updateLatestTime supplied a different day during the run, or when
				// it was never called and latestTime is still -1; -1 matches no row, so
				// selectedPosition keeps resultIndex, and positionChanged is forced true in both
				// cases.
				int nPositions = listView.getAdapter().getCount();
				for (int i = 0; i < nPositions; i++) {
					if (((MoonDayEntry)listView.getAdapter().getItem(i)).getDayStart() == latestTime) {
						selectedPosition = i;
						break;
					}
				}

				positionChanged = true;
				Logger.log("MoonYearTask: onPostExecute: finding latest position: " + selectedPosition + " " + positionChanged);
			}

			if (positionChanged) {
				// put the listview into position
				int firstPosition = listView.getFirstVisiblePosition();
				int lastPosition = listView.getLastVisiblePosition();
				// Scrolls only when the selected row lies outside the visible range, so an already
				// visible selection does not make the list jump.
				if (selectedPosition < firstPosition || selectedPosition > lastPosition) {
					// pull the selected one into view
					listView.setSelection(selectedPosition);
				}
			}

			// then transfer to the cached entries
			cachedEntries = moonDayEntries;
		}

		/**
		 * Called on the UI thread by the model listener when the day changes while a task for the
		 * same key is still running; onPostExecute re-selects using this value.
		 */
		public void updateLatestTime(long timeInMillis) {
			latestTime = timeInMillis;
		}

		@Override
		protected void onPreExecute() {
			super.onPreExecute();

			progressBar.setVisibility(View.VISIBLE);
		}
	}

	public static EphemerisMoonYearFragment newInstance() {
		return new EphemerisMoonYearFragment();
	}

	/**
	 * Generate the actual event structure for a day.
	 */
	private MoonDayEntry computeMoonDay(long startMillis, double latitude,
			double longitude, TimeZone timezone) {

		// calcEventTimes yields the rise in events[0], the set in events[1] and a state code in
		// events[2], all for the day starting at startMillis.
		double jdStart = AstronomyUtil.millisToJulianDay(startMillis);
		double[] events = astronomyProvider.calcEventTimes(jdStart,
				latitude, longitude);

		AstronomyUtil.RiseSetState state = AstronomyUtil.toRiseSetState((int) events[2]);

		// pick the reference time for the phase calculation from the rise/set events,
		// depending on which of them exist for this day
		double tJd = jdStart;
		// The reference time is the earlier of rise and set on a normal day, the single existing
		// event when one is missing, and the day start when the moon stays above or below all day;
		// e.g. rise at JD n.6 and set at n.3 gives n.3.
		switch (state) {
			case StateNormal:
				tJd = Math.min(events[0], events[1]);
				break;
			case StateNoRise:
				tJd = events[1];
				break;
			case StateNoSet:
				tJd = events[0];
				break;
			case StateAlwaysAbove:
				break;
			case StateAlwaysBelow:
				break;
		}

		// All three values are evaluated at the same reference time tJd; the bright-limb call
		// takes the longitude with its sign flipped.
		boolean waxing = MoonUtil.isWaxing(tJd);
		double tAge = MoonPhaseTable.toPhaseAngle(MoonUtil.getBrightLimbTilt(
				tJd, latitude, -longitude), waxing);
		double illum = MoonUtil.getIlluminatedFraction(tJd);

		// Rise and set are converted even for states that lack them; getView only formats the
		// times the state says exist.
		return new MoonDayEntry(state, startMillis,
				AstronomyUtil.julianDayToMillis(events[0]),
				AstronomyUtil.julianDayToMillis(events[1]),
				waxing, illum, tAge);
	}

	/**
	 * The superclass inflates each row and fills ephemeris_item_1 from the item's toString;
	 * getView then overwrites that text, the other columns, the backgrounds and the phase view.
	 */
	private class MoonYearAdapter extends ArrayAdapter<MoonDayEntry> {

		public MoonYearAdapter(Context context, int resource,
							   int textViewResourceId, List<MoonDayEntry> objects) {
			super(context, resource, textViewResourceId, objects);
		}

		// we need to override this in order to set the state as appropriate
		@Override
		public View getView(int position, View convertView, final ViewGroup parent) {
			View view = super.getView(position, convertView, parent);

			View barView = view.findViewById(R.id.ephemeris_item_bar);
			TextView t1 = (TextView) view.findViewById(R.id.ephemeris_item_1);
			TextView t2 = (TextView) view.findViewById(R.id.ephemeris_item_2);
			TextView t3 = (TextView) view.findViewById(R.id.ephemeris_item_3);
			TextView t4 = (TextView) view.findViewById(R.id.ephemeris_item_4);

			MoonPhaseView phaseView = (MoonPhaseView) view.findViewById(R.id.ephemeris_item_5);

			boolean selected = position == selectedPosition;

			// Even rows use the light background and odd rows the darker one; a selected row
			// overrides both with the highlighted background.
			boolean light = position % 2 == 0;


			int background = selected ? R.drawable.selector_list_item_background_highlighted : (light ? R.drawable.selector_list_item_background : R.drawable.selector_list_item_background_darker);

			// setting the row state
			view.setBackground(ContextCompat.getDrawable(getActivity(), background));

			// setting the bar state
			MoonDayEntry entry = getItem(position);

			int idleBar = ContextCompat.getColor(getContext(), light ? R.color.theme_list_item_background : R.color.theme_list_item_background_darker);
			int normalBar = ContextCompat.getColor(getContext(), R.color.theme_list_item_pressed);

			// The side bar matches the row background unless the row is selected, when it takes
			// the pressed color.
			barView.setBackgroundColor(selected ? normalBar : idleBar);

			String t1Text = "";
			String t2Text = "";
			String t3Text = "";

			// Formatted in the zone set by the model listener, so the date matches the local
			// midnight stored in dayStart.
			time.set(entry.getDayStart());
			t1Text = FormatUtil.formatDate(getActivity(), time).toString().toUpperCase(Locale.getDefault());

			MoonPhaseTable.PhaseEntry phaseInfo = entry.getPhase();
			String phasePrefix = "";
			boolean isSuperMoon = false;
			if (phaseInfo != null) {
				switch (entry.getPhase().phase) {
					case PhaseNew:
						phasePrefix = getString(R.string.moon_phase_new_moon) + "\n";
						break;

					case PhaseFirstQuarter:
						phasePrefix = getString(R.string.moon_phase_first_quarter) + "\n";
						break;

					case PhaseFull:
						// A full moon is labeled a super moon when getMoonDistance at the exact
						// moment of full moon is at or below 360000.0; otherwise it gets the
						// regular full-moon label.
						double distance = MoonUtil.getMoonDistance(AstronomyUtil.millisToJulianDay(entry.getPhase().timeMillis));
						if (distance <= 360000.0) {
							// super moon
							phasePrefix = getString(R.string.moon_phase_super_moon) + "\n";
							isSuperMoon = true;
						} else {
							// normal full moon
							phasePrefix = getString(R.string.moon_phase_full_moon) + "\n";
						}
						break;

					case PhaseLastQuarter:
						phasePrefix = getString(R.string.moon_phase_last_quarter) + "\n";
						break;
				}
			}

			// The prefix ends in "\n", so spans stop at length - 1 and style only the phase name,
			// not the newline or the date; a 10-character prefix styles indices 0 to 8.
			if (phasePrefix.length() > 0) {
				Spannable text = new SpannableString(phasePrefix + t1Text);
				if (isSuperMoon) {
					text.setSpan(new ForegroundColorSpan(ContextCompat.getColor(getActivity(), R.color.accent)), 0, phasePrefix.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				}

				text.setSpan(new StyleSpan(Typeface.BOLD), 0, phasePrefix.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);
				text.setSpan(new RelativeSizeSpan(1.1f), 0, phasePrefix.length() - 1, Spanned.SPAN_EXCLUSIVE_EXCLUSIVE);

				t1.setText(text, TextView.BufferType.SPANNABLE);
			} else {
				t1.setText(t1Text);
			}

			// t2 is the rise column and t3 the set column; a missing event puts a state label in
			// its column, and always-above or always-below shows the same label in both.
			switch (entry.getState()) {
				case StateAlwaysAbove:
					t2Text = getString(R.string.moon_state_always_above);
					t3Text = getString(R.string.moon_state_always_above);
					break;
				case StateAlwaysBelow:
					t2Text = getString(R.string.moon_state_always_below);
					t3Text = getString(R.string.moon_state_always_below);
					break;
				case StateNoRise:
					t2Text = getString(R.string.moon_state_no_rise);
					time.set(entry.getSetTime());
					t3Text = FormatUtil.formatTime(getActivity(), time).toString();
					break;
				case StateNoSet:
					t3Text = getString(R.string.moon_state_no_set);
					time.set(entry.getRiseTime());
					t2Text = FormatUtil.formatTime(getActivity(), time).toString();
					break;
				case StateNormal:
					time.set(entry.getRiseTime());
					t2Text = FormatUtil.formatTime(getActivity(), time).toString();
					time.set(entry.getSetTime());
					t3Text = FormatUtil.formatTime(getActivity(), time).toString();
					break;
			}

			t2.setText(t2Text);
			t3.setText(t3Text);

			phaseView.setMoonPhase((float) entry.getAge(),
					(float) entry.getIllumination(), entry.isWaning(), false);

			String ageTxt = FormatUtil.formatSignedPercent(entry.getAge(), entry.waning);
			t4.setText(ageTxt);

			// finally, apply the OnClick events
			t1.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					((ListView) parent).performItemClick(view, position, 0L);
				}
			});

			t2.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					((ListView) parent).performItemClick(view, position, 0L);
				}
			});

			t3.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(final View view) {
					((ListView) parent).performItemClick(view, position, 0L);
				}
			});

			return view;
		}

	}

	@Override
	public View onCreateView(final LayoutInflater inflater,
							 final ViewGroup container, final Bundle savedInstanceState) {
		// Only inflates views and builds listeners; no data is loaded until onResume registers the
		// model listener.
		View view = inflater
				.inflate(R.layout.fragment_ephemeris_moon_year, container, false);

		listView = (ListView) view
				.findViewById(R.id.ephemeris_moon_times_item_list);

		progressBar = (ProgressBar) view.findViewById(R.id.ephemeris_progress_bar);

		modelListener = new SunMoonDataModel.DataModelListener() {

			// Key of the task this listener last started, used to tell a repeat request for the
			// same year from a changed one; it starts empty for each created view.
			private String lastKey = "";

			@Override
			public void onDataChanged(final SunMoonDataModel dataModel) {

				final TimeZone timeZone = dataModel.getTimeZone();

				time.switchTimezone(timeZone.getID());
				calendar.setTimeZone(timeZone);

				calendar.setTimeInMillis(dataModel.getTimestamp());
				// Truncates to local midnight; set() leaves milliseconds untouched, hence the
				// separate reset, e.g. 14:37:05.250 becomes 00:00:00.000 of the same day.
				calendar.set(calendar.get(Calendar.YEAR),
						calendar.get(Calendar.MONTH), calendar.get(Calendar.DATE), 0, 0, 0);
				calendar.set(Calendar.MILLISECOND, 0);
				long latestTime = calendar.getTimeInMillis();

				// Moves to January 1 of the same year; milliseconds are already zero from the step
				// above.
				calendar.set(calendar.get(Calendar.YEAR), 0, 1, 0, 0, 0);
				long timeInMillis = calendar.getTimeInMillis();

				double latitude = dataModel.getLocation().getLatitude();
				double longitude = dataModel.getLocation().getLongitude();

				String checkHash = latitude + "_" + longitude + "_"
						+ calendar.get(Calendar.YEAR) + "_" + timeZone.getID();

				// Restores from the cache only when no adapter is attached, as on a newly created
				// view; an attached adapter is already showing data.
				if (checkHash.equals(cacheKey) && listView.getAdapter() == null
						&& cachedEntries != null) {

					Logger.log("EphemerisMoonYearFragment.onModelChange(): getting new adapter from cache");

					progressBar.setVisibility(View.GONE);
					listView.setAdapter(new MoonYearAdapter(getActivity(),
							R.layout.list_item_ephemeris_year_moon,
							R.id.ephemeris_item_1,
							cachedEntries));

					// Reset to -1 so the positioning step below counts the day as changed, redraws
					// and scrolls to it.
					selectedPosition = -1;

				}

				boolean refresh = false;

				// position
				if (checkHash.equals(cacheKey) && listView.getAdapter() != null) {

					// Finds the row whose dayStart equals the model's day; the list redraws and
					// scrolls only when that row differs from the current selection.
					int nPositions = listView.getAdapter().getCount();
					for (int i = 0; i < nPositions; i++) {
						if (((MoonDayEntry)listView.getAdapter().getItem(i)).getDayStart() == latestTime) {
							refresh = i != selectedPosition;
							selectedPosition = i;
							break;
						}
					}

					if (refresh) {
						((MoonYearAdapter) listView.getAdapter()).notifyDataSetChanged();

						// put the listview into position
						int firstPosition = listView.getFirstVisiblePosition();
						int lastPosition = listView.getLastVisiblePosition();
						if (selectedPosition < firstPosition || selectedPosition > lastPosition) {
							// pull the selected one into view
							listView.setSelection(selectedPosition);
						}
					}

				} else {
					// generate data for this year

					if (currentTask == null) {
						// no tasks running

						Logger.log("EphemerisMoonYearFragment.onModelChange(): new task: generating new yearly data ...");

						// Recorded before starting so a repeat of this key while the task runs
						// only updates its target day.
						lastKey = checkHash;
						// THREAD_POOL_EXECUTOR runs the task in parallel rather than queuing it
						// behind other AsyncTasks on the default serial executor.
						currentTask = (MoonYearTask) new MoonYearTask()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new MoonTaskParams(latitude, longitude, timeInMillis, latestTime, timeZone));

					} else if (!checkHash.equals(lastKey)) {
						// we need to cancel the task and launch a new task

						Logger.log("EphemerisMoonYearFragment.onModelChange(): cancelling task: generating new yearly data ...");

						// A task cancelled this way does not reach onPostExecute, so its list is
						// never installed. doInBackground can still finish, but its selection
						// and key are never applied.
						currentTask.cancel(true);

						lastKey = checkHash;
						currentTask = (MoonYearTask) new MoonYearTask()
								.executeOnExecutor(
										AsyncTask.THREAD_POOL_EXECUTOR,
										new MoonTaskParams(latitude, longitude, timeInMillis, latestTime, timeZone));
					} else {
						Logger.log("EphemerisMoonYearFragment.onModelChange(): waiting for existing task to finish, updating latest...");

						// Same key as the running task: no new work; the task re-selects this day
						// when it posts its result.
						currentTask.updateLatestTime(latestTime);
					}
				}

			}
		};

		// Receives plain row taps and the taps forwarded by getView; the tapped view's id decides
		// which time is published.
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
			@Override
			public void onItemClick(final AdapterView<?> adapterView,
									final View view, final int position, final long id) {

				Logger.log("EphemerisMoonYearFragment.click(): " + view.getId());

				MoonDayEntry entry = (MoonDayEntry) adapterView
						.getItemAtPosition(position);

				if (view.getId() == R.id.ephemeris_item_2) {

					// The rise column publishes only when a rise exists (StateNormal or
					// StateNoSet); otherwise the tap does nothing.
					if (entry.getState() == AstronomyUtil.RiseSetState.StateNormal
							|| entry.getState() == AstronomyUtil.RiseSetState.StateNoSet) {
						TimeTickNotifier.getInstance().publishTick(
								entry.getRiseTime());
					} else {
						return;
					}

				} else if (view.getId() == R.id.ephemeris_item_3) {

					// The set column publishes only when a set exists (StateNormal or
					// StateNoRise); otherwise the tap does nothing.
					if (entry.getState() == AstronomyUtil.RiseSetState.StateNormal
							|| entry.getState() == AstronomyUtil.RiseSetState.StateNoRise) {
						TimeTickNotifier.getInstance().publishTick(
								entry.getSetTime());
					} else {
						return;
					}

				} else {
					// simpler action for the general hit
					TimeTickNotifier.getInstance().publishTick(
							entry.getDayStart());
				}

			}
		});

		preferenceListener = new SharedPreferences.OnSharedPreferenceChangeListener() {
			@Override
			public void onSharedPreferenceChanged(
					final SharedPreferences sharedPreferences, final String key) {
				Logger.log("EphemerisMoonYearFragment.onSharedPreferenceChanged()");

				// rerun the model update with the current data
				modelListener.onDataChanged(SunMoonDataModel.getSharedInstance());
			}
		};

		return view;
	}

	@Override
	public void onDestroyView() {
		// A cancelled AsyncTask gets onCancelled instead of onPostExecute, so a running task will
		// not touch this view's list and progress bar; nulling lets the next view start a fresh
		// task.
		if (currentTask != null) {
			currentTask.cancel(true);
			currentTask = null;
		}
		super.onDestroyView();
	}

	@Override
	public void onPause() {
		// remove listeners
		SunMoonDataModel.getSharedInstance().removeListener(modelListener);

		// Mirrors onResume, so neither listener runs while the fragment is paused.
		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.unregisterOnSharedPreferenceChangeListener(preferenceListener);
		
		super.onPause();
	}

	@Override
	public void onResume() {
		super.onResume();

		PreferenceManager.getDefaultSharedPreferences(getActivity())
				.registerOnSharedPreferenceChangeListener(preferenceListener);

		SunMoonDataModel.getSharedInstance().addListener(modelListener);
	}

}
