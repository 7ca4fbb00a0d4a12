/*
 * Keeps the user's chosen set of photo opportunity types in one shared instance and stores it as a
 * JSON array of type values in default shared preferences. The set is read from preferences on the
 * first call to getSelectedOpportunityTypes and cached in memory, and later reads return the
 * cached set. The setters change that set and write the whole set back to preferences each time. A
 * fixed list position from 0 to 5 per type links the selection to labels and boolean flags, so
 * getLabels, indexOf, getSelectedFlags, setSelected and setSelectedFlags must keep the same order.
 */
package com.dorrevan.app.module.ephemeris.photoopportunity;

import android.content.Context;

import androidx.preference.PreferenceManager;

import java.util.ArrayList;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import logging.Logger;

import org.json.JSONArray;
import org.json.JSONException;

public class PhotoOpportunityFilter {
  // Singleton
  private static PhotoOpportunityFilter INSTANCE = new PhotoOpportunityFilter();

  /**
   * Null until first loaded; once set, it is the cached selection that every getter returns and
   * every setter replaces and persists.
   */
  private Set<PhotoOpportunity.OpportunityType> selectedTypes;

  private PhotoOpportunityFilter() {}

  public static PhotoOpportunityFilter getInstance() {
    return INSTANCE;
  }

  /**
   * Parsed exactly like a stored value: each number goes through getTypeForValue, not through the
   * list positions of indexOf.
   */
  public static final String DEFAULT_SELECTION = "[0,1,2,3,4]"; // Used when no filter has been stored yet

  /**
   * Maps a type to its list position, the inverse of the switches in setSelected and
   * setSelectedFlags; for example TOTAL_DARKNESS gives 5, so flags[5] and labels[5] refer to it.
   */
  public int indexOf(PhotoOpportunity.OpportunityType type) {
    switch (type) {
      case FULL_MOON_AT_SUNRISE:
        return 0;
      case FULL_MOON_AT_SUNSET:
        return 1;
      case CRESCENT_MOON_AT_SUNRISE:
        return 2;
      case CRESCENT_MOON_AT_SUNSET:
        return 3;
      case MILKY_WAY_CENTER_VISIBILITY:
        return 4;
      case TOTAL_DARKNESS:
        return 5;
      default:
        throw new IllegalStateException("Unexpected value: " + type);
    }
  }

  private void persistToPreferences(Context c) {
    List<Integer> s = new ArrayList<Integer>();
    for(PhotoOpportunity.OpportunityType opp : selectedTypes) {
      s.add(opp.getValue());
    }
    // Stores type values, not list positions, and in the set's iteration order, so the array's
    // order is not fixed.
    JSONArray a = new JSONArray(s);
    Logger.debug("persistToPreferences(): " + a.toString());
    // apply writes in the background; the in-memory set is already updated, so later reads in this
    // process see the change at once.
    PreferenceManager.getDefaultSharedPreferences(c).edit().putString("pref_photo_opportunity_filter",a.toString()).apply();
  }

  public String[] getLabels(Context c) {
    String[] labels = new String[6];
    labels[0] = PhotoOpportunityListFragment.getOpportunityTypeLabel(c, PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE);
    labels[1] = PhotoOpportunityListFragment.getOpportunityTypeLabel(c, PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET);
    labels[2] = PhotoOpportunityListFragment.getOpportunityTypeLabel(c, PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE);
    labels[3] = PhotoOpportunityListFragment.getOpportunityTypeLabel(c, PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNSET);
    labels[4] = PhotoOpportunityListFragment.getOpportunityTypeLabel(c, PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY);
    labels[5] = PhotoOpportunityListFragment.getOpportunityTypeLabel(c, PhotoOpportunity.OpportunityType.TOTAL_DARKNESS);
    return labels;
  }

  /**
   * Returns a fresh array of six flags, one per list position; for a selection holding the types
   * at positions 0 and 4 it gives true, false, false, false, true, false.
   */
  public boolean[] getSelectedFlags(Context c) {
    Set<PhotoOpportunity.OpportunityType> selectedOpportunities = getSelectedOpportunityTypes(c);
    boolean[] selected = new boolean[6];
    for(int i = 0; i < selected.length; i++) {
      selected[i] = false;
    }
    for(PhotoOpportunity.OpportunityType opp : selectedOpportunities) {
      selected[indexOf(opp)] = true;
    }
    return selected;
  }

