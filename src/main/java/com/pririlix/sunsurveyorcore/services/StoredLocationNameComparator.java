/*
 * Orders stored locations by name, ignoring case; a null name on either side throws
 * NullPointerException.
 */
package com.pririlix.sunsurveyorcore.services;

import java.util.Comparator;

public class StoredLocationNameComparator implements Comparator<StoredLocation> {
    @Override
    public int compare(StoredLocation o1, StoredLocation o2) {
        return o1.name.compareToIgnoreCase(o2.name);
    }
}
