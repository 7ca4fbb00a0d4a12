/*
 * Hosts the ephemeris screen: a scrollable tab strip over a nine-page ViewPager whose pages are
 * child fragments built by the inner adapter. onPause writes the page index to a static field and
 * onCreateView reads it back, so the chosen tab survives view and fragment recreation for the life
 * of the process. onResume decides whether the activity may rotate freely or stays in its current
 * orientation. onPageSelected, onPageScrolled and onPageScrollStateChanged share three counters,
 * which let a drag past either end of the pager jump to the opposite end.
 */
package com.dorrevan.app.module.ephemeris;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
import android.os.Handler;
import android.view.Display;
import android.view.LayoutInflater;
import android.view.Surface;
import android.view.View;
import android.view.ViewGroup;
import android.view.WindowManager;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentPagerAdapter;
import androidx.viewpager.widget.ViewPager;

import com.google.android.material.tabs.TabLayout;
import com.pririlix.sunsurveyorcore.utility.ActivityLocationSettings;
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityListFragment;

import app.prefs.SettingsManager;

public class EphemerisFragment extends Fragment implements ViewPager.OnPageChangeListener {

    // save the page select for next time the view is in focus
    private static int lastPageIndex = 0;

    /**
     * Assigned in onCreateView; onPause and onPageScrollStateChanged rely on it having been set
     * there.
     */
    private ViewPager viewPager;

    public static EphemerisFragment newInstance() {
        return new EphemerisFragment();
    }

    /**
     * The no-argument constructor binds to the looper of the thread that creates the fragment; it
     * is used only to defer the wrap-around page change.
     */
    private Handler handler = new Handler();
    /**
     * All three are reset together when a drag begins. minScrolledPage only shrinks until that
     * reset, so its starting -2 keeps the wrap check false for any idle state reached before the
     * first user drag, such as the restore to lastPageIndex.
     */
    private int dragStartPage = 0, settledPage = -1,  minScrolledPage = -2;

