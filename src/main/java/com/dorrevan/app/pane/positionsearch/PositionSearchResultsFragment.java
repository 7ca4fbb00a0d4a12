/*
 * Lists the results of one position search type (sun, moon or Milky Way center) and reports a
 * tapped result to the host through OnSearchResultSelectedListener. onCreate reads the type and
 * two display flags from the fragment arguments. doSearch starts a search on PositionSearchManager
 * whose callbacks show a spinner and rewrite the flags, and displaySearchResults picks one of
 * three adapters by type to fill the list. On resume the fragment either redraws the manager's
 * last results, when their type matches, or shows the spinner. It receives result changes from the
 * manager only while resumed.
 */
package com.dorrevan.app.pane.positionsearch;

import android.content.Context;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.TextView;

import androidx.annotation.NonNull;
import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import app.prefs.SettingsManager;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.view.MoonPhaseView;
import logging.Logger;

import java.util.List;
import java.util.Locale;

public class PositionSearchResultsFragment extends Fragment implements PositionSearchManager.ResultsListener
{
    private static final String KEY_SEARCH_TYPE = "searchType";
	private static final String KEY_DISPLAY_LAST_RESULTS = "displayLastResults";
	/**
	 * Set while a search runs, so a re-created fragment shows the spinner rather than an empty
	 * list.
	 */
	private static final String KEY_DISPLAY_SPINNER = "displaySpinner";
	private PositionSearchConfig.SearchType searchType = null;
	/**
	 * Static, so shared by all instances. Each fragment created with arguments stores its type
	 * here, and one created without arguments takes the type of the latest such fragment, or SUN
	 * before any.
	 */
	private static PositionSearchConfig.SearchType defaultSearchType = PositionSearchConfig.SearchType.SUN;
	private boolean displayLastResults = false;
	private boolean displaySpinner = false;
    /**
     * Shared by all three adapters; displaySearchResults sets its time zone before any row is
     * drawn.
     */
    private Time time = new Time();
    
    private ListView resultsList;
    private View sunHeader;
    private View moonHeader;
    private View milkyWayHeader;
    /**
     * Replaced by a new adapter on each call of displaySearchResults that matches a search type.
     */
    private ArrayAdapter resultsAdapter;
    /**
     * Host activity, set in onAttach when it implements the interface; list taps are forwarded to
     * it.
     */
    private OnSearchResultSelectedListener resultListener;

    /**
     * Without arguments, onCreate falls back to defaultSearchType and both display flags stay
     * false.
     */
    public static PositionSearchResultsFragment newInstance()
    {
        return new PositionSearchResultsFragment();
    }
    
    /**
     * The type is stored by enum name and read back with valueOf in onCreate; displayLastResults
     * makes onResume redraw the manager's last results.
     */
    public static PositionSearchResultsFragment newInstance(PositionSearchConfig.SearchType searchType, boolean displayLastResults)
    {
        PositionSearchResultsFragment fragment = new PositionSearchResultsFragment();
        Bundle args = new Bundle();
        args.putString(KEY_SEARCH_TYPE, searchType.name());
        args.putBoolean(KEY_DISPLAY_LAST_RESULTS, displayLastResults);
        fragment.setArguments(args);
        return fragment;
    }

    public PositionSearchResultsFragment()
    {
    }
    
