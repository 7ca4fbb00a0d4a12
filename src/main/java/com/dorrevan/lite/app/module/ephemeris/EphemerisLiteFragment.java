/*
 * Hosts a tabbed pager of four sun ephemeris pages for the lite build, with an upgrade page as the
 * last tab. onCreateView connects a child-fragment pager adapter to a TabLayout and reopens the
 * tab that onPause saved in a static field. onResume frees or locks screen orientation. It frees
 * it when the never-lock setting is on or the layout size is large or xlarge, and otherwise locks
 * it to match the current display rotation and aspect.
 */
package com.dorrevan.lite.app.module.ephemeris;

import android.app.Activity;
import android.content.pm.ActivityInfo;
import android.content.res.Configuration;
import android.os.Bundle;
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
import com.pririlix.sunsurveyorlite.R;
import com.dorrevan.app.module.ephemeris.EphemerisListFragment;
import com.dorrevan.app.module.ephemeris.EphemerisSunYearFragment;
import com.dorrevan.app.module.ephemeris.SunEphemerisFragment;
import app.prefs.SettingsManager;

/**
 * Fragment to show solar ephermeris information.
 */
public class EphemerisLiteFragment extends Fragment {
	
	
	
    private ViewPager viewPager;
    /**
     * Shared by every instance and kept for the life of the process, so a recreated fragment
     * reopens the tab last shown; it starts at 0, the first tab.
     */
    private static int lastPage;
    
	/**
	 * Default constructor.
	 */
	public EphemerisLiteFragment() { };
    
    /**
     * Initialize a new instance of the fragment.
     * @return A new instance of the fragment.
     */
    public static EphemerisLiteFragment newInstance() {
    	return new EphemerisLiteFragment();
    }
    
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
	    
		View root = inflater.inflate(R.layout.fragment_ephemeris, container, false);
		
		viewPager = (ViewPager) root.findViewById(R.id.viewpager);
		EphemerisLitePagerAdapter adapter = new EphemerisLitePagerAdapter(getChildFragmentManager());
		viewPager.setAdapter(adapter);
        // Must follow setAdapter, since the pager needs its adapter before it can select an index
        // in 0..3.
        viewPager.setCurrentItem(lastPage, true);
        
        TabLayout tabLayout = (TabLayout) root.findViewById(R.id.tabs);
        tabLayout.setupWithViewPager(viewPager);
		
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
		
		//Leave the orientation to the user when the override setting is ON
		if(SettingsManager.getInstance().isOverrideNeverLockOrientation()) {
			getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
		}
		else {
			// Masks screenLayout down to its size bits, leaving only the size class compared
			// below.
			final int screenSize = getResources().getConfiguration().screenLayout & Configuration.SCREENLAYOUT_SIZE_MASK;

			switch(screenSize) {
				//Resource type is large
				case Configuration.SCREENLAYOUT_SIZE_LARGE:
					getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					break;

				//Resource type is xlarge
				case 4:
                    getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_USER);
					break;

				//Smaller or undefined screen sizes: lock based on the current rotation
				default:
					Display display = ((WindowManager) getActivity().getSystemService(Activity.WINDOW_SERVICE)).getDefaultDisplay(); 
					final int rotation = display.getRotation();
	
					// Picks a fixed orientation from how the device is turned right now, so later
					// turns of the device no longer rotate the screen.
					switch(rotation) {
						case Surface.ROTATION_0:
							// At the natural rotation, NOSENSOR keeps the display in its natural
							// orientation and ignores the sensor.
							getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_NOSENSOR);
							break;
	
						case Surface.ROTATION_90:
						case Surface.ROTATION_270:
							// At 90 or 270 degrees a wider display locks landscape, otherwise
							// portrait.
							if(display.getWidth() > display.getHeight()) {
								getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							}
							else {
								getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							}
							break;
						
						case Surface.ROTATION_180:
							// Uses the same width-versus-height test as the 90/270 case; for
							// example, a 1920x1080 display at 180 degrees locks landscape.
							if(display.getWidth() > display.getHeight()) {
								getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_LANDSCAPE);
							} 
							else {
								getActivity().setRequestedOrientation(ActivityInfo.SCREEN_ORIENTATION_PORTRAIT);
							}
							break;
					}
					break;
			}
		}
	}
	
	/**
	 * Adapter for the ephemeris tab fragment view pager.
	 */
	class EphemerisLitePagerAdapter extends FragmentPagerAdapter
	{
		/**
         * Constructor.
         * @param fm
         */
        public EphemerisLitePagerAdapter(FragmentManager fm) {
            super(fm);
        }

        @Override
		public CharSequence getPageTitle(int position) {
        	// Titles are upper-cased in the configuration's locale; positions 1 and 2 append the
        	// year or day label in parentheses after the sun label.
        	switch(position) {
        		case 0:
        			return getString(R.string.act_details_sun).toUpperCase(EphemerisLiteFragment.this.getResources().getConfiguration().locale);
        		case 1:
        			return (getString(R.string.act_details_sun) + " (" + getString(R.string.year) + ")").toUpperCase(EphemerisLiteFragment.this.getResources().getConfiguration().locale);
                case 2:
        			return (getString(R.string.act_details_sun) + " (" + getString(R.string.day) + ")").toUpperCase(EphemerisLiteFragment.this.getResources().getConfiguration().locale);
                case 3:
                	return (EphemerisLiteFragment.this.getResources().getString(R.string.act_main_menu_upgrade).toUpperCase(EphemerisLiteFragment.this.getResources().getConfiguration().locale));
           }
			
			// Fallback for positions outside 0..3.
			return "";
		}

		@Override
		public int getCount() {
			// Must match the cases in getItem and getPageTitle; position 3, the last, is the
			// upgrade page.
			return 4;
		}
		
		@Override
		public Fragment getItem(int position) {
            // The pager asks for a page only when the child fragment manager holds none for that
            // position, so each page fragment is built when first needed and then reused.
            switch(position) {
                case 0:
                    return SunEphemerisFragment.newInstance();
                case 1:
                    return EphemerisSunYearFragment.newInstance();
                case 2:
                    return EphemerisListFragment.newInstance(EphemerisListFragment.EphemerisBody.SUN);
                case 3:
                    return EphemerisUpgradeFragment.newInstance();
           }
            return null;
		}
}
}
