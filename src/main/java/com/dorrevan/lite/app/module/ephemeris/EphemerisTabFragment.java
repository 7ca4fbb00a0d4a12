/*
 * Hosts the lite build's ten-tab ephemeris pager and gates most tabs behind an upgrade overlay.
 * onCreateView builds a scrollable TabLayout over a child-fragment adapter, restores the tab that
 * onPause saved in the static lastPage, and registers this fragment as the page listener. Pages 0,
 * 4, 5 and 9 stay open. Selecting any other page, or resuming on one, shows the overlay and, for
 * pages 3, 6, 7 and 8, disables that page's list. Three drag fields, fed by onPageScrolled,
 * onPageSelected and onPageScrollStateChanged, detect a drag past either end and wrap the pager
 * around. onResume also frees or locks screen orientation.
 */
package com.dorrevan.lite.app.module.ephemeris;

import android.annotation.SuppressLint;
import android.app.Activity;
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
import com.dorrevan.app.module.ephemeris.EphemerisListFragment;
import com.dorrevan.app.module.ephemeris.EphemerisMoonYearFragment;
import com.dorrevan.app.module.ephemeris.EphemerisSunYearFragment;
import com.dorrevan.app.module.ephemeris.MoonDetailsFragment;
import com.dorrevan.app.module.ephemeris.MoonPhasesFragment;
import com.dorrevan.app.module.ephemeris.MilkyWayFragment;
import com.dorrevan.app.module.ephemeris.SunEphemerisFragment;
import com.dorrevan.app.module.ephemeris.photoopportunity.PhotoOpportunityListFragment;
import logging.Logger;
import app.prefs.SettingsManager;

/**
 * Fragment to show solar ephermeris information.
 */
public class EphemerisTabFragment extends Fragment implements ViewPager.OnPageChangeListener {
	

    private ViewPager viewPager;
    /**
     * Shared by every instance and kept for the life of the process, so a recreated fragment
     * reopens the tab last shown.
     */
    private static int lastPage;
    /**
     * Bound to the looper of the thread that constructs the fragment, normally the main thread.
     * Posted page switches therefore run on that thread after the current listener callback
     * returns.
     */
    private Handler handler = new Handler();

    /**
     * Page current when the latest drag began; it is reset together with selectedPage and
     * minScrolledPage on SCROLL_STATE_DRAGGING.
     */
    private int dragStartPage = 0;
    /**
     * Last page reported by onPageSelected, or the drag-start page; it is -1 until either has
     * happened.
     */
    private int selectedPage = -1;
    /**
     * Lowest position onPageScrolled has reported since the drag began, and it only ever
     * decreases. Its -2 start keeps the idle wrap check false until the first drag resets it.
     */
    private int minScrolledPage = -2;

	/**
	 * Default constructor.
	 */
	public EphemerisTabFragment() { };

    /**
     * Initialize a new instance of the fragment.
     * @return A new instance of the fragment.
     */
    public static EphemerisTabFragment newInstance() {
        return new EphemerisTabFragment();
    }

    /**
     * Set the interactive state of the list view on a given page.
     * @param page Page whose list view is changed.
     * @param interactive Flag is view interactive
     */
    private void setPageInteractive(int page, boolean interactive)
    {
        // Select on which page to disable interactibility
        int viewId = -1;
        // Maps each gated page to the list view inside it; pages 1 and 2 have no entry, so the
        // overlay alone covers them.
        switch(page)
        {
            case 6: // EphemerisMoonYearFragment
                viewId =  R.id.ephemeris_moon_times_item_list;
                break;

            case 7: // MoonPhasesFragment
                viewId =  R.id.ephemeris_moon_phase_list;
                break;

            case 8: // EphemerisListFragment (moon)
                viewId =  R.id.ephemeris_item_list;
                break;

            case 3: // PhotoOpportunityListFragment
                viewId =  R.id.photo_opportunity_list;
                break;

            default:
                viewId = -1;
                break;
        }

        // If we have have a viewId
        if(viewId != -1)
        {

            // Find view
            View view = getView().findViewById(viewId);
            // Searches this fragment's view tree, which holds the child pages. A page not yet
            // created gives null and is skipped; getView() must be non-null when this runs.
            if(view != null)
            {
                Logger.log("EphemerisLiteTabFragment: setting view cliackable: " + interactive);
                // Only clickability follows the flag; focusable and enabled are set false on every
                // call.
                view.setClickable(interactive);
                view.setFocusable(false);
                view.setEnabled(false);
            }
        }

    }

    /**
     * Set the visibility of the Lite upgrade overlay.
     * @param visible Flag is overlay visible
     */
    private void setUpgradeOverlayVisible(boolean visible)
    {
        // Find view
        View view = getView().getRootView().findViewById(R.id.lite_upgrade_overlay);
        // getRootView lets the overlay sit anywhere in the window's hierarchy, not only under this
        // fragment; if it is absent, nothing changes.
        if(view != null)
        {
            // Set visibility
            view.setVisibility(visible ? View.VISIBLE : View.GONE);
        }
    }

