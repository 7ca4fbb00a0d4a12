/*
 * Shows one result of a position search inside a pane, lets the user step back and forward through
 * the stored results, and moves the app's time to the chosen result. Either search button opens a
 * search screen. onActivityResult parses the returned JSON into a task, and onResume runs that
 * task before redrawing, so the new selection is already in place when refreshContent and
 * updateResultNavigation draw it. The shown result is kept in selectedResult and is located in the
 * list owned by PositionSearchManager. Results appear only when the manager's stored location key
 * matches the data model's current location. Listeners for data and experience changes are held
 * only between onResume and onPause.
 */
package com.dorrevan.app.pane.positionsearch;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.text.format.Time;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import androidx.fragment.app.Fragment;

import com.google.gson.Gson;
import com.pririlix.sunsurveyorcore.model.SunMoonDataModel;
import com.pririlix.sunsurveyorcore.utility.FormatUtil;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityListManager;
import com.dorrevan.app.services.TimeTickNotifier;
import com.dorrevan.experience.LocationExperience;
import com.dorrevan.experience.LocationExperienceManager;
import com.dorrevan.experience.PreferenceManagerProxy;
import logging.Logger;

import java.util.List;
import java.util.Locale;

public class PositionSearchPaneFragment extends Fragment implements SunMoonDataModel.DataModelListener, LocationExperienceManager.LocationExperienceChangeObserver {
    /**
     * Request code shared by every launch of the search screens from this pane; onActivityResult
     * checks for it.
     */
    public final static int REQUEST_CODE_SEARCH = 34;
    private Runnable resumeTask = null;
    /**
     * The result on screen, or null when none is chosen; its place in the manager's list is found
     * with indexOf to set the arrows.
     */
    private PositionSearchResult selectedResult;
    private Time localTime = new Time();
    private long lastTimeMillis = -1;
    private String currentSearchKey = ""; // location key of the current data model location
    /**
     * Reused to format the shown result's time in the data model's time zone.
     */
    Time resultTime = new Time();

    /**
     * Empty state: clears the number, shows the no-results text, and greys out and disables both
     * arrows so they cannot be tapped.
     */
    private void showNoResults()
    {
        TextView numberText = (TextView) getView().findViewById(R.id.pane_position_search_result_number);
        numberText.setText("");
        TextView dateText = ((TextView) getView().findViewById(R.id.pane_position_search_result_date));
        dateText.setText(R.string.gen_no_results);
        ImageButton backButton = (ImageButton) getView().findViewById(R.id.pane_position_search_back_button);
        int disabledButton = getResources().getColor(R.color.theme_disabled_button);
        backButton.setColorFilter(disabledButton);
        backButton.setEnabled(false);
        ImageButton forwardButton = (ImageButton) getView().findViewById(R.id.pane_position_search_forward_button);
        forwardButton.setColorFilter(disabledButton);
        forwardButton.setEnabled(false);
    }

    /**
     * Draws newResult and enables the arrows from its position in the manager's list. When
     * newResult is null or not in the list but results exist, the first result is chosen and
     * stored in selectedResult. Example with three results: position 0 gives back off and forward
     * on, position 1 gives both on, and position 2 gives back on and forward off. With no results
     * the selection is cleared and the empty state is shown.
     */
    private void updateResultNavigation(PositionSearchResult newResult)
    {
        List<PositionSearchResult> results = PositionSearchManager.getInstance().getResults();
        int currentPos = -1;
        int maxPos = -1;
        if (results != null && newResult != null)
        {
            currentPos = results.indexOf(newResult);
            maxPos = results.size()-1;
        }

        boolean hasResults = results != null && results.size() > 0;
        // default to first result.
    	if (hasResults && currentPos == -1)
    	{
    		newResult = results.get(0);
            selectedResult = newResult;
            currentPos = 0;
            maxPos = results.size()-1;
    	}

    	if (hasResults)
    	{
    		boolean previousEnabled = currentPos > 0;
    		boolean nextEnabled = currentPos < maxPos && currentPos >= 0;
    		
    		// enable the back and forward buttons according to the position in the results
    		ImageButton backButton = (ImageButton) getView().findViewById(R.id.pane_position_search_back_button);
    		backButton.setColorFilter(previousEnabled ? getResources().getColor(R.color.accent) : getResources().getColor(R.color.theme_disabled_button));
    		backButton.setEnabled(previousEnabled);
    		ImageButton forwardButton = (ImageButton) getView().findViewById(R.id.pane_position_search_forward_button);
    		forwardButton.setColorFilter(nextEnabled ? getResources().getColor(R.color.accent) : getResources().getColor(R.color.theme_disabled_button));
    		forwardButton.setEnabled(nextEnabled);

    		TextView numberText = (TextView) getView().findViewById(R.id.pane_position_search_result_number);
    		// The shown number comes from the result's own index plus one, not from its position
    		// in the list.
    		numberText.setText(String.valueOf(newResult.getIndex()+1) + ".");
    		
    		// The time zone is switched before set, so the millis are shown as wall time at the
    		// data model's location.
    		resultTime.switchTimezone(SunMoonDataModel.getSharedInstance().getTimeZoneId());
    		resultTime.set(newResult.getTimeMillis());
            CharSequence date = FormatUtil.formatDate(getActivity(), resultTime);
            date = date.toString().toUpperCase(Locale.getDefault());
            date += " " + FormatUtil.formatTime(getActivity(), resultTime);
    		TextView dateText = ((TextView) getView().findViewById(R.id.pane_position_search_result_date));
    		dateText.setText(date);
    	}
    	else
    	{
    		selectedResult = null;
    		showNoResults();
    	}
    }