    //
    // Result adapters that return the item view for each type of search
    //
    private class SunResultsAdapter extends ArrayAdapter<PositionSearchResult>
    {
        /**
         * textViewResourceId names the date field, so ArrayAdapter first fills it with the item's
         * text and getView then replaces it.
         */
        public SunResultsAdapter(android.content.Context context, int resource, int textViewResourceId, java.util.List<PositionSearchResult> objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * The base adapter inflates or reuses the row. This method then sets the alternating
         * background, the one-based number, the short date and time, the azimuth and the signed
         * altitude. Example: position 0 gets the number 1. and the plain selector, and position 1
         * gets 2. and the darker one.
         */
        @NonNull
        @Override
	    public View getView(int collapseRow, View convertView, ViewGroup parent)
	    {
            PositionSearchResult result = (PositionSearchResult) resultsList.getAdapter().getItem(collapseRow);

	    	View v = super.getView(collapseRow, convertView, parent);
	    
	    	boolean even = collapseRow % 2 == 0;
	    	int drawable = even ? R.drawable.selector_list_item_background : R.drawable.selector_list_item_background_darker;
	        v.setBackground(ContextCompat.getDrawable(PositionSearchResultsFragment.this.getActivity(), drawable));
	        
	        // update the search number
	        TextView index = (TextView) v.findViewById(R.id.position_search_item_0);
	        index.setText(String.valueOf(collapseRow+1) + ".");

            // date
            TextView date = (TextView) v.findViewById(R.id.position_search_item_1);

            // time already carries the location's time zone from displaySearchResults, so only the
            // millis are set here.
            time.set(result.getTimeMillis());
            CharSequence dateText = FormatUtil.formatMonthDayShort(getActivity(), time);
            dateText = dateText.toString().toUpperCase(Locale.getDefault());
            dateText  = dateText + "\n" + FormatUtil.formatTime(getActivity(), time);
            date.setText(dateText);

            // azimuth
            String azimuth;
            // Azimuth comes from getTrueAzimuth when the settings ask for true north, otherwise
            // from getAzimuth.
            if (SettingsManager.getInstance().isUseTrueNorth())
            {
                azimuth = FormatUtil.formatDegrees(result.getTrueAzimuth());
            }
            else
            {
                azimuth = FormatUtil.formatDegrees(result.getAzimuth());
            }
            TextView item = (TextView) v.findViewById(R.id.position_search_item_2);
            item.setText(azimuth);

            // altitude
            String altitude = FormatUtil.formatSignedDegrees(result.getAltitude());

            item = (TextView) v.findViewById(R.id.position_search_item_3);
            item.setText(altitude);

            return v;
	    }
    }
    
    /**
     * Same columns as the sun adapter but with a full date, plus the illumination and a drawn moon
     * phase.
     */
    private class MoonResultsAdapter extends ArrayAdapter<PositionSearchResult>
    {
        public MoonResultsAdapter(android.content.Context context, int resource, int textViewResourceId, java.util.List<PositionSearchResult> objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        /**
         * Builds a moon row in the same steps as the sun row, then appends the illumination text
         * and sets up the phase view.
         */
        @NonNull
        @Override
	    public View getView(int collapseRow, View convertView, ViewGroup parent)
	    {
            PositionSearchResult result = (PositionSearchResult) resultsList.getAdapter().getItem(collapseRow);

	    	View v = super.getView(collapseRow, convertView, parent);
	    
	    	boolean even = collapseRow % 2 == 0;
	    	int drawable = even ? R.drawable.selector_list_item_background : R.drawable.selector_list_item_background_darker;
	        v.setBackground(ContextCompat.getDrawable(PositionSearchResultsFragment.this.getActivity(), drawable));
	        
	        // update the search number
	        TextView index = (TextView) v.findViewById(R.id.position_search_item_0);
	        index.setText(String.valueOf(collapseRow+1) + ".");

            // date
            TextView date = (TextView) v.findViewById(R.id.position_search_item_1);

            // Uses formatDate rather than the short month-day form used by the other two adapters.
            time.set(result.getTimeMillis());
            CharSequence dateText = FormatUtil.formatDate(getActivity(), time);
            dateText = dateText.toString().toUpperCase(Locale.getDefault());
            dateText  = dateText + "\n" + FormatUtil.formatTime(getActivity(), time);
            date.setText(dateText);

            // azimuth
            String azimuth;
            if (SettingsManager.getInstance().isUseTrueNorth())
            {
                azimuth = FormatUtil.formatDegrees(result.getTrueAzimuth());
            }
            else
            {
                azimuth = FormatUtil.formatDegrees(result.getAzimuth());
            }
            TextView item = (TextView) v.findViewById(R.id.position_search_item_2);
            item.setText(azimuth);

            // altitude
            String altitude = FormatUtil.formatSignedDegrees(result.getAltitude());

            item = (TextView) v.findViewById(R.id.position_search_item_3);
            item.setText(altitude);

        	// percent illum + is waxing
            item = (TextView) v.findViewById(R.id.position_search_item_4);
        	StringBuilder builder = new StringBuilder();
        	builder.append(FormatUtil.formatPercent(result.getIllumination()));
        	// A trailing + marks a waxing moon and a trailing - a waning one.
        	builder.append(result.isWaxing() ? "+" : "-");
            item.setText(builder.toString());

        	// phase image
        	MoonPhaseView itemPhase = (MoonPhaseView) v.findViewById(R.id.position_search_item_5);
            // The full moon image is set as the base before setMoonPhase applies the illumination,
            // the bright limb rotation and the waxing flag.
            itemPhase.setImageResource(R.drawable.moon_full_256);
            itemPhase.setMoonPhase((float) result.getIllumination(), (float) result.getBrightLimbRotation(), result.isWaxing(), false);

            return v;
	    }
    }
    