  public Set<PhotoOpportunity.OpportunityType> getSelectedOpportunityTypes(Context c) {
    if(selectedTypes == null) {
      selectedTypes = new HashSet<PhotoOpportunity.OpportunityType>();
      // When nothing has been stored under this key, the default selection is parsed instead.
      String selectedOpportunityStr = PreferenceManager.getDefaultSharedPreferences(c).getString("pref_photo_opportunity_filter", DEFAULT_SELECTION);
      try {
        JSONArray opportunities = new JSONArray(selectedOpportunityStr);
        Logger.debug("getSelectedOpportunityTypes() : " + opportunities.toString());
        for (int i = 0; i < opportunities.length(); i++) {
          selectedTypes.add(PhotoOpportunity.OpportunityType.getTypeForValue(opportunities.getInt(i)));
        }
      } catch (JSONException e) {
        e.printStackTrace();
      }
    }
    return selectedTypes;
  }

  /**
   * Collects type values in the set's iteration order, so the array's order is not fixed either.
   */
  public Integer[] getSelectedValues(Context c) {
    Set<PhotoOpportunity.OpportunityType> selectedOpportunities = getSelectedOpportunityTypes(c);
    List<Integer> selectedValues = new ArrayList<Integer>();
    for(PhotoOpportunity.OpportunityType opp : selectedOpportunities) {
      selectedValues.add(opp.getValue());
    }
    return selectedValues.toArray(new Integer[selectedValues.size()]);
  }

  /**
   * Counts the cached set against all enum constants and is true when at least one type is
   * unselected; it reads the field directly, so it relies on a getter having loaded the selection
   * first.
   */
  public boolean isFiltered() {
    return selectedTypes.size() < PhotoOpportunity.OpportunityType.values().length;
  }

  /**
   * Adds or removes the one type at the given list position; an index outside 0 to 5 changes
   * nothing, but the current set is still written back.
   */
  public void setSelected(int index, boolean bSelected, Context c) {
    Set<PhotoOpportunity.OpportunityType> selectedOpportunityTypes = getSelectedOpportunityTypes(c);
    switch(index) {
      case 0:
        if(bSelected) selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE);
        else selectedOpportunityTypes.remove(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE);
        break;
      case 1:
        if(bSelected) selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET);
        else selectedOpportunityTypes.remove(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET);
        break;
      case 2:
        if(bSelected) selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE);
        else selectedOpportunityTypes.remove(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE);
        break;
      case 3:
        if(bSelected) selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNSET);
        else selectedOpportunityTypes.remove(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNSET);
        break;
      case 4:
        if(bSelected) selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY);
        else selectedOpportunityTypes.remove(PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY);
        break;
      case 5:
        if(bSelected) selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.TOTAL_DARKNESS);
        else selectedOpportunityTypes.remove(PhotoOpportunity.OpportunityType.TOTAL_DARKNESS);
        break;
    }
    // The set is already the cached one, so this assignment keeps the field pointing at it after
    // the first load.
    selectedTypes = selectedOpportunityTypes;
    persistToPreferences(c);
  }

  /**
   * Replaces the whole selection: a false or absent flag means unselected, flags past position 5
   * are ignored, and an empty or all-false array stores an empty set.
   */
  public void setSelectedFlags(boolean[] bSelected, Context c) {
    Set<PhotoOpportunity.OpportunityType> selectedOpportunityTypes = new HashSet<PhotoOpportunity.OpportunityType>();
    for(int i = 0; i < bSelected.length; i++) {
      if(bSelected[i]) {
        switch (i) {
          case 0:
            selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNRISE);
            break;
          case 1:
            selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.FULL_MOON_AT_SUNSET);
            break;
          case 2:
            selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNRISE);
            break;
          case 3:
            selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.CRESCENT_MOON_AT_SUNSET);
            break;
          case 4:
            selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.MILKY_WAY_CENTER_VISIBILITY);
            break;
          case 5:
            selectedOpportunityTypes.add(PhotoOpportunity.OpportunityType.TOTAL_DARKNESS);
            break;
        }
      }
    }
    // Replacing rather than mutating the cached set means sets returned by earlier getter calls
    // keep the old selection.
    selectedTypes = selectedOpportunityTypes;
    persistToPreferences(c);
  }
}