    /**
     * Records the page the pager settles on; a drag that ends where it began leaves this equal to
     * dragStartPage.
     */
    @Override
    public void onPageSelected(int position) { settledPage = position; }
    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the leftmost page on screen, so it drops below the current page only while
        // the user pulls toward the previous page; keeping the minimum records whether that ever
        // happened during the drag.
        minScrolledPage = Math.min(minScrolledPage, position);
    }



    /*
    ** Remembers the current tab page so it is restored when the view is created again.
    */
    @Override
    public void onPause() {
        lastPageIndex = viewPager.getCurrentItem();
        super.onPause();
    }



    /**
     * FragmentPagerAdapter keeps created pages in the child fragment manager, so getItem runs only
     * the first time a position is needed. getCount, getItem and getPageTitle must agree on
     * positions 0–8.
     */
    class EphemerisPagerAdapter extends FragmentPagerAdapter {
        public EphemerisPagerAdapter(FragmentManager fm) { super(fm); }

        @Override
        public int getCount() {
            // Must match the cases in getItem and getPageTitle; a position with no case yields a
            // null fragment and an empty title.
            return 9;
        }

        @Override
        public Fragment getItem(int i) {
            Fragment fragment = null;

            switch (i) {
                case 0:  fragment = SunEphemerisFragment.newInstance(); break;
                case 1:  fragment = MoonDetailsFragment.newInstance(); break;
                case 2:  fragment = MilkyWayFragment.newInstance(); break;
                case 3:  fragment = PhotoOpportunityListFragment.newInstance(); break;

                case 4:  fragment = EphemerisSunYearFragment.newInstance(); break;
                // Positions 5 and 8 reuse one list fragment class, told apart by the body
                // argument.
                case 5:  fragment = EphemerisListFragment.newInstance(EphemerisListFragment.EphemerisBody.SUN); break;
                case 6:  fragment = EphemerisMoonYearFragment.newInstance(); break;
                case 7:  fragment = MoonPhasesFragment.newInstance(); break;
                case 8:  fragment = EphemerisListFragment.newInstance(EphemerisListFragment.EphemerisBody.MOON); break;
            }

            return  fragment;
        }

        @Override
        public CharSequence getPageTitle(int position) {
            // Positions 4, 5, 6 and 8 join a body label and a year or day label in parentheses;
            // with labels "Sun" and "Year" the result is "SUN (YEAR)". Every title is upper-cased
            // with the current configuration locale.
            String pageTitle = "";

            switch (position){
                case 0: pageTitle = getString(R.string.act_details_sun).toUpperCase(getResources().getConfiguration().locale); break;
                case 1: pageTitle = getString(R.string.act_details_moon).toUpperCase(getResources().getConfiguration().locale); break;
                case 2: pageTitle = getString(R.string.milky_way).toUpperCase(getResources().getConfiguration().locale); break;
                case 3: pageTitle = getString(R.string.photo_opportunities).toUpperCase(getResources().getConfiguration().locale); break;

                case 4: pageTitle = (getString(R.string.act_details_sun)+" ("+getString(R.string.year)+")").toUpperCase(getResources().getConfiguration().locale); break;
                case 5: pageTitle = (getString(R.string.act_details_sun)+" ("+getString(R.string.day)+")").toUpperCase(getResources().getConfiguration().locale); break;
                case 6: pageTitle = (getString(R.string.act_details_moon)+" ("+getString(R.string.year)+")").toUpperCase(getResources().getConfiguration().locale); break;
                case 7: pageTitle = getString(R.string.act_details_moon_phases).toUpperCase(getResources().getConfiguration().locale); break;
                case 8: pageTitle = (getString(R.string.act_details_moon)+" ("+getString(R.string.day)+")").toUpperCase(getResources().getConfiguration().locale); break;
            }

            return pageTitle;
        }
    }


    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }


    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {

        View view = inflater.inflate(R.layout.fragment_ephemeris, container, false);

        viewPager = view.findViewById(R.id.viewpager);
        EphemerisPagerAdapter pagerAdapter = new EphemerisPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(pagerAdapter);
        // Restores the page saved by onPause; because lastPageIndex is static, a new instance also
        // opens on it.
        viewPager.setCurrentItem(lastPageIndex, true);
        // Registers this fragment for the three page callbacks that drive the wrap-around.
        viewPager.setOnPageChangeListener(this);

        TabLayout tabLayout = view.findViewById(R.id.tabs);
        // Builds one tab per adapter page from getPageTitle; scrollable mode lets nine tabs
        // overflow horizontally instead of squeezing.
        tabLayout.setupWithViewPager(viewPager);
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

        return view;
    }



    @Override
    public void onResume() {
        super.onResume();

        // When this returns false, the size switch below still allows free rotation for LARGE and
        // XLARGE screens.
        boolean isTablet = ActivityLocationSettings.isLargeScreen(getResources().getConfiguration().screenLayout);

        // leave the orientation to the user on tablets or when the override setting is on
        if (SettingsManager.getInstance().isOverrideNeverLockOrientation() || isTablet) {
            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
        }
        else {
            // Masks the layout bits down to the size class.
            int screenSize = getResources().getConfiguration().screenLayout &
                    Configuration.SCREENLAYOUT_SIZE_MASK;
            switch (screenSize) {
                case Configuration.SCREENLAYOUT_SIZE_LARGE:
                case Configuration.SCREENLAYOUT_SIZE_XLARGE:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
                    break;

                // Smaller screens: hold the activity in the orientation it shows now, read from
                // the default display's rotation.
                default:

                    WindowManager windowManager = (WindowManager) getActivity().getSystemService(Context.WINDOW_SERVICE);
                    Display display = windowManager.getDefaultDisplay();

                    switch (display.getRotation()) {
                        case Surface.ROTATION_0:
                            // NOSENSOR ignores the rotation sensor, so the device's natural
                            // orientation stays in place.
                            getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
                            break;

                        case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
                            // Here the display is already rotated; a wider-than-tall screen is
                            // held in landscape and stays so.
                            if (display.getWidth() > display.getHeight()) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            break;

                        // Same width-versus-height test as the quarter turns, so a device whose
                        // natural orientation is landscape stays landscape when upside down.
                        case Surface.ROTATION_180:
                            if (display.getWidth() > display.getHeight()) {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
                            } else {
                                getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
                            }
                            break;
                    }

                    break;
            }
        }
    }



    @SuppressLint("NewApi")
    @Override
    public void onPageScrollStateChanged(int state) {

        // Detects a drag that ends on the page where it started without scrolling below it; at
        // either end of the pager this becomes a jump to the other end.
        switch (state) {
            case ViewPager.SCROLL_STATE_IDLE: {
                // True only after a drag that settled back on its starting page and never reported
                // a lower position. Example: on page 8, a pull toward a page 9 that does not exist
                // keeps position at 8, so all three are 8 and the pager wraps to 0. On page 0, any
                // drag that returns to page 0 keeps all three at 0 and jumps to page 8.
                if (dragStartPage == settledPage && dragStartPage == minScrolledPage) {
                    final int pagerAdapterCount = viewPager.getAdapter().getCount();
                    final boolean wrapToStart = (settledPage == pagerAdapterCount - 1);
                    final boolean leftFling = (settledPage == 0);

                    if (wrapToStart || leftFling) {
                        // Posted rather than called directly, so the page change runs after this
                        // callback returns.
                        handler.post(new Runnable() {
                            @Override
                            public void run() {
                                // The scroll started here ends on a page other than dragStartPage,
                                // so its own idle state does not trigger a second wrap.
                                viewPager.setCurrentItem(wrapToStart ? 0 : viewPager.getAdapter().getCount() - 1, true);
                            }
                        });
                    }
                }
                break;
            }

            case ViewPager.SCROLL_STATE_DRAGGING:
                // Each new drag resets all three counters to the page the drag starts from.
                dragStartPage = settledPage = minScrolledPage = viewPager.getCurrentItem();
                break;

            case ViewPager.SCROLL_STATE_SETTLING:
                break;
        }
    }
}
