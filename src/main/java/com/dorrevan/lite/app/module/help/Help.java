package com.dorrevan.lite.app.module.help;

import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;

import androidx.annotation.Nullable;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.lite.app.AnalyticsTracker;

import java.util.ArrayList;
import java.util.List;

public class Help extends AppCompatActivity {

    public static final String HTML_OPEN_TAG = "<html><body>";
    public static final String TAGLINE_TEXT = "Sun Surveyor is a product of Pittsburgh, PA, USA";
    public static final String COPYRIGHT_HTML = "<font color=\"white\">" + "Copyright (c)" + " 2011-2022 Jane Doe" + "</font>";

    public static String versionText(final Context context) {
        String buildText = "";
        try {
            // If the package lookup throws NameNotFoundException, buildText stays empty and only
            // the version name is shown, with no parenthesised build number.
            final int build = context.getPackageManager().getPackageInfo(context.getPackageName(), 0).versionCode;
            buildText = " (" + build + ")";
        } catch (final PackageManager.NameNotFoundException ignored) {
        }
        return "<br/><br/>v. "
                + context.getResources().getText(R.string.version_name)
                + buildText
                + "<br/>"
                + TAGLINE_TEXT
                + "<br/>"
                + COPYRIGHT_HTML;
    }

    /**
     * The order of the addFragment calls fixes the tab order: About, Videos, Tips, Map, What's
     * New, Licenses. Titles are upper-cased with the configuration locale, so casing follows the
     * user's language rules. The adapter is set on the pager only after all six pages are added.
     */
    private void setupPages(final ViewPager viewPager) {
        final FragmentManager fragmentManager = getSupportFragmentManager();
        final TabPagerAdapter adapter = new TabPagerAdapter(fragmentManager);
        adapter.addFragment(AboutFragment.newInstance(), getString(R.string.tab_help_title_about).toUpperCase(getResources().getConfiguration().locale));
        adapter.addFragment(VideosFragment.newInstance(), getString(R.string.videos).toUpperCase(getResources().getConfiguration().locale));
        adapter.addFragment(TipsFragment.newInstance(), getString(R.string.tab_help_title_tips).toUpperCase(getResources().getConfiguration().locale));
        adapter.addFragment(MapHelpFragment.newInstance(), getString(R.string.tab_help_title_map).toUpperCase(getResources().getConfiguration().locale));
        adapter.addFragment(WhatsNewFragment.newInstance(), getString(R.string.menu_choice_whats_new).toUpperCase(getResources().getConfiguration().locale));
        adapter.addFragment(LicensesFragment.newInstance(), getString(R.string.menu_choice_licenses).toUpperCase(getResources().getConfiguration().locale));
        viewPager.setAdapter(adapter);
    }

    @Override
    protected void onCreate(@Nullable final Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.activity_help);
        final Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        // getSupportActionBar returns the toolbar installed on the line above, which is what makes
        // the up arrow appear on it.
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        final ViewPager viewPager = (ViewPager) findViewById(R.id.viewpager);
        // Pages are only built when the layout contains the pager.
        if (viewPager != null) {
            setupPages(viewPager);
        }

        final TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // The tab strip takes its labels from the adapter's getPageTitle. Scrollable mode lets six
        // upper-case titles overflow sideways instead of being squeezed.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);
    }

    @Override
    public boolean onCreateOptionsMenu(final Menu menu) {
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(final MenuItem item) {
        switch (item.getItemId()) {
            // This is the toolbar up arrow enabled in onCreate; finishing returns to the previous
            // screen.
            case android.R.id.home:
                finish();
                break;
            case R.id.menu_privacy:
                final Intent browserIntent = new Intent(Intent.ACTION_VIEW);
                browserIntent.setData(Uri.parse(getString(R.string.privacy_policy_url)));
                startActivity(browserIntent);
                break;
            case R.id.menu_reset_tutorial:
                AnalyticsTracker.logEvent("Action_Tutorial_Reset");
                // All four flags are written false in one edit so every tutorial shows again.
                // commit writes synchronously, so the reset is stored before the confirmation
                // snackbar appears.
                PreferenceManager.getDefaultSharedPreferences(this)
                        .edit()
                        .putBoolean("seen_tutorial_calibration_key", false)
                        .putBoolean("seen_tutorial_info_panel_key", false)
                        .putBoolean("seen_tutorial_map_key", false)
                        .putBoolean("seen_tutorial_time_machine_key", false)
                        .commit();
                Snackbar.make(findViewById(android.R.id.content), R.string.tutorial_reset, Snackbar.LENGTH_LONG).show();
                break;
        }
        // Every item is reported as handled, including ids not matched above.
        return true;
    }

    /**
     * Keeps two parallel lists, fragments and titles, so that one position indexes both. getItem
     * hands back the instances created up front in setupPages rather than creating new ones.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(final FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
            return fragments.size();
        }

        @Override
        public CharSequence getPageTitle(final int position) {
            return titles.get(position);
        }

        @Override
        public Fragment getItem(final int position) {
            return fragments.get(position);
        }

        /**
         * Appends to both lists together; adding to only one would make getCount and getPageTitle
         * disagree.
         */
        public void addFragment(final Fragment fragment, final String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }
}