    /**
     * Same columns as the sun adapter: number, short date and time, azimuth and signed altitude.
     */
    private class MilkyWayResultsAdapter extends ArrayAdapter<PositionSearchResult>
    {
        public MilkyWayResultsAdapter(Context context, int resource, int textViewResourceId, List<PositionSearchResult> objects)
        {
            super(context, resource, textViewResourceId, objects);
        }

        @NonNull
        @Override
	    public View getView(int collapseRow, View convertView, ViewGroup parent)
	    {
            PositionSearchResult result = (PositionSearchResult) resultsList.getAdapter().getItem(collapseRow);
	    	View v = super.getView(collapseRow, convertView, parent);

            boolean even = collapseRow % 2 == 0;
            int drawable = even ? R.drawable.selector_list_item_background : R.drawable.selector_list_item_background_darker;
            v.setBackground(ContextCompat.getDrawable(PositionSearchResultsFragment.this.getActivity(), drawable));

	        // update the search number
	        TextView index = (TextView) v.findViewById(R.id.position_search_item_0);
	        index.setText(String.valueOf(collapseRow+1) + ".");
	        
	        // date
	        TextView date = (TextView) v.findViewById(R.id.position_search_item_1);
	        
	        // set item date based on location timezone
            time.set(result.getTimeMillis());
            CharSequence dateText = FormatUtil.formatMonthDayShort(getActivity(), time);
            dateText = dateText.toString().toUpperCase(Locale.getDefault());
            dateText  = dateText + "\n" + FormatUtil.formatTime(getActivity(), time);
            date.setText(dateText);
	        
	        // azimuth
        	String azimuth;
        	if (SettingsManager.getInstance().isUseTrueNorth())
        	{
        		azimuth = FormatUtil.formatDegrees(result.getTrueAzimuth());
        	}
        	else
        	{
        		azimuth = FormatUtil.formatDegrees(result.getAzimuth());
        	}
	        TextView item = (TextView) v.findViewById(R.id.position_search_item_2);
            item.setText(azimuth);

        	// altitude
        	String altitude = FormatUtil.formatSignedDegrees(result.getAltitude());

	        item = (TextView) v.findViewById(R.id.position_search_item_3);
	        item.setText(altitude);

            return v;
	    }
    }

    /**
     * Receives result changes from the manager while registered between onResume and onPause, and
     * redraws the list before saving the flags.
     */
    @Override
    public void onResultsChanged(List<PositionSearchResult> results)
    {
    	Logger.log("PositionSearchResultsFragment.onSearchResult(): " + results.size());

    	displaySearchResults(results);
    	
        // After results arrive, a rebuilt view shows the last results rather than the spinner.
        // Nothing is stored when the fragment has no arguments.
        if (getArguments() != null)
        {
            getArguments().putBoolean(KEY_DISPLAY_SPINNER, false);
            getArguments().putBoolean(KEY_DISPLAY_LAST_RESULTS, true);
        }
    }
    
