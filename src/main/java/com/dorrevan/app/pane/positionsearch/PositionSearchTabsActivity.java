/*
 * Hosts a two-page search screen: a configuration page at position 0 and a results page at
 * position 1, both built in onCreate from the starting intent's search type and last-results flag.
 * When the configuration fragment reports a finished setup, the activity passes that config to the
 * results fragment. When a result is picked, it is sent back to the caller as JSON and the
 * activity finishes. The caller gets RESULT_CANCELED unless a result is chosen.
 */
package com.dorrevan.app.pane.positionsearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.lite.app.pane.positionsearch.PositionSearchConfigFragment;
import com.dorrevan.app.util.WindowInsetsHelper;

import java.util.ArrayList;
import java.util.List;

import logging.Logger;

public class PositionSearchTabsActivity extends AppCompatActivity implements PositionSearchConfigFragment.OnSearchDelegate, PositionSearchResultsFragment.OnSearchResultSelectedListener {

	/**
	 * Keys of intent extras read in onCreate; missing values default to tab 0, search type value 0
	 * and false.
	 */
	public static final String EXTRA_STARTING_TAB = "STARTING_TAB";
	public static final String EXTRA_SEARCH_TYPE = "SEARCH_TYPE";
	public static final String EXTRA_DISPLAY_LAST_RESULTS = "DISPLAY_LAST_RESULTS";

	private ViewPager viewPager;

	private TabLayout tabLayout;

	@Override
	public void onSearchConfigured(PositionSearchConfig config) {
		Logger.log("PositionSearchTabsActivity.onSearch(): ");
		tabLayout.getTabAt(1).select();
		((PositionSearchResultsFragment) getFragment(1)).doSearch(config);
	}

	@Override
	public void onResultSelected(PositionSearchResult selectedResult) {
		Logger.log("PositionSearchTabsActivity.onSearchResultClick(): ");
		Intent returnIntent = new Intent();
		Gson gson = new Gson();
		// The result travels as a Gson JSON string under "resultJson", so the caller must parse it
		// back into a PositionSearchResult.
		returnIntent.putExtra("resultJson", gson.toJson(selectedResult));
		// Replaces the RESULT_CANCELED set during onCreate.
		setResult(RESULT_OK, returnIntent);
		finish();
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		EdgeToEdge.enable(this);
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_position_search_tabs);
		final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
		setSupportActionBar(toolbar);

		getSupportActionBar().setDisplayHomeAsUpEnabled(true);

		Intent startingIntent = getIntent();
		// A missing extra passes 0 to getTypeForValue; types other than the three cases below
		// leave the default title.
		PositionSearchConfig.SearchType searchType = PositionSearchConfig.SearchType.getTypeForValue(startingIntent.getIntExtra(EXTRA_SEARCH_TYPE, 0));
		switch (searchType) {
			case SUN:
				setTitle(getString(R.string.pane_position_search_all) + ": " + getString(R.string.act_details_sun));
				break;
			case MOON:
				setTitle(getString(R.string.pane_position_search_all) + ": " + getString(R.string.act_details_moon));
				break;
			case MILKY_WAY_CENTER:
				setTitle(getString(R.string.pane_position_search_all) + ": " + getString(R.string.milky_way_center));
				break;
			default:
				break;
		}

		int startingTab = startingIntent.getIntExtra(EXTRA_STARTING_TAB, 0);
		boolean displayLastResults = startingIntent.getBooleanExtra(EXTRA_DISPLAY_LAST_RESULTS, false);

		viewPager = (ViewPager) findViewById(R.id.viewpager);
		if (viewPager != null) {
			TabsAdapter adapter = new TabsAdapter(getSupportFragmentManager());
			adapter.addFragment(PositionSearchConfigFragment.createWithArguments(searchType, displayLastResults),
				getString(R.string.position_search_parameters).toUpperCase(getResources().getConfiguration().locale));
			adapter.addFragment(PositionSearchResultsFragment.newInstance(searchType, displayLastResults),
				getString(R.string.gen_results).toUpperCase(getResources().getConfiguration().locale));
			viewPager.setAdapter(adapter);
			// A limit of 3 covers both pages, so neither fragment is torn down when off screen and
			// getFragment can still reach the results page.
			viewPager.setOffscreenPageLimit(3); // Don't unload any of the tabs
		}

		tabLayout = (TabLayout) findViewById(R.id.tabs);
		tabLayout.setupWithViewPager(viewPager);
		tabLayout.setTabMode(TabLayout.MODE_FIXED);
		// The starting tab is applied only when it is not 0 and the pager exists.
		if (startingTab != 0 && viewPager != null) {
			tabLayout.getTabAt(startingTab).select();
		}

		// Set up front so leaving by Back or Up reports a cancel.
		setResult(RESULT_CANCELED);

		WindowInsetsHelper.applyDefaultBarColors(this);
		
		final AppCompatActivity activity = this;
		// The button container and results list are looked up on every insets pass rather than
		// cached, so the bottom inset is applied to them wherever they are found at that time.
		ViewCompat.setOnApplyWindowInsetsListener((ViewGroup) findViewById(android.R.id.content), (v, insets) -> {
			WindowInsetsHelper.applyTopInsetToToolbar(toolbar, insets);
			
			ViewGroup content = (ViewGroup) activity.findViewById(android.R.id.content);
			ViewGroup buttonContainer = content.findViewById(R.id.search_button_container);
			WindowInsetsHelper.applyBottomInsetToGroup(buttonContainer, insets);
			
			View resultsList = content.findViewById(R.id.position_search_results_list);
			WindowInsetsHelper.applyBottomInsetToView(resultsList, insets);

			return insets;
		});
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		switch (item.getItemId()) {
			case android.R.id.home:
				// Up finishes with the result already set, normally RESULT_CANCELED; every menu
				// item is reported as handled.
				finish();
				break;
		}

		return true;
	}

	public Fragment getFragment(int position) {
		// Valid positions are 0 and 1, matching the order of addFragment calls.
		return (Fragment) ((FragmentStatePagerAdapter)viewPager.getAdapter()).instantiateItem(viewPager, position);

	}

	//
	// Support classes
	//

	static class TabsAdapter extends FragmentStatePagerAdapter {

		/**
		 * Parallel lists: entry i of titles labels entry i of fragments, and addFragment keeps
		 * them in step.
		 */
		private final List<Fragment> fragments = new ArrayList<>();
		private final List<String> titles = new ArrayList<>();

		public TabsAdapter(FragmentManager fm) {
			super(fm);
		}

		@Override
		public int getCount() {
			// The page count is the number of added fragments; g and v index the same lists.
			return fragments.size();
		}

		@Override
		public CharSequence getPageTitle(int position) {
			return titles.get(position);
		}

		@Override
		public Fragment getItem(int position) {
			return fragments.get(position);
		}

		/**
		 * The call order fixes each page's position.
		 */
		public void addFragment(Fragment fragment, String title) {
			fragments.add(fragment);
			titles.add(title);
		}
	}

}