    @Override
    public void onPageScrolled(int position, float positionOffset, int positionOffsetPixels) {
        // position is the left page of the visible pair, so it drops below the drag-start page
        // only when the drag moves toward a lower index. For example, dragging left on page 9
        // keeps it at 9.
        minScrolledPage = Math.min(minScrolledPage, position);
    }

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        View root = inflater.inflate(R.layout.fragment_ephemeris, container, false);
        viewPager = (ViewPager) root.findViewById(R.id.viewpager);
        EphemerisTabPagerAdapter adapter = new EphemerisTabPagerAdapter(getChildFragmentManager());
        viewPager.setAdapter(adapter);
        // Selected before the listener is attached on the next line, so no onPageSelected runs for
        // this restore; onResume applies the overlay for it instead.
        viewPager.setCurrentItem(lastPage, true);
        viewPager.setOnPageChangeListener(this);
        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
        // Scrollable mode lets the ten tabs keep their width and scroll, instead of being squeezed
        // to the width of the bar.
        tabLayout.setTabMode(TabLayout.MODE_SCROLLABLE);

		return root;
	}

    @Override
    public void onPause() {
        // Saved on pause so the next onCreateView can restore it; this needs viewPager, so
        // onCreateView must have run first.
        lastPage = viewPager.getCurrentItem();
        super.onPause();
    }

	public void onResume() {
		super.onResume();
		
		boolean isLargeScreen = ActivityLocationSettings.isLargeScreen(getResources().getConfiguration().screenLayout);
		
		
		
		//Leave the orientation to the user when the override setting is ON or on a large screen layout
		if(SettingsManager.getInstance().isOverrideNeverLockOrientation() || isLargeScreen)
		{
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		else
		{
			// Reached only when the override is off and the helper reports no large screen; the
			// size class comes from the screenLayout size bits.
			final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;
			
			switch(screenSize)
			{
				//Resource type is large
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
				{
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					break;
				}
					//Resource type is xlarge
				case 4:
				{
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					break;
				}
					//Smaller or undefined screen sizes: lock based on the current rotation
				default:
				{
					// Locks orientation from the current rotation, so later turns of the device no
					// longer rotate this screen.
					Display display = ((WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay(); 
					final int rotation = display.getRotation();
					
					switch(rotation)
					{
						case Surface.ROTATION_0:
						{
							// NOSENSOR keeps the display in its natural orientation and ignores
							// the sensor.
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
							break;
						}
						case Surface.ROTATION_90:
                        case Surface.ROTATION_270:
						{
							// At 90 or 270 degrees a wider-than-tall display is held in
							// landscape, so the lock is landscape; otherwise portrait.
							if(display.getWidth() > display.getHeight())
							{
								getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							}
							else
							{
								getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							}
							break;
						}
						// Upside-down rotation uses the same width-versus-height test; for
						// example, a 1080x1920 display locks portrait.
						case Surface.ROTATION_180:
						{
							if(display.getWidth() > display.getHeight())
							{
								getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							}
							else
							{
								getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							}
							break;
						}
					}
					break;
				}
			}
			
		}

        // Set upgrade overlay.
        int selectedPage = viewPager.getCurrentItem();

		// Repeats the onPageSelected check for the page shown on resume, because the restore in
		// onCreateView fires no selection callback. The check uses a local copy and leaves the
		// selectedPage field alone. For example, resuming on page 7 shows the overlay and disables
		// the moon phase list.
		if(selectedPage != 0 && selectedPage != 9 && selectedPage != 4 && selectedPage != 5)
		{
            // Set upgrade overlay.
            setUpgradeOverlayVisible(true);

            setPageInteractive(selectedPage, false);
		}
		else
		{
            // Set upgrade overlay.
            setUpgradeOverlayVisible(false);

        }
	}

    @SuppressLint("NewApi")
    @Override
    public void onPageScrollStateChanged(int state)
    {
        // We are only interested in situation, that happens
        // when first page is dragged to right
        // or last page dragged to left.
        // At that time it happens that states
        // dragStartPage, selectedPage
        // and minScrolledPage
        // are all the same.

        switch (state)
        {
            // On settling, the pager wraps only when the drag never moved: the selected page, the
            // lowest scrolled position and the drag-start page all still match.
            case ViewPager.SCROLL_STATE_IDLE:
                boolean pageCalledIsDraggedPage = dragStartPage == selectedPage
                        && dragStartPage == minScrolledPage;
                // Example: on the last page, 9, a left drag keeps position at 9 and selects
                // nothing new, so all three equal 9 and the pager goes to 0. On page 0 a right
                // drag cannot scroll below 0, so it goes to 9.
                boolean pageSelectedIsLastPage = selectedPage == (viewPager
                        .getAdapter().getCount() - 1);
                boolean pageSelectedIsFirstPage = selectedPage == 0;

                // only when swiping dragged first page to right or
                // last page to left
                // we show page by position
                if (pageCalledIsDraggedPage && pageSelectedIsLastPage)
                {
                    // on swiping last to left page switch to first
                    handler.post(new SwitchViewPagerToRunnable(viewPager, 0));
                }
                else if (pageCalledIsDraggedPage && pageSelectedIsFirstPage)
                {
                    // on swiping first to right page switch to last
                    handler.post(new SwitchViewPagerToRunnable(viewPager, viewPager
                            .getAdapter().getCount() - 1));
                }
                break;
            // Each new drag resets all three trackers to the current item, replacing the starting
            // sentinels.
            case ViewPager.SCROLL_STATE_DRAGGING:
                // initialize states by current page
                selectedPage = dragStartPage = minScrolledPage = viewPager
                        .getCurrentItem();
                break;
        }
    }

    @Override
    public void onPageSelected(int position)
    {
        // Feeds the idle wrap check; any real page change during a drag makes this differ from
        // dragStartPage and cancels the wrap.
        selectedPage = position;

        // Set upgrade overlay.
        if(position != 0 && position != 9 && position != 4 && position!= 5)
        {
            // Set upgrade overlay.
            setUpgradeOverlayVisible(true);
            // Disables the newly selected page's list; lists on pages left earlier are not
            // re-enabled here.
            setPageInteractive(position, false);
        }
        else
        {
            // Set upgrade overlay.
            setUpgradeOverlayVisible(false);

        }
    }
	
	/**
	 * Adapter for the ephemeris tab fragment view pager.
	 */
	class EphemerisTabPagerAdapter extends FragmentPagerAdapter
	{
		/**
         * Constructor.
         * @param fm
         */
        public EphemerisTabPagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
		public CharSequence getPageTitle(int position) {
            // Titles are upper-cased in the configuration's locale; combined titles append the
            // year or day label in parentheses after the body's label.
            switch (position) {
                case 0:
                    return getString(R.string.act_details_sun)
                            .toUpperCase(getResources().getConfiguration().locale);
                case 1:
                    return getString(R.string.act_details_moon)
                            .toUpperCase(getResources().getConfiguration().locale);
                case 2:
                    return getString(R.string.milky_way)
                            .toUpperCase(getResources().getConfiguration().locale);
                case 3:
                    return getString(R.string.photo_opportunities)
                            .toUpperCase(getResources().getConfiguration().locale);
                case 4:
                    return (getString(R.string.act_details_sun) + " (" + getString(R.string.year) + ")")
                            .toUpperCase(getResources().getConfiguration().locale);
                case 5:
                    return (getString(R.string.act_details_sun) + " (" + getString(R.string.day) + ")")
                            .toUpperCase(getResources().getConfiguration().locale);
                case 6:
                    return (getString(R.string.act_details_moon) + " (" + getString(R.string.year) + ")")
                            .toUpperCase(getResources().getConfiguration().locale);
                case 7:
                    return getString(R.string.act_details_moon_phases)
                            .toUpperCase(getResources().getConfiguration().locale);
                case 8:
                    return (getString(R.string.act_details_moon) + " (" + getString(R.string.day) + ")")
                            .toUpperCase(getResources().getConfiguration().locale);
                case 9:
                    return getResources().getString(R.string.act_main_menu_upgrade)
                            .toUpperCase(getResources().getConfiguration().locale);
                default:
                    return "";
            }
		}

		@Override
		public int getCount() {
			// Must match the cases in getItem and getPageTitle and the page indices used in
			// setPageInteractive and the overlay checks. Index 9, the last, is the upgrade page
			// and a wrap target.
			return 10;
		}
		
		@Override
		public Fragment getItem(int position) {
            // The pager asks for a page only when the child fragment manager holds none for that
            // position, so each page fragment is built when first needed and then reused.
            switch (position) {
                case 0:
                    return SunEphemerisFragment.newInstance();
                case 1:
                    return MoonDetailsFragment.newInstance();
                case 2:
                    return MilkyWayFragment.newInstance();
                case 3:
                    return PhotoOpportunityListFragment.newInstance();
                case 4:
                    return EphemerisSunYearFragment.newInstance();
                case 5:
                    return EphemerisListFragment.newInstance(EphemerisListFragment.EphemerisBody.SUN);
                case 6:
                    return EphemerisMoonYearFragment.newInstance();
                case 7:
                    return MoonPhasesFragment.newInstance();
                case 8:
                    return EphemerisListFragment.newInstance(EphemerisListFragment.EphemerisBody.MOON);
                case 9:
                    return EphemerisUpgradeFragment.newInstance();
            }
            // Fallback for positions outside 0..9.
            return null;
		}
}

    /**
     * Carries a target page into a posted callback, together with its own reference to the pager
     * captured when the callback was posted.
     */
    private class SwitchViewPagerToRunnable implements Runnable
    {
        private ViewPager viewPager;
        private int gotoPage;

        public SwitchViewPagerToRunnable(ViewPager viewPager, int gotoPage)
        {
            this.viewPager = viewPager;
            this.gotoPage = gotoPage;
        }

        @Override
        public void run()
        {
            // Smooth-scrolls to the target, passing across all pages between the two ends, for
            // example from 9 back to 0.
            viewPager.setCurrentItem(gotoPage, true);
        }
    }
}