    /**
     * Must be called while the view exists. It hides the spinner, then shows either the list with
     * a new adapter for searchType or the no-results text. If searchType matches none of the three
     * cases, resultsAdapter keeps whatever it held before.
     */
    public void displaySearchResults(List<PositionSearchResult> results)
    {
        Logger.log("PositionSearchResultsFragment.displaySearchResults(): " + results.size());

    	// Switched before any row is drawn, so every adapter formats times in the location's time
    	// zone.
    	time.switchTimezone(SunMoonDataModel.getSharedInstance().getTimeZoneId());
    	
	    getView().findViewById(R.id.position_search_results_progress_bar).setVisibility(View.GONE);
        if (results.size() > 0)
        {
	        // display the results for the search type
	        getView().findViewById(R.id.position_search_no_search_results_text).setVisibility(View.GONE);
        	switch(searchType)
	        {
	        	case SUN:
	        		resultsAdapter = new SunResultsAdapter(getActivity(), R.layout.list_item_position_search_sun, R.id.position_search_item_1, results);
	        		break;
	        	case MOON:
	        		resultsAdapter = new MoonResultsAdapter(getActivity(), R.layout.list_item_position_search_moon, R.id.position_search_item_1, results);
	        		break;
	        	case MILKY_WAY_CENTER:
	        		resultsAdapter = new MilkyWayResultsAdapter(getActivity(), R.layout.list_item_position_search_mwc, R.id.position_search_item_1, results);
	        		break;
	        }
        	
            if (resultsAdapter != null)
            {
            	resultsList.setVisibility(View.VISIBLE);
            	resultsList.setAdapter(resultsAdapter);
            	resultsAdapter.notifyDataSetChanged();
            }
        }
        else
        {
        	// display no search results
	        resultsList.setVisibility(View.GONE);
	        getView().findViewById(R.id.position_search_no_search_results_text).setVisibility(View.VISIBLE);
        }
    }
    
    /**
     * Starts an asynchronous search. Its callback only toggles the spinner and the saved flags;
     * the list is filled by displaySearchResults, which is reached from onResultsChanged or
     * onResume.
     */
    public void doSearch(PositionSearchConfig config)
    {
    	Logger.log("PositionSearchResultsFragment.doSearch(): " + ((getView() == null)));

        PositionSearchManager.getInstance().searchAsync(config, new PositionSearchManager.SearchCallback()
                {
                    @Override
                    public void onSearchStarted()
                    {
                        Logger.log("onPositionSearchPreExecute() view null? " + (getView() == null));
                        // The callback may run when the view is gone; view changes are then
                        // skipped, but the flags are still saved.
                        if (getView() != null)
                        {
                            getView().findViewById(R.id.position_search_results_progress_bar).setVisibility(View.VISIBLE);
                            resultsList.setVisibility(View.GONE);
                            getView().findViewById(R.id.position_search_no_search_results_text).setVisibility(View.GONE);
                        }

                        // stored in the arguments so the state is restored on resume
                        if (getArguments() != null)
                        {
                            getArguments().putBoolean(KEY_DISPLAY_SPINNER, true);
                            getArguments().putBoolean(KEY_DISPLAY_LAST_RESULTS, false);
                        }
                    }

                    @Override
                    public void onSearchComplete(List<PositionSearchResult> results)
                    {
                        Logger.log("onPositionSearchPostExecute(): got results: " + results.size());

                        // The arguments bundle is kept by the framework when the fragment is
                        // re-created, so onCreate reads these flags back.
                        if (getArguments() != null)
                        {
                            getArguments().putBoolean(KEY_DISPLAY_SPINNER, false);
                            getArguments().putBoolean(KEY_DISPLAY_LAST_RESULTS, true);
                        }
                    }
                }
        );
    }
    
    @Override
    public void onAttach(Context context)
    {
        super.onAttach(context);
        Logger.log("PositionSearchResultsFragment.onAttach()");

        // The listener is taken from the context only when the context implements the interface.
        if (context instanceof OnSearchResultSelectedListener)
        {
            resultListener = (OnSearchResultSelectedListener) context;
        }
    }
    
