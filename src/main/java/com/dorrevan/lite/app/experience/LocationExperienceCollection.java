/*
 * Root object that Gson parses the experiences JSON into; it exposes its single array as a list.
 */
package com.dorrevan.lite.app.experience;

import java.util.Arrays;
import java.util.List;

public class LocationExperienceCollection {

    /**
     * Filled from the JSON key "locationExperiences"; the array order is the order the manager
     * steps through.
     */
    private LocationExperience[] locationExperiences;
    /**
     * Arrays.asList returns a fixed-size view backed by this array, not a copy, so add or remove
     * on it throws UnsupportedOperationException.
     */
    public List<LocationExperience> getExperiences() {
        return Arrays.asList(locationExperiences);
    }

    @Override
    public String toString() {
        return "LocationExperienceCollection{" +
                "locationExperiences=" + Arrays.toString(locationExperiences) +
                '}';
    }
}
