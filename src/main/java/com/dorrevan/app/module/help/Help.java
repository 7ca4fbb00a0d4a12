/*
 * Hosts the help screen: a toolbar, a scrollable tab strip and a swipe pager whose six help pages
 * are built once in setupPager. The tab strip reads its labels from the pager adapter, so the
 * order of the addFragment calls sets both tab order and titles. For some device languages the
 * screen opens on the videos page. The menu opens the privacy policy, resets the stored tutorial
 * flags or closes the screen. The footer builder and the HTML prefix are shared with the text
 * fragments of this package.
 */
package com.dorrevan.app.module.help;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.View;

import androidx.activity.EdgeToEdge;
import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;
import androidx.core.view.ViewCompat;
import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.preference.PreferenceManager;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.snackbar.Snackbar;
import com.google.android.material.tabs.TabLayout;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.util.WindowInsetsHelper;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

@SuppressWarnings("deprecation")
public class Help extends AppCompatActivity {
    public final static String PRODUCT_LINE = "Sun Surveyor is a product of Pittsburgh, PA, USA";
    public final static String COPYRIGHT_HTML = "<font color=\"white\">Copyright (c) 2011-2025 Sam Carter</font>";

    /**
     * Prefix every text page puts in front of its HTML before parsing it with Html.fromHtml.
     */
    public final static String HTML_OPEN_TAG = "<html><body>";

    /**
     * Pager adapter over two parallel lists: the page at index i is shown under the title at index
     * i. getCount follows the fragments list, so an index past the last added page throws from
     * getItem or getPageTitle.
     */
    static class TabPagerAdapter extends FragmentPagerAdapter {
        private final List<Fragment> fragments = new ArrayList<>();
        private final List<String> titles = new ArrayList<>();

        public TabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
        public int getCount() {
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
         * Both lists grow together, which keeps them aligned and the same length.
         */
        public void addFragment(Fragment fragment, String title) {
            fragments.add(fragment);
            titles.add(title);
        }
    }

    /**
     * Pages are added in the order About, Videos, Tips, Map, What's new, Licenses, so Videos sits
     * at index 1, the index onCreate jumps to. Titles are upper-cased with the device locale.
     */
    private void setupPager(ViewPager pager) {
        TabPagerAdapter adapter = new TabPagerAdapter(getSupportFragmentManager());
        adapter.addFragment(AboutFragment.newInstance(), getString(R.string.tab_help_title_about).toUpperCase(getResources().getConfiguration().locale));
        adapter.addFragment(VideosFragment.newInstance(), getString(R.string.videos).toUpperCase(getResources().getConfiguration().locale));
        adapter.addFragment(UsageHelpFragment.newInstance(), getString(R.string.tab_help_title_tips).toUpperCase(getResources().getConfiguration().locale));
        adapter.addFragment(MapHelpFragment.newInstance(), getString(R.string.tab_help_title_map).toUpperCase(getResources().getConfiguration().locale));
        adapter.addFragment(WhatsNewFragment.newInstance(), getString(R.string.menu_choice_whats_new).toUpperCase(getResources().getConfiguration().locale));
        adapter.addFragment(LicensesFragment.newInstance(), getString(R.string.menu_choice_licenses).toUpperCase(getResources().getConfiguration().locale));
        pager.setAdapter(adapter);
    }

    public static String buildFooterHtml(Context context) {
        int activityVersionCode = 59;
        String version = String.valueOf(activityVersionCode);
        String footer = "<br/><br/>v. " + context.getResources().getText(R.string.version_name) + " (" + version + ")<br/>" +
                PRODUCT_LINE + "<br/>" + COPYRIGHT_HTML;
        return footer;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Content is drawn behind the system bars, so the inset listeners here and in each
        // fragment pad the toolbar top and the page bottoms.
        EdgeToEdge.enable(this);
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_help);
        Toolbar toolbar = (Toolbar) findViewById(R.id.toolbar);
        setSupportActionBar(toolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);

        ViewPager pager = (ViewPager) findViewById(R.id.viewpager);
        if (pager != null) {
            setupPager(pager);

            // Only the language code is compared, so de_DE and de_AT both match "de". These six
            // languages start on index 1, the Videos page, and all others stay on About at index
            // 0.
            String language = getResources().getConfiguration().locale.getLanguage();
            if (new Locale("en").getLanguage().equals(language) ||
                new Locale("sv").getLanguage().equals(language) ||
                new Locale("nl").getLanguage().equals(language) ||
                new Locale("da").getLanguage().equals(language) ||
                new Locale("no").getLanguage().equals(language) ||
                new Locale("de").getLanguage().equals(language)) {
                // Open on the videos tab for these languages
                pager.setCurrentItem(1);
            }
        }

        TabLayout tabLayout = (TabLayout) findViewById(R.id.tabs);
        // Scrollable mode lets the six upper-cased titles run off to the side instead of being
        // squeezed to fit.
        tabLayout.setupWithViewPager(pager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        WindowInsetsHelper.applyDefaultBarColors(this);

        View rootView = findViewById(android.R.id.content);
        // Only the toolbar takes the top inset here. The insets are returned unconsumed, so the
        // fragments' views still receive them and pad their own bottoms.
        ViewCompat.setOnApplyWindowInsetsListener(rootView, (v, insets) -> {
            WindowInsetsHelper.applyTopInsetToToolbar(toolbar, insets);
            return insets;
        });
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        getMenuInflater().inflate(R.menu.menu_help, menu);
        return true;
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case R.id.menu_privacy:
                Intent launchIntent = new Intent(Intent.ACTION_VIEW);
                launchIntent.setData(Uri.parse(getString(R.string.privacy_policy_url)));
                startActivity(launchIntent);
                break;
            case R.id.menu_reset_tutorial:
                // Sets all four tutorial-seen flags to false. commit writes synchronously, so the
                // flags are stored before the confirmation message is made.
                SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(this);
                sharedPrefs.edit()
                        .putBoolean("seen_tutorial_calibration_key", false)
                        .putBoolean("seen_tutorial_info_panel_key", false)
                        .putBoolean("seen_tutorial_map_key", false)
                        .putBoolean("seen_tutorial_time_machine_key", false)
                        .commit();
                View layout = findViewById(android.R.id.content);
                Snackbar.make(layout, R.string.tutorial_reset, Snackbar.LENGTH_LONG).show();
                break;
            // The toolbar home button closes this screen.
            case android.R.id.home:
                finish();
                break;
        }

        return true;
    }
}