    /**
     * Rebuilds the location key from the data model. The results group is shown only when this key
     * equals the location of the last search and that search has results; otherwise the initial
     * search group is shown and the selection is cleared.
     */
    private void refreshContent()
    {
        // check current search location
        currentSearchKey = PhotoOpportunityListManager.buildLocationKey(SunMoonDataModel.getSharedInstance().getLocation().getLatitude(), SunMoonDataModel.getSharedInstance().getLocation().getLongitude());

        // if it matches the location of the last search and there are results, display the selected result
        if(currentSearchKey.equals(PositionSearchManager.getInstance().getLocation()) && PositionSearchManager.getInstance().hasResults())
        {
            ((TextView) getView().findViewById(R.id.pane_position_search_results_title)).setText(R.string.gen_search_results);
            getView().findViewById(R.id.pane_position_search_initial_group).setVisibility(View.GONE);
            getView().findViewById(R.id.pane_position_search_result_group).setVisibility(View.VISIBLE);
            updateResultNavigation(selectedResult);
        }
        else
        {
            // otherwise, display the initial search screen
            selectedResult = null;
            getView().findViewById(R.id.pane_position_search_initial_group).setVisibility(View.VISIBLE);
            getView().findViewById(R.id.pane_position_search_result_group).setVisibility(View.GONE);
        }

    }

    @Override
    public void willChangeExperience(LocationExperience newExperience)
    {
    }

    /**
     * Shows the upgrade overlay over the pane unless the experience enables all info panels, then
     * redraws. onResume also calls this method, and it does nothing while the view does not exist.
     */
    @Override
    public void didChangeExperience(LocationExperience currentExperience)
    {
        Logger.log("PositionSearchPaneFragment.didChangeExperience: " + currentExperience.isAllInfoPanelsEnabled());

        if (getView() != null)
        {
            if (currentExperience.isAllInfoPanelsEnabled())
            {
                getView().findViewById(R.id.upgrade_button_overlay).setVisibility(View.GONE);
            }
            else
            {
                getView().findViewById(R.id.upgrade_button_overlay).setVisibility(View.VISIBLE);
            }
            refreshContent();
        }
    }

    /**
     * Refreshes only when a result is selected and the location has moved away from the searched
     * one, which swaps the pane back to the initial screen; other data changes leave the shown
     * result as it is.
     */
    @Override
    public void onDataChanged(SunMoonDataModel dataModel)
    {
        // set currentSearchKey to the new location
        currentSearchKey = PhotoOpportunityListManager.buildLocationKey(dataModel.getLocation().getLatitude(), dataModel.getLocation().getLongitude());

        if (selectedResult != null && !currentSearchKey.equals(PositionSearchManager.getInstance().getLocation()))
        {
            refreshContent();
        }
    }

