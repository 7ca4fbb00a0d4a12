/*
 * Wraps the experience array Gson parses from the JSON key locationExperiences.
 */
package com.dorrevan.experience;

import java.util.Arrays;
import java.util.List;

public class LocationExperienceCollection {

	private LocationExperience[] locationExperiences;

	/**
	 * Fixed-size view of the array; a missing key throws NullPointerException here.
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
