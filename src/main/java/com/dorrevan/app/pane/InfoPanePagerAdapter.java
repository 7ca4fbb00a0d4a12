/*
 * Backs a FragmentStatePagerAdapter with one page per active entry from InfoPaneSetupHelper, in
 * list order, plus a trailing page that opens the pane setup screen. reload reads the entries,
 * counts the active ones and notifies the pager. getItem, paneKeyAt and indexOfPane map between
 * page positions and pane keys by counting only active entries, and a position past the active
 * ones maps to DEFAULT_PANE_KEY. The pane list is first assigned in reload, so reload must run
 * before the other lookups are used.
 */
package com.dorrevan.app.pane;

import android.content.Context;

import androidx.fragment.app.Fragment;
import androidx.fragment.app.FragmentManager;
import androidx.fragment.app.FragmentStatePagerAdapter;

import com.dorrevan.app.module.preferences.InfoPaneSetupHelper;
import com.dorrevan.app.module.preferences.InfoPaneSetupItem;
import com.dorrevan.app.pane.positionsearch.PositionSearchPaneFragment;
import com.dorrevan.lite.app.pane.MilkyWayPaneFragment;
import com.dorrevan.lite.app.pane.MoonPaneFragment;
import com.dorrevan.lite.app.pane.MoonPhasesPane;
import com.dorrevan.lite.app.pane.PhotoOpportunityPane;

import java.util.List;

public class InfoPanePagerAdapter extends FragmentStatePagerAdapter {

    /**
     * Doubles as the key of the trailing setup page: positions with no active entry resolve to it,
     * and getItem maps it to InfoPanelSetupPane.
     */
    public static final String DEFAULT_PANE_KEY = "info_panel_setup";
    private List<InfoPaneSetupItem> panes;
    private int visiblePaneCount = 0;
    public InfoPanePagerAdapter(FragmentManager fm) {
        super(fm);
    }
    @Override
    public int getCount(){
        // one extra page after the active panes
        return visiblePaneCount + 1;
    }
    @Override
    public int getItemPosition(Object object) {
        // Returning POSITION_NONE when customized makes the pager drop and recreate its pages
        // after notifyDataSetChanged, so reordered or toggled panes show up; otherwise existing
        // pages are kept.
        if(InfoPaneSetupHelper.getInstance().isCustomized()){
            return -2; // POSITION_NONE
        } else {
            return -1; // POSITION_UNCHANGED
        }
    }

    public void reload(Context context) {
        panes = InfoPaneSetupHelper.getInstance().getItems(context);
        int count = 0;
        for (InfoPaneSetupItem item : panes) {
            if (item.isActive()) {
                count++;
            }
        }
        visiblePaneCount = count;
        notifyDataSetChanged();
    }

    public String paneKeyAt(int position) {
        String key = InfoPanePagerAdapter.DEFAULT_PANE_KEY;
        int count = 0;
        for (InfoPaneSetupItem item : panes) {
            if (item.isActive()) {
                if (count == position) {
                    key = item.getKey();
                }
                count++;
            }
        }
        return key;
    }

    /**
     * Returns the number of active entries before the first active match; an unknown or inactive
     * key gives the active count, which is the setup page's position. E.g. with active [a, b, c],
     * "b" gives 1 and "x" gives 3.
     */
    public int indexOfPane(String key) {
        int index = 0;

        for (InfoPaneSetupItem item : panes) {
            if (item.isActive() == false) {
                continue;
            }
            if (item.getKey().equals(key)) {
                break;
            }
            index++;
        }
        return index;
    }

    @Override
    public Fragment getItem(int position){
        String key = InfoPanePagerAdapter.DEFAULT_PANE_KEY;
        int count = 0;

        for (InfoPaneSetupItem item : panes) {
            if (item.isActive()) {
                if (count == position) {
                    key = item.getKey();
                }
                count++;
            }
        }
        // Unknown keys fall through to SunPane.
        switch (key) {
            case "pane_moon":
                return new MoonPaneFragment();
            case "pane_moon_phases":
                return new MoonPhasesPane();
            case "pane_golden_blue_hours":
                return new GoldenBluePane();
            case "pane_solstices_equinoxes":
                return new SolsticeEquinoxPaneFragment();
            case "pane_twilight":
                return new TwilightPane();
            case "pane_sun_moon":
                return new SunMoonPane();
            case "pane_shadow_length":
                return new ShadowPaneFragment();
            case "pane_sun":
                return new SunPane();
            case "pane_milky_way_position":
                return new MilkyWayPaneFragment();
            case "pane_photo_times":
                return new PhotoOpportunityPane();
            case "pane_position_search":
                return new PositionSearchPaneFragment();
            case DEFAULT_PANE_KEY:
                return new InfoPanelSetupPane();
            default:
                return new SunPane();
        }
    }
}