    @Override
    public void onActivityResult(int requestCode, int resultCode, Intent data)
    {
        super.onActivityResult(requestCode, resultCode, data);

        Logger.log("PositionSearchPaneFragment.onActivityResult(): called: request: " + requestCode + " result:" + resultCode + " data:" + data);
    	// Masking to the low 16 bits also matches a code delivered through the host activity,
    	// where the fragment framework packs its own index into the upper bits.
    	if (requestCode == REQUEST_CODE_SEARCH || (requestCode & 0xFFFF) == REQUEST_CODE_SEARCH)
    	{
            Logger.log("PositionSearchPaneFragment.onActivityResult():  checking resultCode..." + resultCode + " " + (resultCode == Activity.RESULT_OK) + " data: " + data);

            // Only a successful return carrying the resultJson extra is used; other returns leave
            // the pane unchanged.
            if (resultCode == Activity.RESULT_OK && data.getExtras().getString("resultJson") != null)
            {
                final String resultJson = data.getStringExtra("resultJson");
                final PositionSearchResult result =
                        new Gson().fromJson(resultJson, PositionSearchResult.class);

                // the selected result is applied when the fragment resumes
                Logger.log("PositionSearchPaneFragment.onActivityResult(): setting time from search result in resume task.");
                // Deferred because onResume runs after this callback; by then the listeners are
                // registered and the view can redraw with the new selection.
                resumeTask = new Runnable() {
                    @Override
                    public void run() {
                        selectedResult = result;
                        // Publishing the tick moves the app's current time to the result's time.
                        TimeTickNotifier.getInstance().publishTick(result.getTimeMillis());
                    }
                };
            }
    	}
    }

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        View view = inflater.inflate(R.layout.pane_position_search, container, false);
        view.findViewById(R.id.lite_pane_unlock_button).setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View view)
            {
                // open the market link of the full version
                getActivity().startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse(getActivity().getResources().getString(R.string.link_market_full))));
               }
        });

        // Both search buttons open the same list screen with the same request code.
        View.OnClickListener jumpToListener = new View.OnClickListener()
        {
            public void onClick(View view)
    		{
                Logger.log("clicked");
                Intent jumpTo = new Intent(getActivity(), PositionSearchList.class);
                startActivityForResult(jumpTo, REQUEST_CODE_SEARCH);
    		}
    	};
    	view.findViewById(R.id.pane_position_search_button).setOnClickListener(jumpToListener);
        view.findViewById(R.id.pane_position_search_button_2).setOnClickListener(jumpToListener);

    	view.findViewById(R.id.pane_position_search_list_button).setOnClickListener(new View.OnClickListener()
    	{
            public void onClick(View view)
    		{
                // Opens the tabbed search on tab 1 with the last search's type and asks it to show
                // the last results.
                Intent jumpTo = new Intent(getActivity(), PositionSearchTabsActivity.class);
                jumpTo.putExtra("SEARCH_TYPE", PositionSearchManager.getInstance().getConfig().getSearchType().getValue());
                jumpTo.putExtra("STARTING_TAB", 1);
                jumpTo.putExtra("DISPLAY_LAST_RESULTS", true);
                startActivityForResult(jumpTo, REQUEST_CODE_SEARCH);
    		}
    	});

        view.findViewById(R.id.pane_position_search_back_button).setOnClickListener(new View.OnClickListener()
        {
    		public void onClick(View ev)
    		{
                List<PositionSearchResult> results = PositionSearchManager.getInstance().getResults();

                // indexOf gives -1 when nothing is selected, which fails the check below, as does
                // the first result, which has no previous one.
                int currentPos = results.indexOf(selectedResult);
                if (currentPos > 0)
                {
                	PositionSearchPaneFragment.this.selectedResult = results.get(currentPos-1);
                    TimeTickNotifier.getInstance().publishTick(selectedResult.getTimeMillis());
                    PositionSearchPaneFragment.this.updateResultNavigation(selectedResult);
                }
    		}
    	});

        view.findViewById(R.id.pane_position_search_forward_button).setOnClickListener(new View.OnClickListener()
        {
    		public void onClick(View ev)
    		{
                List<PositionSearchResult> results = PositionSearchManager.getInstance().getResults();

                int currentPos = results.indexOf(selectedResult);
                // The -1 test matters here: without it an unselected pane would jump to the first
                // result.
                if (currentPos != -1 && currentPos < results.size()-1)
                {
                	PositionSearchPaneFragment.this.selectedResult = results.get(currentPos+1);
                    TimeTickNotifier.getInstance().publishTick(selectedResult.getTimeMillis());
                    PositionSearchPaneFragment.this.updateResultNavigation(selectedResult);
                }
    		}
    	});
    	
        // tap on the result, update the current time.
    	view.findViewById(R.id.position_search_result_text_container).setOnClickListener(new View.OnClickListener()
        {
            public void onClick(View view)
            {
                // Tapping the result sets the app's time back to the shown result's time.
                if (selectedResult != null)
                {
                    TimeTickNotifier.getInstance().publishTick(selectedResult.getTimeMillis());
                }
            }
        });

    	return view;
    }

    @Override
    public void onPause()
    {
        super.onPause();
        Logger.log("PositionSearchPaneFragment.onPause()");
        // Pairs with the registration in onResume, so a paused pane does not react to data or
        // experience changes.
        SunMoonDataModel.getSharedInstance().removeListener(this);
        LocationExperienceManager.getInstance().removeExperienceObserver(this);
    }

    @Override
    public void onResume()
    {
        super.onResume();
        SunMoonDataModel.getSharedInstance().addListener(this);

        LocationExperienceManager.getInstance().addExperienceObserver(this);
        Logger.log("PositionSearchPaneFragment.onResume(): resumeTask : " + resumeTask);
        // run the task left by onActivityResult, if any
        if (resumeTask != null)
        {
            resumeTask.run();
            // Cleared after one run, so a later resume does not apply the same result again.
            resumeTask = null;
        }
        
        // Both branches end in refreshContent; the experience path first sets the upgrade overlay.
        if (PreferenceManagerProxy.isStandardPreferences())
        {
                refreshContent();
        }
        else
        {
            didChangeExperience(LocationExperienceManager.getInstance().getCurrentExperience());
        }
    }
}
