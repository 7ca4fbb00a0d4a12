/*
 * Hosts a two-tab search for positions of the sun, moon or Milky Way center, with search
 * parameters on tab 0 and results on tab 1, and hands one chosen result back to the caller. Intent
 * extras set the search type, whether the last results are shown again, and the tab to open first.
 * onCreate builds both fragments in that order into the pager. The parameters fragment reports a
 * search through onSearch, which switches to the results tab and gives that fragment the config. A
 * click on a result ends the activity with the result serialized to JSON.
 */
package com.dorrevan.lite.app.pane.positionsearch;

import android.content.Intent;
import android.os.Bundle;
import android.view.MenuItem;

import androidx.appcompat.app.ActionBar;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.t_2;
import androidx.viewpager.widget.ViewPager;

import logging.Logger;

import com.google.android.material.tabs.TabLayout;
import com.google.gson.Gson;
import com.pririlix.sunsurveyorlite.R;

import java.util.ArrayList;
import java.util.List;

public class PositionSearchTabsActivity extends AppCompatActivity implements SearchParamsFragment.SearchListener,
        SearchResultsFragment.ResultClickListener {

    /**
     * Holds the search type as an int; onCreate reads it with a default of 0 and passes it to
     * getTypeForValue like any other value.
     */
    public static final String EXTRA_SEARCH_TYPE = "SEARCH_TYPE";
    public static final String EXTRA_DISPLAY_LAST_RESULTS = "DISPLAY_LAST_RESULTS";
    /**
     * Holds the index of the tab to open first; 0 or no extra leaves the pager on the parameters
     * tab.
     */
    public static final String EXTRA_STARTING_TAB = "STARTING_TAB";

    private ViewPager viewPager;
    private TabLayout tabLayout;

    @Override
    public void onSearchResultClick(PositionSearchResult pResult) {

        Logger.log("PositionSearchTabsActivity.onSearchResultClick(): ");

        Intent result = new Intent();
        Gson gson = new Gson();
        String json = gson.toJson(pResult);
        result.putExtra("resultJson", json);
        setResult(RESULT_OK, result);
        finish();
    }

    @Override
    public void onSearch(PositionSearchConfig pSearchConfig) {

        Logger.log("PositionSearchTabsActivity.onSearch(): ");

        // Index 1 is the results tab only because onCreate adds the results fragment second.
        TabLayout.Tab tab = tabLayout.getTabAt(1);
        tab.select();
        SearchResultsFragment resultsFragment = (SearchResultsFragment)getFragment(1);
        resultsFragment.performSearch(pSearchConfig);
    }

    /**
     * Gets the fragment at a pager index by asking the pager's adapter for that item, since the
     * activity keeps no references of its own; onSearch uses it to reach the results fragment.
     */
    public Fragment getFragment(int pviewPagerIdx) {

        t_2 helper;

        helper = (t_2)viewPager.getAdapter();

        return (Fragment)helper.instantiateItem(viewPager, pviewPagerIdx);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {

        String title;
        int startingTab;

        PositionSearchConfig.SearchType searchType;
        boolean displayLastResults;
        TabsPagerAdapter tabsPagerAdapter;

        final ActionBar actionBar;

        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_position_search_tabs);

        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);

        actionBar = getSupportActionBar();
        actionBar.Y(true);

        Intent startingIntent = this.getIntent();
        searchType = PositionSearchConfig.SearchType.getTypeForValue(startingIntent.getIntExtra(EXTRA_SEARCH_TYPE, 0));
        // Search types other than these three leave the activity's default title.
        switch (searchType) {

            case SUN:
                title = getString(R.string.pane_position_search_all) + ": " + getString(R.string.act_details_sun);
                setTitle(title);
                break;

            case MOON:
                title = getString(R.string.pane_position_search_all) + ": " + getString(R.string.act_details_moon);
                setTitle(title);
                break;

            case MILKY_WAY_CENTER:
                title = getString(R.string.pane_position_search_all) + ": " + getString(R.string.milky_way_center);
                setTitle(title);
                break;
        }

        startingTab = startingIntent.getIntExtra(EXTRA_STARTING_TAB, 0);
        displayLastResults = startingIntent.getBooleanExtra(EXTRA_DISPLAY_LAST_RESULTS, false);

        // Set up the ViewPager with the sections adapter.
        viewPager = (ViewPager) findViewById(R.id.viewpager);
        if (viewPager != null) {

            tabsPagerAdapter = new TabsPagerAdapter(getSupportFragmentManager());
            tabsPagerAdapter.addFragment(SearchParamsFragment.newInstance(searchType, displayLastResults),
                    getString(R.string.position_search_parameters).toUpperCase(getResources().getConfiguration().locale));

            tabsPagerAdapter.addFragment(SearchResultsFragment.newInstance(searchType, displayLastResults),
                    getString(R.string.gen_results).toUpperCase(getResources().getConfiguration().locale));

            viewPager.setAdapter(tabsPagerAdapter);
            // With only two pages, a limit of 3 keeps both fragments alive, so the results
            // fragment survives while the parameters tab is shown.
            viewPager.setOffscreenPageLimit(3);
        }

        tabLayout = (TabLayout) findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_FIXED);
        // Tab 0 is already selected by default, so it is skipped; without a pager there are no
        // tabs to select.
        if ((startingTab != 0) && (viewPager != null)) {

            TabLayout.Tab tab = tabLayout.getTabAt(startingTab);
            tab.select();
        }

        // Sets the default result, so leaving by Up or Back without picking a result reports
        // cancellation.
        setResult(RESULT_CANCELED);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // app icon in action bar clicked; go home
        switch(item.getItemId()) {
            case android.R.id.home:
                finish();
                return true;

            default:
                return true;
        }
    }

    /**
     * Keeps fragments and titles in parallel lists that only addFragment fills, so one index
     * selects both; the order of the addFragment calls fixes the tab order.
     */
    static class TabsPagerAdapter extends t_2 {

        private final List<Fragment> mFragments = new ArrayList<>();
        private final List<String> mTitles = new ArrayList<>();

        public TabsPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return mFragments.size();
        }

        @Override
        public CharSequence getPageTitle(int position) {
            return mTitles.get(position);
        }

        @Override
        public Fragment getItem(int position) {
            return mFragments.get(position);
        }

        public void addFragment(Fragment fragment, String title) {
            mFragments.add(fragment);
            mTitles.add(title);
        }
    }
}