	/**
	 * Enum.valueOf throws IllegalArgumentException for a name that is not a SearchType constant.
	 */
	@Override
	public void onCreate(Bundle savedInstanceState)
	{
        Logger.log("PositionSearchResultsFragment.onCreate()");

		// get the search type from the arguments
        super.onCreate(savedInstanceState);
		if (getArguments() != null)
        {
			searchType = PositionSearchConfig.SearchType.valueOf(getArguments().getString(KEY_SEARCH_TYPE));
            // Stored as the static default for later fragments created without arguments.
            defaultSearchType = searchType;

            displayLastResults = getArguments().getBoolean(KEY_DISPLAY_LAST_RESULTS, false);
            displaySpinner = getArguments().getBoolean(KEY_DISPLAY_SPINNER, false);
        }
		else
		{
			searchType = defaultSearchType;
		}

        Logger.log("PositionSearchResultsFragment: created: " + searchType);
	}

    /**
     * Starts with the spinner and no-results text hidden, keeps the list and header views, and
     * shows only the header for this type; onResume decides what appears next.
     */
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        Logger.log("PositionSearchResultsFragment.onCreateView()");

        View rootView = inflater.inflate(R.layout.fragment_position_search_results, container, false);
        rootView.findViewById(R.id.position_search_results_progress_bar).setVisibility(View.GONE);
        rootView.findViewById(R.id.position_search_no_search_results_text).setVisibility(View.GONE);

        resultsList = (ListView) rootView.findViewById(R.id.position_search_results_list);
        moonHeader = rootView.findViewById(R.id.position_search_results_moon_header);
        milkyWayHeader = rootView.findViewById(R.id.position_search_results_mwc_header);
        sunHeader = rootView.findViewById(R.id.position_search_results_sun_header);

        // Set up the ListView item click listeners
        resultsList.setOnItemClickListener(
                new ListView.OnItemClickListener()
                {
                    @Override
                    public void onItemClick(AdapterView<?> arg0, View view, int position, long index)
                    {
                    	// get result from adapter
                        PositionSearchResult result = (PositionSearchResult) resultsList.getAdapter().getItem(position);

                        // Forwards the tapped result to the host activity captured in onAttach.
                        resultListener.onResultSelected(result);
                    }
                }
        );
        
        // Setup headers for search types
        switch (searchType)
        {
        	case SUN:
        		sunHeader.setVisibility(View.VISIBLE);
        		moonHeader.setVisibility(View.GONE);
        		milkyWayHeader.setVisibility(View.GONE);
        		break;
        	case MOON:
        		sunHeader.setVisibility(View.GONE);
        		moonHeader.setVisibility(View.VISIBLE);
        		milkyWayHeader.setVisibility(View.GONE);
        		break;
        	case MILKY_WAY_CENTER:
        		sunHeader.setVisibility(View.GONE);
        		moonHeader.setVisibility(View.GONE);
        		milkyWayHeader.setVisibility(View.VISIBLE);
        		break;
        }

        return rootView;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Logger.log("PositionSearchResultsFragment.onPause()");

        // Stops result updates while paused; onResume registers again.
        PositionSearchManager.getInstance().removeListener(this);
    }
    
    /**
     * displayLastResults wins over displaySpinner. Last results are redrawn only when the
     * manager's last search has this fragment's type, so a tab of another type keeps its empty
     * state. The listener is added only after this redraw.
     */
    @Override
    public void onResume()
    {
        super.onResume();
        Logger.log("PositionSearchResultsFragment.onResume()");

        if(displayLastResults)
        {
	        if(PositionSearchManager.getInstance().getConfig() != null &&
                    PositionSearchManager.getInstance().getConfig().getSearchType() == searchType)
	        {
                // show the results of the last search
	        	displaySearchResults(PositionSearchManager.getInstance().getResults());
	        }
        }
        else if(displaySpinner)
        {
            getView().findViewById(R.id.position_search_results_progress_bar).setVisibility(View.VISIBLE);
            resultsList.setVisibility(View.GONE);
            getView().findViewById(R.id.position_search_no_search_results_text).setVisibility(View.GONE);
        }

        PositionSearchManager.getInstance().addListener(this);
    }

    /**
     * Implemented by the host activity to receive the row tapped in the list.
     */
    public interface OnSearchResultSelectedListener
    {
        void onResultSelected(PositionSearchResult result);
    }
}
